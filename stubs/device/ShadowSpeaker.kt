// Stand-in for the phone's speaker (a device): a Robolectric shadow of AudioTrack that takes the
// float PCM which Robolectric's own shadow drops. Registered in robolectric.properties.
package stubs.device

import android.media.AudioTrack
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class ShadowSpeaker : ShadowAudioTrack() {
  @RealObject
  internal lateinit var track: AudioTrack

  /** The interleaved samples that this track was given. */
  var samples = FloatArray(0)
    private set
  val rate get() = track.sampleRate
  val channels get() = track.channelCount
  private var started = false

  /** The microphone's recorder frame at which play() was called. */
  internal var playedAt = 0

  @Implementation
  protected fun native_write_float(data: FloatArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
    samples += data.copyOfRange(offset, offset + size)
    return size
  }

  @Implementation
  override fun play() {
    super.play()
    started = true
    playedAt = Microphone.frames
    playing = this
  }

  /**
   * Once play() has run, every written frame counts as played at once, unlike a real AudioTrack,
   * whose head advances as audio plays.
   */
  @Implementation
  override fun getPlaybackHeadPosition() = if (started) samples.size / channels else 0

  companion object {
    /** The track that play() was called on last. */
    @Volatile
    var playing: ShadowSpeaker? = null
  }
}
