/*
 * Drives the module through Host under Robolectric. Each test feeds synthetic PCM to the shadow
 * microphone, calls module functions by name, and checks what came back through promises,
 * onAudioChunk events or the shadow AudioTrack. A fresh Host is built for every test instance, and
 * destroy calls the definition's onDestroy after each test so that recording and playback left
 * running cannot reach the next test. Since the module works on its own threads, the checks wait
 * through waitFor polling or fixed sleeps.
 */
package expo.modules.pcmrecorder

import android.Manifest
import android.media.AudioFormat
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExpoPcmRecorderModuleTest {
  private val host = Host()

  @After
  fun destroy() = host.definition.onDestroy()

  /** [ms] of distinct 16-bit samples at 16 kHz mono, as little-endian bytes. */
  private fun pcm(ms: Int) = ByteArray(ms * 32) { (if (it % 2 == 0) it * 7 else -it / 2).toByte() }

  /**
   * The list is copied under its own lock because events are still being appended, and the chunks
   * are then joined in arrival order.
   */
  private fun joinedChunks() = synchronized(host.chunks) { host.chunks.map { decode(it["audioB64"]) } }
    .fold(ByteArray(0)) { all, bytes -> all + bytes }

  /**
   * Returns only after the fed audio is drained. A rejected stop has a null value, so the cast
   * throws.
   */
  private fun recordAll(options: Map<String, Any>, fed: ByteArray): Map<*, *> {
    host.feedMicrophone(fed)
    assertNull(host.call("start", options).code)
    waitFor { host.fed == host.samples.size }
    return host.call("stop").value as Map<*, *>
  }

  @Test
  fun liveRecordingSendsTheFedSamplesInChunks() {
    val fed = pcm(400)
    host.feedMicrophone(fed)
    assertEquals("resolved null", host.call("start", emptyMap<String, Any>()).toString())
    waitFor { joinedChunks().size == fed.size }
    assertArrayEquals(fed, joinedChunks())
    val durations = host.chunks.map { it["durationMs"] as Long }
    // There must be at least two chunks, and their durations must strictly increase.
    assertTrue(durations.size > 1 && durations.zipWithNext().all { (a, b) -> a < b })
  }

  @Test
  fun stopResolvesTheWholeTakeThenNothing() {
    val fed = pcm(200)
    val take = recordAll(emptyMap(), fed)
    assertArrayEquals(fed, decode(take["audioB64"]))
    assertTrue(take["durationMs"] as Long > 0)
    assertEquals(mapOf("audioB64" to "", "durationMs" to 0), host.call("stop").value)
  }

  @Test
  fun playbackReachesTheTrackWholeAndInCallOrder() {
    host.call("startPlayback", emptyMap<String, Any>())
    val pieces = (0 until 100).map { k -> ByteArray(64) { k.toByte() } }
    pieces.forEach { assertNull(host.call("writePlayback", encode(it)).code) }
    val all = pieces.fold(ByteArray(0)) { joined, piece -> joined + piece }
    waitFor { host.played.size() == all.size }
    assertArrayEquals(all, host.played.toByteArray())
    host.call("stopPlayback")
    // After stopPlayback a write still resolves. The sleep gives a stray write time to reach the
    // track before played is checked.
    assertEquals("resolved null", host.call("writePlayback", encode(pieces[1])).toString())
    Thread.sleep(100)
    assertEquals(all.size, host.played.size())
  }

  @Test
  fun onDestroyReleasesRecordingAndPlayback() {
    host.feedMicrophone(pcm(1000))
    host.call("start", emptyMap<String, Any>())
    host.call("startPlayback", emptyMap<String, Any>())
    // Destroys while both recording and playback are live. Afterwards stop yields an empty take
    // and a write plays nothing.
    host.definition.onDestroy()
    assertEquals(mapOf("audioB64" to "", "durationMs" to 0), host.call("stop").value)
    host.call("writePlayback", encode(pcm(10)))
    Thread.sleep(100)
    assertEquals(0, host.played.size())
  }

  @Test
  fun startRejectsWithoutPermissionOrContext() {
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO)
    assertEquals("PERMISSION", host.call("start", emptyMap<String, Any>()).code)
    // A Host built with no context gives an AppContext whose reactContext is null, and start must
    // then reject with START_FAILED.
    assertEquals("START_FAILED", Host(context = null).call("start", emptyMap<String, Any>()).code)
  }

  @Test
  fun startWhileRecordingKeepsOneTake() {
    val fed = pcm(300)
    host.feedMicrophone(fed)
    host.call("start", emptyMap<String, Any>())
    waitFor { host.chunks.isNotEmpty() }
    // A second start with another rate resolves, yet the stop still returns exactly the fed bytes
    // as one take.
    assertEquals("resolved null", host.call("start", mapOf("sampleRate" to 8000)).toString())
    waitFor { host.fed == host.samples.size }
    assertArrayEquals(fed, decode((host.call("stop").value as Map<*, *>)["audioB64"]))
  }

  @Test
  fun maxKeepZeroStopsWithOnlyTheUnsentSamples() {
    val fed = pcm(300)
    // The chunks and the stop's audio together equal the fed bytes, so the take holds only what
    // was never sent as a chunk.
    val take = decode(recordAll(mapOf("maxKeepMs" to 0), fed)["audioB64"])
    assertTrue(host.chunks.isNotEmpty())
    assertArrayEquals(fed, joinedChunks() + take)
  }

  @Test
  fun channelsAndBitsPickTheFormat() {
    recordAll(mapOf("channels" to 2), pcm(20))
    // host.record is the most recently created AudioRecord.
    assertEquals(2, host.record!!.channelCount)
    host.call("startPlayback", mapOf("bitsPerSample" to 8))
    host.call("writePlayback", encode(pcm(10)))
    waitFor { host.format != null }
    assertEquals(AudioFormat.ENCODING_PCM_8BIT, host.format!!.encoding)
  }

  @Test
  fun writePlaybackRejectsMalformedBase64AndSkipsEmpty() {
    host.call("startPlayback", emptyMap<String, Any>())
    // A single character is not valid Base64. An empty string resolves, and no track receives
    // data, so format stays null.
    assertEquals("WRITE_FAILED", host.call("writePlayback", "A").code)
    assertEquals("resolved null", host.call("writePlayback", "").toString())
    Thread.sleep(100)
    assertNull(host.format)
  }
}
