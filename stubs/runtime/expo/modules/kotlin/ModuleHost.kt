// Stand-in for the host side of the Expo modules runtime (a host program that cannot run on this
// JVM): it loads the modules that expo-module.config.json names, calls their functions with
// JS-like arguments and delivers their events to subscribed listeners. Not the real runtime.
package expo.modules.kotlin

import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.io.File
import java.util.concurrent.CompletableFuture
import org.json.JSONObject

class ModuleHost(context: Context, config: File = File("expo-module.config.json")) {
  private val definitions: Map<String, ModuleDefinitionData>
  private val listeners = mutableMapOf<Pair<String, String>, MutableList<(Map<String, Any?>) -> Unit>>()

  init {
    val classes = JSONObject(config.readText()).getJSONObject("android").getJSONArray("modules")
    definitions = (0 until classes.length()).associate { i ->
      val module = Class.forName(classes.getString(i)).getDeclaredConstructor().newInstance() as Module
      lateinit var name: String
      module.appContext = AppContext(context.applicationContext) { event, body ->
        listeners[name to event]?.toList()?.forEach { it(body) }
      }
      val definition = module.definition()
      name = definition.name
      name to definition
    }
  }

  private fun definition(module: String) = definitions[module] ?: error("No module $module")

  /**
   * Calls a function as the app's JavaScript would: numbers arrive as Double, arrays as lists.
   * An AsyncFunction runs off the caller's thread; its result comes as a future, the promise.
   */
  fun call(module: String, function: String, vararg args: Any?): Any? {
    val definition = definition(module)
    val jsArgs = args.map(::js)
    definition.functions[function]?.let { return it(jsArgs) }
    val body = definition.asyncFunctions[function] ?: error("No function $module.$function")
    return CompletableFuture.supplyAsync { body(jsArgs) }
  }

  /**
   * Every number becomes a Double and reaches the function body with no conversion to its declared
   * parameter types, whereas Expo's runtime converts arguments to those types, so a body declared
   * with Int parameters does not get Ints.
   */
  private fun js(value: Any?): Any? = when (value) {
    is Number -> value.toDouble()
    is List<*> -> value.map(::js)
    else -> value
  }

  /** The first listener of an event starts the module observing it. */
  fun addListener(module: String, event: String, listener: (Map<String, Any?>) -> Unit) {
    val definition = definition(module)
    require(event in definition.events) { "$module sends no $event" }
    val list = listeners.getOrPut(module to event) { mutableListOf() }
    list += listener
    if (list.size == 1) definition.startObserving[event]?.invoke()
  }

  /** The last listener leaving stops the module observing the event. */
  fun removeListener(module: String, event: String, listener: (Map<String, Any?>) -> Unit) {
    val list = listeners[module to event] ?: return
    if (list.remove(listener) && list.isEmpty()) definition(module).stopObserving[event]?.invoke()
  }

  fun destroy(module: String) {
    definition(module).destroy()
  }
}
