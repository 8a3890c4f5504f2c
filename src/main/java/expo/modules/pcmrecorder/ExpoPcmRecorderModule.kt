/*
 * Captures microphone audio as 16-bit PCM and streams it to JavaScript, and separately plays
 * streamed PCM back through a speaker track. start opens an AudioRecord and launches two
 * coroutines on one IO scope. One reader appends samples to pcmData, and a 100 ms timer
 * base64-encodes the samples added since lastEmittedIndex and sends them as an "onAudioChunk"
 * event. stop clears isRecording, joins both coroutines, releases the recorder and returns the
 * samples still held. For playback, startPlayback builds a streaming AudioTrack, writePlayback
 * queues decoded bytes on a single-thread scope, and stopPlayback or OnDestroy releases the track.
 */
package expo.modules.pcmrecorder

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.util.Base64
import android.util.Log
import androidx.core.content.ContextCompat
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class ExpoPcmRecorderModule : Module() {
  /**
   * Both coroutine loops poll this flag, so clearing it ends them; stop uses getAndSet so only one
   * caller runs the teardown.
   */
  private val isRecording = AtomicBoolean(false)
  private var audioRecord: AudioRecord? = null
  private var scope: CoroutineScope? = null
  private var job: Job? = null
  private var chunkJob: Job? = null
  /**
   * Holds every sample captured since start, or since the last trim; the reader and the emitter
   * run on IO threads, so each access locks on this list.
   */
  private val pcmData = ArrayList<Short>()
  /**
   * Index in pcmData of the first sample not yet sent in an event; it is reset to 0 on start and
   * after each trim.
   */
  private var lastEmittedIndex = 0
  /**
   * Wall-clock start in ms; both event durationMs and stop's durationMs are measured from it.
   */
  private var startTime = 0L
  private var audioTrack: AudioTrack? = null
  private var playbackScope: CoroutineScope? = null

  override fun definition() = ModuleDefinition {
    Name("ExpoPcmRecorder")

    Events("onAudioChunk")

    AsyncFunction("start") { options: Map<String, Any>, promise: Promise ->
      try {
        val context = appContext.reactContext ?: error("No react context")
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
          PackageManager.PERMISSION_GRANTED) {
          promise.reject("PERMISSION", "麦克风权限未授权", null)
        } else if (isRecording.get()) {
          promise.resolve(null)
        } else {
          val sampleRate = (options["sampleRate"] as? Number)?.toInt() ?: 16000
          // Any channel count other than 1 selects stereo.
          val channels = (options["channels"] as? Number)?.toInt() ?: 1
          val channelConfig = if (channels == 1) AudioFormat.CHANNEL_IN_MONO else AudioFormat.CHANNEL_IN_STEREO
          val audioFormat = AudioFormat.ENCODING_PCM_16BIT

          val minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)
          if (minBufferSize == AudioRecord.ERROR_BAD_VALUE || minBufferSize == AudioRecord.ERROR) {
            throw IllegalStateException("无法获取 AudioRecord buffer 大小")
          }
          // The same value is passed to AudioRecord as a size in bytes and used below as the
          // number of shorts per read.
          val bufferSize = maxOf(minBufferSize, 4096)

          val record = AudioRecord(
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            sampleRate,
            channelConfig,
            audioFormat,
            bufferSize
          )
          // The field is set before the state check so that cleanup() in the catch releases a
          // recorder that failed to initialize.
          audioRecord = record
          if (record.state != AudioRecord.STATE_INITIALIZED) {
            throw IllegalStateException("AudioRecord 初始化失败")
          }
          record.startRecording()
          // The list and index are reset before the flag is set, so neither coroutine sees samples
          // from an earlier session.
          pcmData.clear()
          lastEmittedIndex = 0
          isRecording.set(true)
          startTime = System.currentTimeMillis()

          scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
          job = scope!!.launch {
            val buffer = ShortArray(bufferSize)
            while (isRecording.get()) {
              // read blocks until samples arrive; a result of 0 loops again, and a negative error
              // code ends only this loop, so the emitter keeps ticking with nothing new.
              val read = audioRecord?.read(buffer, 0, buffer.size) ?: -1
              if (read > 0) {
                synchronized(pcmData) {
                  for (i in 0 until read) {
                    pcmData.add(buffer[i])
                  }
                }
              } else if (read < 0) {
                break
              }
            }
          }

          // maxKeepMs 为 0 时，发送后裁剪已发送的数据
          val trimAfterEmit = (options["maxKeepMs"] as? Number)?.toLong() == 0L

          // 每 100ms 触发一次回调
          chunkJob = scope!!.launch {
            while (isRecording.get()) {
              delay(100)

              // This is elapsed time since start at the moment of emitting, not the length of the
              // chunk.
              val currentTimeMs = System.currentTimeMillis() - startTime
              val audioB64: String

              synchronized(pcmData) {
                val startIdx = lastEmittedIndex
                val endIdx = pcmData.size

                if (endIdx <= startIdx) {
                  audioB64 = ""
                } else {
                  // toList copies the range because subList is a view that the trim below would
                  // change; e.g. size 3200 with index 1600 copies 1600 samples and moves the index
                  // to 3200.
                  val newSamples = pcmData.subList(startIdx, endIdx).toList()
                  lastEmittedIndex = endIdx

                  // 内存管理：裁剪已发送的旧数据
                  if (trimAfterEmit && lastEmittedIndex > 0) {
                    // With index 3200, all 3200 sent samples are removed and the index drops to 0,
                    // so the list holds only samples read after this tick.
                    pcmData.subList(0, lastEmittedIndex).clear()
                    lastEmittedIndex = 0
                  }

                  // Each sample takes two little-endian bytes, so 1600 samples become 3200 bytes
                  // before encoding.
                  val byteBuffer = ByteBuffer.allocate(newSamples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
                  for (sample in newSamples) {
                    byteBuffer.putShort(sample)
                  }
                  audioB64 = Base64.encodeToString(byteBuffer.array(), Base64.NO_WRAP)
                }
              }

              // Ticks with no new samples send no event.
              if (audioB64.isNotEmpty()) {
                sendEvent(
                  "onAudioChunk",
                  mapOf(
                    "audioB64" to audioB64,
                    "durationMs" to currentTimeMs
                  )
                )
              }
            }
          }
          promise.resolve(null)
        }
      } catch (e: Exception) {
        cleanup()
        promise.reject("START_FAILED", e.message ?: "录音启动失败", e)
      }
    }

    AsyncFunction("stop") { promise: Promise ->
      try {
        if (!isRecording.getAndSet(false)) {
          // A call when not recording resolves with empty audio and zero duration.
          promise.resolve(mapOf("audioB64" to "", "durationMs" to 0))
        } else {
          job?.cancel()
          // runBlocking makes the calling thread wait until the reader has left its loop, which
          // happens once its current read returns, before the recorder is stopped and released.
          job?.let { runBlocking { it.join() } }
          job = null

          chunkJob?.cancel()
          chunkJob?.let { runBlocking { it.join() } }
          chunkJob = null

          scope?.cancel()
          scope = null

          try {
            audioRecord?.stop()
          } catch (_: Throwable) {}
          try {
            audioRecord?.release()
          } catch (_: Throwable) {}
          audioRecord = null

          val durationMs = System.currentTimeMillis() - startTime

          val byteBufferB64 =
            synchronized(pcmData) {
              // With trimming enabled this returns only samples not yet sent in an event;
              // otherwise it returns the whole recording.
              if (pcmData.isEmpty()) {
                ""
              } else {
                val byteBuffer =
                  ByteBuffer.allocate(pcmData.size * 2).order(ByteOrder.LITTLE_ENDIAN)
                for (s in pcmData) {
                  byteBuffer.putShort(s)
                }
                Base64.encodeToString(byteBuffer.array(), Base64.NO_WRAP)
              }
            }
          promise.resolve(mapOf("audioB64" to byteBufferB64, "durationMs" to durationMs))
        }
      } catch (e: Exception) {
        cleanup()
        promise.reject("STOP_FAILED", e.message ?: "录音停止失败", e)
      }
    }

    // ===================== PCM 播放 =====================

    AsyncFunction("startPlayback") { options: Map<String, Any>, promise: Promise ->
      try {
        // Any earlier track is released first, so at most one track plays.
        stopPlaybackInternal()

        val sampleRate = (options["sampleRate"] as? Number)?.toInt() ?: 16000
        // Any value other than 8 or 24 uses 16-bit encoding.
        val bitsPerSample = (options["bitsPerSample"] as? Number)?.toInt() ?: 16

        val channelConfig = AudioFormat.CHANNEL_OUT_MONO
        val audioFormat =
          when (bitsPerSample) {
            8 -> AudioFormat.ENCODING_PCM_8BIT
            24 -> AudioFormat.ENCODING_PCM_24BIT_PACKED
            else -> AudioFormat.ENCODING_PCM_16BIT
          }

        val minBufferSize =
          AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat)
        // The buffer holds at least a fifth of a second of mono audio: 16000 Hz at 16 bits gives
        // 16000*16/8/5 = 6400 bytes.
        val bufferSize = maxOf(minBufferSize, sampleRate * bitsPerSample / 8 / 5)

        Log.i("PCMPlayer", "startPlayback sr=$sampleRate bps=$bitsPerSample minBuf=$minBufferSize bufSize=$bufferSize")

        // Build AudioAttributes for voice communication
        val attributes = AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
          .build()

        // Build AudioFormat config
        val format = AudioFormat.Builder()
          .setEncoding(audioFormat)
          .setSampleRate(sampleRate)
          .setChannelMask(channelConfig)
          .build()

        // Build a streaming AudioTrack
        audioTrack = AudioTrack.Builder()
          .setAudioAttributes(attributes)
          .setAudioFormat(format)
          .setBufferSizeInBytes(bufferSize)
          .setTransferMode(AudioTrack.MODE_STREAM)
          .build()

        val track = audioTrack
        if (track == null || track.state != AudioTrack.STATE_INITIALIZED) {
          throw IllegalStateException("AudioTrack init failed, state=${audioTrack?.state}")
        }

        audioTrack?.play()

        // One write at a time, so pieces reach the track in the order of the calls.
        playbackScope = CoroutineScope(Dispatchers.IO.limitedParallelism(1) + SupervisorJob())
        Log.i("PCMPlayer", "startPlayback OK")
        promise.resolve(null)
      } catch (e: Exception) {
        Log.e("PCMPlayer", "startPlayback error: ${e.message}", e)
        stopPlaybackInternal()
        promise.reject("PLAYBACK_FAILED", e.message ?: "播放启动失败", e)
      }
    }

    AsyncFunction("writePlayback") { audioB64: String, promise: Promise ->
      try {
        // The local copy keeps this write bound to the current track even if stopPlayback clears
        // the field; with no track the call resolves without playing.
        val track = audioTrack
        if (track == null) {
          promise.resolve(null)
        } else {
          val bytes = Base64.decode(audioB64, Base64.DEFAULT)
          if (bytes.isEmpty()) {
            promise.resolve(null)
          } else {
            Log.i("PCMPlayer", "write len=${bytes.size} b64len=${audioB64.length}")

            // 用 IO 线程写，避免阻塞调用方
            playbackScope?.launch {
              try {
                val written = track.write(bytes, 0, bytes.size)
                if (written < 0) Log.w("PCMPlayer", "write error: $written")
              } catch (e: Exception) {
                Log.e("PCMPlayer", "write exception: ${e.message}", e)
              }
            }
            promise.resolve(null)
          }
        }
      } catch (e: Exception) {
        Log.e("PCMPlayer", "writePlayback error: ${e.message}", e)
        promise.reject("WRITE_FAILED", e.message ?: "写入失败", e)
      }
    }

    AsyncFunction("stopPlayback") { promise: Promise ->
      stopPlaybackInternal()
      promise.resolve(null)
    }

    OnDestroy {
      cleanup()
      stopPlaybackInternal()
    }
  }

  private fun stopPlaybackInternal() {
    // Cancelling the scope drops queued writes that have not started yet.
    playbackScope?.cancel()
    playbackScope = null
    try { audioTrack?.stop() } catch (_: Throwable) {}
    try { audioTrack?.release() } catch (_: Throwable) {}
    audioTrack = null
  }

  private fun cleanup() {
    // Used after a failed start or stop and on destroy; unlike stop, it does not wait for the
    // coroutines and it discards the captured samples.
    isRecording.set(false)
    job?.cancel()
    chunkJob?.cancel()
    scope?.cancel()
    try { audioRecord?.stop() } catch (_: Throwable) {}
    try { audioRecord?.release() } catch (_: Throwable) {}
    audioRecord = null
    pcmData.clear()
  }
}
