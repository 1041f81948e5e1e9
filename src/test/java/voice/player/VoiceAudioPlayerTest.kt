/*
 * Checks that VoiceAudioPlayer plays every PCM byte of an MP3 delivered in 500-byte chunks, with
 * Mp3Decoder decoding it. A ShadowAudioTrack listener counts the bytes written to the track. The
 * test also checks that a level shows up at some point during playback.
 */
package voice.player

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import stubs.Mp3Decoder
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class VoiceAudioPlayerTest {
  @Test
  fun playsEveryFrameOfACallsMp3Chunks() {
    val mp3 = javaClass.getResourceAsStream("/speech-16k-mono.mp3")!!.use { it.readBytes() }
    // The test MP3 is 56 MPEG-2 Layer III frames of 144 bytes, each 576 mono samples of 2 bytes.
    val expectedBytes = 56 * 576 * 2
    val playedBytes = AtomicInteger()
    val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> playedBytes.addAndGet(data.size) }
    ShadowAudioTrack.addAudioDataListener(listener)
    Mp3Decoder.install()

    val player = VoiceAudioPlayer(16000, 1, System.getProperty("java.io.tmpdir"))
    // 500 bytes is no multiple of the 144-byte frame, so frames are cut between chunks.
    for (offset in mp3.indices step 500) {
      player.enqueue(mp3.copyOfRange(offset, minOf(offset + 500, mp3.size)))
    }
    player.start()
    var levelSeen = false
    val deadline = System.currentTimeMillis() + 10_000
    // Polls every 20 ms, idling the main looper each time and noting whether getLevel ever
    // returned non-null; it gives up after ten seconds.
    while (playedBytes.get() < expectedBytes && System.currentTimeMillis() < deadline) {
      Thread.sleep(20)
      shadowOf(Looper.getMainLooper()).idle()
      levelSeen = levelSeen || player.getLevel() != null
    }
    // Gives any bytes beyond the expected total time to arrive, so the check catches extra bytes
    // as well as missing ones.
    Thread.sleep(200)
    // 56 * 576 * 2 is 64512; one frame lost or repeated at a chunk boundary shifts this by 1152.
    assertEquals(expectedBytes, playedBytes.get())
    assertTrue(levelSeen)
    player.stop()
    ShadowAudioTrack.removeAudioDataListener(listener)
  }
}
