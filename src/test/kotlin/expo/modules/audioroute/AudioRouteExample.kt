/*
 * Runs the AudioRoute module end to end under Robolectric and prints each result instead of
 * asserting anything. It sets up a phone, loads the modules through ModuleHost and subscribes to
 * onChange before anything changes, so that plugging devices in produces events. Wired headphones
 * are plugged in and unplugged, each followed by current. The tone is then played, counted,
 * stopped and counted again, loopback runs, and the module is destroyed last, after every call
 * that needs it.
 */
package expo.modules.audioroute

import android.Manifest
import android.media.AudioDeviceInfo
import android.media.AudioManager
import expo.modules.kotlin.ModuleHost
import java.util.concurrent.Future
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import stubs.device.Microphone

/** The start: the app's part, run by Robolectric, calling AudioRoute as its JavaScript would. */
@RunWith(RobolectricTestRunner::class)
class AudioRouteExample {
  @Test
  fun run() {
    // The phone: a built-in speaker and mic, and RECORD_AUDIO granted by the user.
    val app = RuntimeEnvironment.getApplication()
    val audio = shadowOf(app.getSystemService(AudioManager::class.java))
    fun device(type: Int) = AudioDeviceInfoBuilder.newBuilder().setType(type).build()
    audio.setOutputDevices(listOf(device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)))
    audio.setInputDevices(listOf(Microphone.device()))
    // The mic hears the speaker at full gain, 100 ms late.
    Microphone.install(1.0, 100.0)
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)

    val host = ModuleHost(app)
    fun call(function: String, vararg args: Any?) {
      val result = host.call("AudioRoute", function, *args)
      // loopback is an AsyncFunction, so the host hands back a future; get() blocks until its
      // result arrives, while plain functions print their value directly.
      println("$function${args.toList()} -> ${if (result is Future<*>) result.get() else result}")
    }
    host.addListener("AudioRoute", "onChange") { println("onChange -> $it") }

    val headphones = device(AudioDeviceInfo.TYPE_WIRED_HEADPHONES)
    println("plugging wired headphones in")
    // true notifies the registered device callbacks, so the onChange listener prints a snapshot
    // for this change.
    audio.addOutputDevice(headphones, true)
    call("current")
    println("unplugging them")
    audio.removeOutputDevice(headphones, true)
    call("current")
    call("outputInfo")
    call("playTone", 1000, "left", 0.5, 0.4)
    call("toneFramesPlayed")
    call("stopTone")
    call("toneFramesPlayed")
    call("loopback", 1000, "left", listOf(-30, -10, -20))
    host.destroy("AudioRoute")
    println("destroyed AudioRoute")
  }
}
