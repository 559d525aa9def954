// Stand-in for the Expo modules runtime (a host program that cannot run on this JVM): the app
// context that the host hands each module. Not the real runtime.
package expo.modules.kotlin

import android.content.Context

class AppContext internal constructor(
  /** The Android application context. */
  val reactContext: Context?,
  internal val emit: (event: String, body: Map<String, Any?>) -> Unit,
)
