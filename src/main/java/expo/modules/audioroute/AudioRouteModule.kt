package expo.modules.audioroute

import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Native bridge for audio output routing.
 *
 * Reports the current output route, emits `onChange` when output devices
 * are added or removed, plays stereo test tones and runs a speaker to
 * built-in microphone loopback measurement.
 */
class AudioRouteModule : Module() {

  companion object {
    // AudioDeviceInfo.TYPE_* values, inlined.
    private const val HEARING_AID = 23
    private const val BLE_HEADSET = 26
    private const val BLE_SPEAKER = 27
    private const val BLE_BROADCAST = 30
    // Lower bound for the loopback onset threshold.
    private const val MIN_SIGNAL_DB = -100.0
  }

  private var callback: AudioDeviceCallback? = null
  private var track: AudioTrack? = null
  private var trackFrames = 0

  private val audio: AudioManager?
    get() = appContext.reactContext?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

  override fun definition() = ModuleDefinition {
    Name("AudioRoute")

    Events("onChange")

    // Current route snapshot.
    Function("current") { describe() }

    // Output sample rate, buffer size and media volume details.
    Function("outputInfo") { outputInfo() }

    // Tone playback. `ear` == "left" plays on the left channel only,
    // anything else on the right channel only. Any previous tone is
    // stopped. Returns false when the arguments are out of range or the
    // tone cannot be started.
    Function("playTone") { frequency: Double, ear: String, amplitude: Double, seconds: Double ->
      playTone(frequency, ear, amplitude, seconds)
    }

    // Playback-head frame count of the current tone, -1 when idle.
    Function("toneFramesPlayed") {
      val t = track ?: return@Function -1
      try {
        // Counts from the start of this track, so it resets with each new tone.
        t.playbackHeadPosition
      } catch (_: Exception) {
        -1
      }
    }

    Function("stopTone") {
      releaseTrack()
    }

    // Measured speaker loopback: plays a level sweep (dBFS) of tones and
    // records it with the built-in microphone. Returns a structured
    // result, or `ok: false` with a `reason`.
    AsyncFunction("loopback") { frequency: Double, ear: String, levelsDbfs: List<Double> ->
      loopback(frequency, ear, levelsDbfs)
    }

    OnStartObserving("onChange") {
      val am = audio ?: return@OnStartObserving
      // Guards against registering a second callback while one is active.
      if (callback != null) return@OnStartObserving
      val cb = AudioDeviceChangeCallback(this@AudioRouteModule)
      // A main-looper handler, so the callbacks and their describe() calls run on the main thread.
      am.registerAudioDeviceCallback(cb, Handler(Looper.getMainLooper()))
      callback = cb
    }

    OnStopObserving("onChange") {
      val current = callback
      if (current != null) {
        audio?.unregisterAudioDeviceCallback(current)
      }
      callback = null
    }

    OnDestroy {
      releaseTrack()
      callback?.let { audio?.unregisterAudioDeviceCallback(it) }
      callback = null
    }
  }

  private fun kindOf(type: Int): String? = when (type) {
    AudioDeviceInfo.TYPE_WIRED_HEADSET,
    AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "wired"

    BLE_HEADSET, BLE_SPEAKER, BLE_BROADCAST,
    AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "bluetooth"

    HEARING_AID -> "hearingAid"

    AudioDeviceInfo.TYPE_USB_HEADSET,
    AudioDeviceInfo.TYPE_USB_DEVICE,
    AudioDeviceInfo.TYPE_USB_ACCESSORY -> "usb"

    else -> null
  }

  /**
   * Route snapshot: the route kind ("multiple" when several kinds are
   * present, "speaker" when none is recognised), details of the first
   * recognised output device and the list of all recognised outputs.
   */
  internal fun describe(): Map<String, Any?> {
    val am = audio
      ?: return mapOf("route" to "unknown", "name" to null, "outputs" to emptyList<Any>())
    val outputs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
      .mapNotNull { d ->
        val kind = kindOf(d.type) ?: return@mapNotNull null
        Triple(kind, d.productName?.toString(), d)
      }

    val kinds = outputs.map { it.first }.distinct()
    // Two outputs of the same kind still report that kind. No recognised output reports "speaker".
    val kind = if (kinds.size > 1) "multiple" else kinds.firstOrNull() ?: "speaker"
    // First recognised output device.
    val active = outputs.firstOrNull()

    return mapOf(
      "route" to kind,
      "name" to active?.second,
      "type" to active?.third?.type,
      "sampleRates" to (active?.third?.sampleRates?.toList() ?: emptyList()),
      "encodings" to (active?.third?.encodings?.toList() ?: emptyList()),
      "outputs" to outputs.map { mapOf("kind" to it.first, "name" to it.second, "type" to it.third.type) },
    )
  }

  private fun outputRate(): Int {
    val prop = audio?.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)
    // Fall back to 48 kHz when the reported rate is missing or out of range.
    return prop?.toIntOrNull()?.takeIf { it in 8000..192000 } ?: 48000
  }

  /**
   * Output parameters for Android: sample rate, frames per buffer, media
   * volume index and maximum, the effective media level in dB
   * (AudioManager.getStreamVolumeDb, API 28) and whether unprocessed
   * microphone input is supported.
   */
  private fun outputInfo(): Map<String, Any?> {
    val am = audio
    val volumeIndex = am?.getStreamVolume(AudioManager.STREAM_MUSIC)
    val volumeMax = am?.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    // Device type for getStreamVolumeDb: the first recognised output,
    // otherwise the built-in speaker.
    val dev = am?.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
      ?.firstOrNull { kindOf(it.type) != null }?.type
      ?: AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
    // getStreamVolumeDb exists from API 28. A non-finite result or an exception becomes null.
    val volumeDb = if (am != null && volumeIndex != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      try {
        am.getStreamVolumeDb(AudioManager.STREAM_MUSIC, volumeIndex, dev)
          .toDouble().takeIf { it.isFinite() }
      } catch (_: Exception) {
        null
      }
    } else {
      null
    }
    val framesPerBuffer = am?.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER)
      ?.toIntOrNull()
    return mapOf(
      "sampleRate" to outputRate(),
      "framesPerBuffer" to framesPerBuffer,
      "volumeIndex" to volumeIndex,
      "volumeMax" to volumeMax,
      "volumeDb" to volumeDb,
      "sdk" to Build.VERSION.SDK_INT,
      "unprocessedMic" to (
        am?.getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED) == "true"
      ),
    )
  }

  // MARK: - Tone engine
  //
  // Stereo float32 tones with a raised-cosine fade at both ends and an
  // amplitude in (0, 1). "left" plays on the left channel only, any other
  // ear value on the right channel only. Tracks use MODE_STATIC: the tone
  // is written completely before play().

  private fun toneSamples(
    rate: Int,
    frequency: Double,
    ear: String,
    amplitude: Double,
    seconds: Double,
  ): FloatArray {
    // Example: 48000 Hz for 0.4 s gives 19200 frames, 38400 interleaved floats, and a fade of 1200
    // frames.
    val frames = maxOf(1, (rate * seconds).toInt())
    val fade = maxOf(1, (rate * 0.025).toInt()) // ~25 ms fade
    val out = FloatArray(frames * 2)
    for (i in 0 until frames) {
      // Distance to the nearer end, so the envelope rises from 0 at both ends and is 1 once edge
      // >= fade.
      val edge = minOf(i, frames - 1 - i)
      val t = minOf(1.0, edge.toDouble() / fade)
      val envelope = 0.5 - 0.5 * Math.cos(Math.PI * t)
      val sampleValue = (amplitude * envelope *
        Math.sin(2.0 * Math.PI * frequency * i / rate)).toFloat()
      when (ear) {
        "left" -> {
          out[i * 2] = sampleValue
          out[i * 2 + 1] = 0f
        }
        else -> {
          out[i * 2] = 0f
          out[i * 2 + 1] = sampleValue
        }
      }
    }
    return out
  }

  private fun attributes(): AudioAttributes = AudioAttributes.Builder()
    .setUsage(AudioAttributes.USAGE_MEDIA)
    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
    .build()

  private fun newTrack(rate: Int, samples: FloatArray): AudioTrack {
    val format = AudioFormat.Builder()
      .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
      .setSampleRate(rate)
      .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
      .build()
    val newTrack = AudioTrack.Builder()
      .setAudioAttributes(attributes())
      .setAudioFormat(format)
      .setBufferSizeInBytes(samples.size * 4)
      .setTransferMode(AudioTrack.MODE_STATIC)
      .build()
    newTrack.write(samples, 0, samples.size, AudioTrack.WRITE_BLOCKING)
    return newTrack
  }

  @Synchronized
  private fun playTone(frequency: Double, ear: String, amplitude: Double, seconds: Double): Boolean {
    releaseTrack()
    // The negated comparisons also reject a NaN amplitude. releaseTrack runs first, so rejected
    // arguments still stop the previous tone.
    if (!(amplitude > 0.0) || !(amplitude < 1.0) || frequency <= 0.0 || seconds <= 0.0) {
      return false
    }
    return try {
      val rate = outputRate()
      val samples = toneSamples(rate, frequency, ear, amplitude, seconds)
      val newTrack = newTrack(rate, samples)
      // The track is released and never stored when it fails to initialise, so `track` only ever
      // holds a playing tone.
      if (newTrack.state != AudioTrack.STATE_INITIALIZED) {
        newTrack.release()
        return false
      }
      newTrack.play()
      track = newTrack
      trackFrames = samples.size / 2
      true
    } catch (_: Exception) {
      releaseTrack()
      false
    }
  }

  @Synchronized
  private fun releaseTrack() {
    track?.let {
      try {
        it.stop()
      } catch (_: Exception) {
      }
      try {
        it.release()
      } catch (_: Exception) {
      }
    }
    track = null
    trackFrames = 0
  }


  // MARK: - Measured speaker loopback
  //
  // Plays a sweep of tones through the tone engine (same toneSamples,
  // same AudioTrack path) while recording at 48 kHz with the built-in
  // microphone as preferred input. The recorder is started first; the
  // first tone is located by an energy onset search relative to the
  // lead-in, and each step's level is measured with a Goertzel filter.
  // Blocks while recording, so it runs off the main thread.

  private fun builtInMic(am: AudioManager): AudioDeviceInfo? =
    am.getDevices(AudioManager.GET_DEVICES_INPUTS)
      .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_MIC }

  private fun loopback(frequency: Double, ear: String, levelsDbfs: List<Double>): Map<String, Any?> {
    val am = audio
      ?: return mapOf("ok" to false, "reason" to "noAudioService")
    val contextForPermission = appContext.reactContext
      ?: return mapOf("ok" to false, "reason" to "noAudioService")
    if (contextForPermission.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      return mapOf("ok" to false, "reason" to "noMicPermission")
    }
    val mic = builtInMic(am)
      ?: return mapOf("ok" to false, "reason" to "noBuiltInMic")
    // UNPROCESSED where the device reports support, VOICE_RECOGNITION
    // otherwise; the choice is reported via `source`.
    val unprocessed = am.getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED) == "true"
    val source = if (unprocessed) MediaRecorder.AudioSource.UNPROCESSED else MediaRecorder.AudioSource.VOICE_RECOGNITION
    val rate = outputRate()
    val recordRate = 48000 // recording rate
    // Sweep levels in dBFS, loudest first; levels of 0 dBFS and above are
    // dropped.
    val levels = levelsDbfs.filter { it < 0.0 }.sortedDescending()
    if (levels.isEmpty()) {
      return mapOf("ok" to false, "reason" to "noLevels")
    }
    // 600 ms silent prefix, then 400 ms per level each followed by a
    // 150 ms gap, then 500 ms of silence.
    val prefMs = 600
    val toneMs = 400
    val gapMs = 150
    val prefFrames = rate * prefMs / 1000
    val toneFrames = rate * toneMs / 1000
    val gapFrames = rate * gapMs / 1000
    // Example at 48 kHz with 3 levels: 28800 + 3 * (19200 + 7200) + 24000 = 132000 frames, or 2.75
    // s. The last term is the 500 ms tail.
    val sweepFrames = prefFrames + levels.size * (toneFrames + gapFrames) + rate / 2
    val sweep = FloatArray(sweepFrames * 2)
    levels.forEachIndexed { i, dbFS ->
      val amp = 10.0.pow(dbFS / 20.0)
      val s = toneSamples(rate, frequency, ear, amp, toneMs / 1000.0)
      System.arraycopy(s, 0, sweep, (prefFrames + i * (toneFrames + gapFrames)) * 2, s.size)
    }
    val minBuf = AudioRecord.getMinBufferSize(
      recordRate,
      AudioFormat.CHANNEL_IN_MONO,
      AudioFormat.ENCODING_PCM_FLOAT,
    )
    if (minBuf <= 0) {
      return mapOf("ok" to false, "reason" to "recorderUnsupported")
    }
    // Sweep length plus one second, truncated to whole seconds.
    val totalFrames = (sweepFrames.toDouble() / rate + 1.0).toInt() * recordRate
    val record = FloatArray(totalFrames)
    val recorder = try {
      AudioRecord.Builder()
        .setAudioSource(source)
        .setAudioFormat(
          AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
            .setSampleRate(recordRate)
            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
            .build()
        )
        .setBufferSizeInBytes(maxOf(minBuf, 38400)) // 200 ms of mono float at 48 kHz
        .build()
    } catch (_: SecurityException) {
      return mapOf("ok" to false, "reason" to "noMicPermission")
    } catch (_: Exception) {
      return mapOf("ok" to false, "reason" to "recorderFailed")
    }
    if (recorder.state != AudioRecord.STATE_INITIALIZED) {
      recorder.release()
      return mapOf("ok" to false, "reason" to "recorderFailed")
    }
    recorder.setPreferredDevice(mic)
    var playbackTrack: AudioTrack? = null
    var got = 0
    var leadIn = 0
    var routedToBuiltInMic = false
    try {
      // Stops any playing tone so it does not overlap the sweep recording.
      releaseTrack()
      // Recorder first: the recording starts before the tones.
      recorder.startRecording()
      // One blocking read as lead-in; the analysis is anchored after it.
      val first = recorder.read(record, 0, minOf(9600, totalFrames), AudioRecord.READ_BLOCKING)
      if (first > 0) got += first
      leadIn = got
      // Separate static track for the sweep.
      playbackTrack = newTrack(rate, sweep)
      playbackTrack.play()
      while (got < totalFrames) {
        val n = recorder.read(record, got, minOf(2048, totalFrames - got), AudioRecord.READ_BLOCKING)
        if (n <= 0) break
        got += n
      }
      val routed = recorder.routedDevice
      // A null routed device is counted as the built-in mic.
      routedToBuiltInMic = routed == null || routed.type == AudioDeviceInfo.TYPE_BUILTIN_MIC
    } catch (_: Exception) {
      // The finally block still runs here, so the track and recorder are released before
      // returning.
      return mapOf("ok" to false, "reason" to "loopbackFailed")
    } finally {
      try {
        playbackTrack?.stop()
      } catch (_: Exception) {
      }
      playbackTrack?.release()
      try {
        recorder.stop()
      } catch (_: Exception) {
      }
      recorder.release()
    }
    // Floor: the strongest of four 100 ms windows right after the lead-in.
    // Onset: three consecutive 40 ms windows, in 10 ms hops, above
    // floor + 15 dB, searched from 500 ms after the lead-in. Each step is
    // measured from 100 ms to 300 ms after its expected start.
    val win = recordRate * 100 / 1000
    fun toneDb(from: Int, to: Int): Double = toneLevelDb(record, from, to, recordRate, frequency)
    // These four windows cover 400 ms right after the lead-in, which falls inside the 600 ms
    // silent prefix of the sweep.
    val floorDb = (0 until 4).maxOf { w -> toneDb(leadIn + w * win, leadIn + (w + 1) * win) }
    // Clamped to -100 dB, so a silent floor near -200 dB still needs a real tone to count as
    // onset.
    val onThresh = max(floorDb + 15.0, MIN_SIGNAL_DB)
    var onset = -1
    run {
      val hop = 480 // 10 ms
      var above = 0
      var idx = leadIn + recordRate / 2 // skip the first 500 ms after the lead-in
      // The window is hop * 4 = 1920 frames (40 ms at 48 kHz), so a hit needs a full window
      // inside the recorded range.
      while (idx + hop * 4 < got) {
        if (toneDb(idx, idx + hop * 4) > onThresh) {
          above += 1
          if (above == 3) {
            // On the third consecutive hit idx is the start of the third window; stepping back 2 *
            // hop gives the start of the first one.
            onset = idx - hop * 2
            break
          }
        } else {
          above = 0
        }
        idx += hop
      }
    }
    var peak = 0f
    for (j in 0 until got) {
      peak = max(peak, kotlin.math.abs(record[j]))
    }
    val steps = levels.mapIndexed { i, dbFS ->
      if (onset < 0) return@mapIndexed mapOf("levelDbfs" to dbFS, "measuredDb" to null)
      // Steps are spaced (400 + 150) ms at the recording rate, which is 26400 frames at 48 kHz.
      val toneStart = onset + i * (toneMs + gapMs) * recordRate / 1000
      val from = toneStart + recordRate * 100 / 1000 // quarter past tone onset
      val to = toneStart + recordRate * 300 / 1000 // three quarters through
      val db = if (to <= got) toneDb(from, to) else null
      mapOf("levelDbfs" to dbFS, "measuredDb" to db)
    }
    return mapOf(
      "ok" to true,
      "frequency" to frequency,
      "ear" to ear,
      "floorDb" to floorDb,
      "steps" to steps,
      "latencyMs" to if (onset >= 0) ((onset - leadIn) * 1000.0 / recordRate) - prefMs else null,
      "clipped" to (peak >= 0.98f),
      "source" to if (unprocessed) "unprocessed" else "voiceRecognition",
      "builtInMic" to routedToBuiltInMic,
    )
  }

  // Goertzel level of `frequency` in x[from, to), in dB.
  private fun toneLevelDb(x: FloatArray, from: Int, to: Int, sampleRate: Int, frequency: Double): Double {
    val n = to - from
    if (n <= 0) return -200.0
    val k = 2.0 * Math.PI * frequency / sampleRate
    val coeff = 2.0 * Math.cos(k)
    var d1 = 0.0
    var d2 = 0.0
    for (i in from until to) {
      // Hann window
      val w = 0.5 - 0.5 * Math.cos(2.0 * Math.PI * (i - from) / (n - 1))
      val sw = x[i] * w + coeff * d1 - d2
      d2 = d1
      d1 = sw
    }
    val power = d1 * d1 + d2 * d2 - coeff * d1 * d2
    // Dividing by n * 0.5, the sum of the Hann window, makes a sine of amplitude A read about 20 *
    // log10(A). For example, 0.1 reads about -20 dB.
    val amp = 2.0 * sqrt(max(power, 0.0)) / (n * 0.5)
    // Clamping to 1e-10 gives a floor of -200 dB, the same value returned for an empty range.
    return 20.0 * kotlin.math.log10(max(amp, 1e-10))
  }
}
