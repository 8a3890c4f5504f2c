// The host's part, as the Expo modules runtime in an app plays it, run under Robolectric as the
// device: `mvn -q test -Dtest=ExpoPcmRecorderExample -Dpcm=voice.pcm` (see README.md).
package expo.modules.pcmrecorder

import android.Manifest
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import java.util.Collections
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

/** What a call resolved or rejected. */
class Answer : Promise {
  /**
   * Only resolve sets this, so a rejected call leaves it null.
   */
  var value: Any? = null
  var code: String? = null
  var message: String? = null

  override fun resolve(value: Any?) { this.value = value }

  /**
   * The cause is dropped; only the code and message are kept for printing and assertions.
   */
  override fun reject(code: String, message: String?, cause: Throwable?) {
    this.code = code
    this.message = message
  }

  /**
   * The code is checked first, so any rejection prints as rejected. A resolve with null prints
   * "resolved null", which the tests compare against.
   */
  override fun toString() = if (code != null) "rejected $code: $message" else "resolved $value"
}

/**
 * The argument is cast to String, so a missing or non-String field throws here instead of decoding
 * to nothing.
 */
fun decode(b64: Any?): ByteArray = Base64.getDecoder().decode(b64 as String)

fun encode(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

/**
 * Polls every 10 ms until the condition holds or 10 s pass. On timeout it returns silently, so the
 * caller's next check is what exposes a condition that never came true.
 */
fun waitFor(condition: () -> Boolean) {
  val end = System.currentTimeMillis() + 10_000
  while (!condition() && System.currentTimeMillis() < end) Thread.sleep(10)
}

/** Creates the module named in expo-module.config.json and joins it to the device as an app would. */
class Host(context: Context? = RuntimeEnvironment.getApplication()) {
  /**
   * Takes the first class under android.modules in expo-module.config.json, read from the working
   * directory, and builds it through its no-argument constructor.
   */
  val module = Class.forName(
    JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules").getString(0)
  ).getConstructor().newInstance() as Module
  /**
   * Synchronized because the module sends events from its own threads while the test reads them;
   * iterating over the list must still hold its lock.
   */
  val chunks: MutableList<Map<String, Any?>> = Collections.synchronizedList(ArrayList())
  /**
   * Built once, so every call and the final onDestroy go to this same definition.
   */
  val definition = module.definition()
  /**
   * Gathers the bytes of every shadow AudioTrack write, in the order the listener receives them.
   */
  val played = ByteArrayOutputStream()
  /**
   * These are volatile because the shadow AudioRecord and AudioTrack callbacks set them on module
   * threads while the test thread polls them.
   */
  @Volatile var record: AudioRecord? = null
  @Volatile var format: AudioFormat? = null
  /**
   * Counts samples (shorts), not bytes, so it is compared with samples.size. It is never reset, so
   * a second AudioRecord resumes where the first left off.
   */
  @Volatile var fed = 0
  var samples = ShortArray(0)

  init {
    // Only onAudioChunk bodies are kept. This must run before any call, because the module's
    // sendEvent reads the lateinit appContext.
    module.appContext = AppContext(context) { name, body -> if (name == "onAudioChunk") chunks += body }
    // The permission is granted on the Robolectric application whatever context was passed,
    // including null.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    // Keeps the format of the latest write, so a test can check the encoding that playback chose.
    ShadowAudioTrack.addAudioDataListener { _, bytes, format ->
      this.format = format
      played.write(bytes)
    }
  }

  fun call(function: String, vararg args: Any?) = Answer().also { definition.call(function, args.toList(), it) }

  /** Feeds the microphone 10 ms of [pcm] (16-bit little-endian) a read, each read taking that long. */
  fun feedMicrophone(pcm: ByteArray) {
    // Two bytes make one sample and an odd last byte is dropped: 6400 bytes give 3200 samples.
    samples = ShortArray(pcm.size / 2).also { ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) }
    ShadowAudioRecord.setSourceProvider { record ->
      this.record = record
      object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
          // At most 10 ms of audio per read. At 16000 Hz mono that is 160 samples and in stereo
          // 320, cut down by the request size and by what is left.
          val count = minOf(size, record.sampleRate * record.channelCount / 100, samples.size - fed)
          System.arraycopy(samples, fed, data, offset, count)
          fed += count
          // Sleeps for the real duration of the samples returned, so 160 at 16000 mono takes 10
          // ms. Once the data is used up, it returns 0 after 10 ms, so the reader idles instead of
          // spinning.
          Thread.sleep(if (count > 0) 1000L * count / (record.sampleRate * record.channelCount) else 10)
          return count
        }
      }
    }
  }
}

@RunWith(RobolectricTestRunner::class)
class ExpoPcmRecorderExample {
  @Test
  fun run() {
    // The options JSON is passed whole to start. The sampleRate defaults to 16000 and is then
    // reused for playback.
    val json = JSONObject(System.getProperty("options") ?: "{}")
    val rate = json.optInt("sampleRate", 16000)
    val host = Host()
    host.feedMicrophone(File(System.getProperty("pcm") ?: error("give -Dpcm=FILE")).readBytes())
    println("start: ${host.call("start", json.keys().asSequence().associateWith { json.get(it) })}")
    // Stopping only after the microphone is drained lets the take hold every fed sample.
    waitFor { host.fed == host.samples.size }
    val stop = host.call("stop")
    host.chunks.forEach { println("onAudioChunk: durationMs=${it["durationMs"]} bytes=${decode(it["audioB64"]).size}") }
    // A rejected stop leaves value null, which gives an empty take and prints the rejection.
    val result = stop.value as? Map<*, *>
    val take = result?.let { decode(it["audioB64"]) } ?: ByteArray(0)
    println(if (result == null) "stop: $stop" else "stop: resolved durationMs=${result["durationMs"]} bytes=${take.size}")
    File(System.getProperty("out") ?: "target/recorded.pcm").writeBytes(take)

    println("startPlayback: ${host.call("startPlayback", mapOf("sampleRate" to rate))}")
    // This is 100 ms of 16-bit audio: 16000 / 5 = 3200 bytes mono, or 6400 in stereo.
    val piece = rate / 5 * (if (json.optInt("channels", 1) == 1) 1 else 2)
    for (at in take.indices step piece) {
      // The last piece is shorter when the take does not divide evenly.
      val bytes = take.copyOfRange(at, minOf(at + piece, take.size))
      println("writePlayback ${bytes.size} bytes: ${host.call("writePlayback", encode(bytes))}")
    }
    // Waits until the track has received at least the whole take.
    waitFor { host.played.size() >= take.size }
    println("stopPlayback: ${host.call("stopPlayback")}")
    File("target/played.pcm").writeBytes(host.played.toByteArray())
    println("played: ${host.played.size()} bytes")
    host.definition.onDestroy()
    println("OnDestroy: done")
  }
}
