// Stand-in for the Expo modules runtime (a host program that cannot run on this JVM): only the
// members that the project's modules call. Not the real runtime.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  /** Handed in by the host when it loads the module. */
  lateinit var appContext: AppContext
    internal set

  abstract fun definition(): ModuleDefinitionData

  /** Hands the event to the listeners that the host has subscribed to it. */
  fun sendEvent(name: String, body: Map<String, Any?>) {
    appContext.emit(name, body)
  }
}

/** What a module's `ModuleDefinition { }` block declares. */
class ModuleDefinitionData internal constructor(
  val name: String,
  val events: Set<String>,
  internal val functions: Map<String, (List<Any?>) -> Any?>,
  internal val asyncFunctions: Map<String, (List<Any?>) -> Any?>,
  internal val startObserving: Map<String, () -> Unit>,
  internal val stopObserving: Map<String, () -> Unit>,
  internal val destroy: () -> Unit,
)

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder internal constructor() {
  private var name = ""
  private val events = mutableSetOf<String>()
  private val functions = mutableMapOf<String, (List<Any?>) -> Any?>()
  private val asyncFunctions = mutableMapOf<String, (List<Any?>) -> Any?>()
  private val startObserving = mutableMapOf<String, () -> Unit>()
  private val stopObserving = mutableMapOf<String, () -> Unit>()
  private var destroy: () -> Unit = {}

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun <R> Function(name: String, body: () -> R) {
    functions[name] = { body() }
  }

  /**
   * Only zero- and four-argument Function and three-argument AsyncFunction exist, and the argument
   * count is not checked. A shorter list throws IndexOutOfBoundsException, where Expo rejects a
   * wrong count with its own error.
   */
  fun <P0, P1, P2, P3, R> Function(name: String, body: (P0, P1, P2, P3) -> R) {
    functions[name] = { a -> body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3) }
  }

  fun <P0, P1, P2, R> AsyncFunction(name: String, body: (P0, P1, P2) -> R) {
    asyncFunctions[name] = { a -> body(a[0] as P0, a[1] as P1, a[2] as P2) }
  }

  fun OnStartObserving(event: String, body: () -> Unit) {
    startObserving[event] = body
  }

  fun OnStopObserving(event: String, body: () -> Unit) {
    stopObserving[event] = body
  }

  fun OnDestroy(body: () -> Unit) {
    destroy = body
  }

  internal fun build() =
    ModuleDefinitionData(name, events, functions, asyncFunctions, startObserving, stopObserving, destroy)
}

@Suppress("FunctionName")
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
