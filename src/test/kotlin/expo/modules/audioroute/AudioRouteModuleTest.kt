package expo.modules.audioroute

import android.media.AudioDeviceInfo
import android.media.AudioManager
import expo.modules.kotlin.ModuleHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder

@RunWith(RobolectricTestRunner::class)
class AudioRouteModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val audio = shadowOf(app.getSystemService(AudioManager::class.java))
  private val host = ModuleHost(app)

  private fun device(type: Int) = AudioDeviceInfoBuilder.newBuilder().setType(type).build()

  @Suppress("UNCHECKED_CAST")
  private fun call(function: String, vararg args: Any?) =
    host.call("AudioRoute", function, *args) as Map<String, Any?>

  @Test
  fun currentReportsTheRoute() {
    audio.setOutputDevices(listOf(device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)))
    assertEquals("speaker", call("current")["route"])

    audio.setOutputDevices(listOf(device(AudioDeviceInfo.TYPE_WIRED_HEADSET)))
    val wired = call("current")
    assertEquals("wired", wired["route"])
    assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADSET, wired["type"])

    audio.addOutputDevice(device(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP), false)
    val both = call("current")
    assertEquals("multiple", both["route"])
    assertEquals(2, (both["outputs"] as List<*>).size)
  }

  @Test
  fun outputInfoReportsRateAndVolume() {
    audio.setStreamMaxVolume(15)
    audio.setStreamVolume(7)
    val info = call("outputInfo")
    assertEquals(48000, info["sampleRate"])
    assertEquals(7, info["volumeIndex"])
    assertEquals(15, info["volumeMax"])
  }

  @Test
  fun onChangeSendsSnapshotsWhileSubscribed() {
    val events = mutableListOf<Map<String, Any?>>()
    val listener: (Map<String, Any?>) -> Unit = { events += it }
    host.addListener("AudioRoute", "onChange", listener)
    events.clear()
    audio.addOutputDevice(device(AudioDeviceInfo.TYPE_USB_HEADSET), true)
    assertEquals("usb", events.single()["route"])

    host.removeListener("AudioRoute", "onChange", listener)
    audio.removeOutputDevice(device(AudioDeviceInfo.TYPE_USB_HEADSET), true)
    assertEquals(1, events.size)
  }
}
