/*
 * Tests the AudioRoute module through ModuleHost under Robolectric: route snapshots and onChange,
 * output info, the test tone and its frame counter, teardown on destroy, and the loopback sweep.
 * Each test sets up the phone with ShadowAudioManager, calls the module as its JavaScript would,
 * and checks one of three things: the returned maps, the samples ShadowSpeaker captured, or the
 * registered device callbacks. Loopback results follow from the gain and delay given to
 * Microphone, which feeds the played samples into every recorder.
 */
package expo.modules.audioroute

import android.Manifest
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioTrack
import expo.modules.kotlin.ModuleHost
import java.util.concurrent.Future
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.util.ReflectionHelpers
import stubs.device.Microphone
import stubs.device.ShadowSpeaker

@RunWith(RobolectricTestRunner::class)
class AudioRouteModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val audio = shadowOf(app.getSystemService(AudioManager::class.java))
  private val host = ModuleHost(app)

  private fun device(type: Int) = AudioDeviceInfoBuilder.newBuilder().setType(type).build()

  @Suppress("UNCHECKED_CAST")
  private fun call(function: String, vararg args: Any?) =
    host.call("AudioRoute", function, *args) as Map<String, Any?>

  private fun tone(vararg args: Any?) = host.call("AudioRoute", "playTone", *args)

  private fun framesPlayed() = host.call("AudioRoute", "toneFramesPlayed")

  /**
   * Finds the loudest sample of one channel of the last played track. The samples are interleaved
   * stereo, so left (0) is the even indices and right (1) is the odd ones.
   */
  private fun peak(channel: Int) =
    ShadowSpeaker.playing!!.samples.filterIndexed { i, _ -> i % 2 == channel }.maxOf { abs(it) }

  /**
   * Asks for a loopback at 1000 Hz in the left ear over the given dBFS levels; the future's get()
   * waits for the result.
   */
  @Suppress("UNCHECKED_CAST")
  private fun loopback(vararg levels: Double) =
    (host.call("AudioRoute", "loopback", 1000.0, "left", levels.toList()) as Future<*>).get() as Map<String, Any?>

  private fun phoneWithMic(gain: Double) {
    audio.setInputDevices(listOf(Microphone.device()))
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    Microphone.install(gain, 100.0)
  }

  @Test
  fun currentReportsTheRoute() {
    audio.setOutputDevices(listOf(device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)))
    assertEquals("speaker", call("current")["route"])

    audio.setOutputDevices(listOf(device(AudioDeviceInfo.TYPE_WIRED_HEADSET)))
    val wired = call("current")
    assertEquals("wired", wired["route"])
    assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADSET, wired["type"])

    // false leaves the device callbacks unnotified, but current still sees both outputs and is
    // expected to report multiple.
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
    // Drops anything delivered while subscribing, so single() sees only the event from plugging in
    // the USB headset.
    events.clear()
    val usb = device(AudioDeviceInfo.TYPE_USB_HEADSET)
    audio.addOutputDevice(usb, true)
    assertEquals("usb", events.single()["route"])

    host.removeListener("AudioRoute", "onChange", listener)
    // Removing the only listener is expected to unregister the module's device callback, so the
    // unplug below adds no event.
    assertEquals(emptySet<Any>(), ReflectionHelpers.getField(audio, "audioDeviceCallbacks"))
    audio.removeOutputDevice(usb, true)
    assertEquals(1, events.size)
  }

  @Test
  fun playTonePlaysOneEar() {
    assertEquals(true, tone(1000.0, "left", 0.5, 0.4))
    assertEquals(19200, ShadowSpeaker.playing!!.samples.size / 2)
    assertEquals(48000, ShadowSpeaker.playing!!.rate)
    // An amplitude of 0.5 peaks near 0.5 in the chosen ear and leaves the other ear exactly
    // silent.
    assertEquals(0.5, peak(0).toDouble(), 0.01)
    assertEquals(0f, peak(1))

    assertEquals(true, tone(1000.0, "right", 0.5, 0.4))
    assertEquals(0f, peak(0))
    assertEquals(0.5, peak(1).toDouble(), 0.01)
  }

  @Test
  fun playToneRejectsBadArgumentsAndStopsTheTone() {
    // Amplitude 0, 1 and NaN, frequency 0 and duration 0 are each expected to be refused, so an
    // amplitude of 1 lies outside the accepted range.
    val bad = listOf(
      listOf(1000.0, 0.0, 0.4), listOf(1000.0, 1.0, 0.4), listOf(1000.0, Double.NaN, 0.4),
      listOf(0.0, 0.5, 0.4), listOf(1000.0, 0.5, 0.0),
    )
    for ((frequency, amplitude, seconds) in bad) {
      // A valid tone plays first, so each refusal is also shown to stop it: framesPlayed then
      // reports -1.
      tone(1000.0, "left", 0.5, 0.4)
      assertEquals(false, tone(frequency, "left", amplitude, seconds))
      assertEquals(-1, framesPlayed())
    }
  }

  @Test
  fun toneFramesPlayedFollowsTheTone() {
    assertEquals(-1, framesPlayed())
    tone(1000.0, "left", 0.5, 0.4)
    // ShadowSpeaker counts every written frame as played once play() has run, so the whole 0.4 s ×
    // 48000 Hz = 19200 frames show at once.
    assertEquals(19200, framesPlayed())
    host.call("AudioRoute", "stopTone")
    assertEquals(-1, framesPlayed())
    tone(500.0, "right", 0.5, 0.2)
    assertEquals(9600, framesPlayed())
  }

  @Test
  fun destroyStopsTheToneAndTheDeviceCallback() {
    host.addListener("AudioRoute", "onChange") {}
    tone(1000.0, "left", 0.5, 0.4)
    host.destroy("AudioRoute")
    assertEquals(AudioTrack.STATE_UNINITIALIZED, ShadowSpeaker.playing!!.track.state)
    assertEquals(-1, framesPlayed())
    assertEquals(emptySet<Any>(), ReflectionHelpers.getField(audio, "audioDeviceCallbacks"))
  }

  @Test
  fun loopbackMeasuresTheSweep() {
    phoneWithMic(1.0)
    val result = loopback(-30.0, -10.0, 0.0, -20.0)
    assertEquals(true, result["ok"])
    val steps = result["steps"] as List<*>
    // The 0 dBFS level is dropped and the rest come back loudest first: -30, -10, 0, -20 gives
    // -10, -20, -30.
    assertEquals(listOf(-10.0, -20.0, -30.0), steps.map { (it as Map<*, *>)["levelDbfs"] })
    for (step in steps.map { it as Map<*, *> }) {
      assertEquals(step["levelDbfs"] as Double, step["measuredDb"] as Double, 1.0)
    }
    assertTrue(result["latencyMs"] as Double in 50.0..99.9)
    assertEquals(false, result["clipped"])
    assertEquals("voiceRecognition", result["source"])
    assertEquals(true, result["builtInMic"])
  }

  @Test
  fun loopbackReportsClippingAndSilence() {
    phoneWithMic(10.0)
    // Gain 10 lifts a -10 dBFS tone, about 0.32, to about 3.2, which Microphone clamps at 1.0, so
    // clipping is reported.
    assertEquals(true, loopback(-30.0, -10.0)["clipped"])

    Microphone.install(0.0, 100.0)
    val silent = loopback(-30.0, -10.0)
    assertEquals(true, silent["ok"])
    assertEquals(listOf(null, null), (silent["steps"] as List<*>).map { (it as Map<*, *>)["measuredDb"] })
    assertNull(silent["latencyMs"])
  }

  @Test
  fun loopbackRefusesWithoutPermissionMicOrLevels() {
    // Each step leaves one thing missing: first permission, then any level below 0 to sweep, then
    // an input device while permission stays granted.
    audio.setInputDevices(listOf(Microphone.device()))
    assertEquals("noMicPermission", loopback(-10.0)["reason"])
    phoneWithMic(1.0)
    assertEquals("noLevels", loopback(0.0, 3.0)["reason"])
    audio.setInputDevices(emptyList())
    assertEquals("noBuiltInMic", loopback(-10.0)["reason"])
  }
}
