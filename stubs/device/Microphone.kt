// Stand-in for the phone's built-in microphone (a device): the source of every AudioRecord under
// Robolectric. It hears what the speaker stand-in plays.
package stubs.device

import android.media.AudioDeviceInfo
import android.media.AudioRecord
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.util.ReflectionHelpers
import kotlin.math.floor

object Microphone {
  // AudioSystem.DEVICE_IN_BUILTIN_MIC: AudioDeviceInfoBuilder maps input types to none.
  private const val DEVICE_IN_BUILTIN_MIC = 0x80000004.toInt()

  private var recorder: AudioRecord? = null
  private var gain = 1.0
  private var latencyMs = 0.0

  /** Recorder frames delivered so far. */
  @Volatile
  internal var frames = 0
    private set

  /** The built-in microphone, for ShadowAudioManager.setInputDevices. */
  fun device(): AudioDeviceInfo = AudioDeviceInfoBuilder.newBuilder().build().also {
    ReflectionHelpers.setField(ReflectionHelpers.getField(it, "mPort"), "mType", DEVICE_IN_BUILTIN_MIC)
  }

  /**
   * Makes the microphone the source of every AudioRecord: it hears the speaker's two channels
   * summed, scaled by [gain] and delayed by [latencyMs], from the frame at which play() was called.
   */
  fun install(gain: Double, latencyMs: Double) {
    this.gain = gain
    this.latencyMs = latencyMs
    ShadowAudioRecord.setSourceProvider { record ->
      if (record !== recorder) {
        // A new recording hears only what is played while it runs.
        recorder = record
        frames = 0
        ShadowSpeaker.playing = null
      }
      object : ShadowAudioRecord.AudioRecordSource {
        /**
         * The blocking flag is ignored and every read fills all size samples at once, unlike a
         * real AudioRecord, which in non-blocking mode may return fewer.
         */
        override fun readInFloatArray(data: FloatArray, offset: Int, size: Int, blocking: Boolean): Int {
          for (i in 0 until size) data[offset + i] = sample(frames + i, record.sampleRate)
          frames += size
          return size
        }
      }
    }
  }

  private fun sample(frame: Int, rate: Int): Float {
    val speaker = ShadowSpeaker.playing ?: return 0f
    val seconds = (frame - speaker.playedAt).toDouble() / rate - latencyMs / 1000
    val at = floor(seconds * speaker.rate).toInt()
    if (at < 0 || at >= speaker.samples.size / speaker.channels) return 0f
    val sum = (0 until speaker.channels).sumOf { speaker.samples[at * speaker.channels + it].toDouble() }
    return (gain * sum).coerceIn(-1.0, 1.0).toFloat()
  }
}
