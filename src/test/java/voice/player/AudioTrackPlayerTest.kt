/*
 * Drives AudioTrackPlayer under Robolectric: PCM goes in through enqueue, a ShadowAudioTrack
 * listener counts the bytes reaching the track, and idling the main looper runs what was posted
 * there. The first test checks the level just after playing and that it turns null a second later.
 * The second test checks that startPlayback returns false when play throws.
 */
package voice.player

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class AudioTrackPlayerTest {
  @Test
  fun playsPcmAndShowsItsLevelUntilItHasDrained() {
    val writtenBytes = AtomicInteger()
    val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> writtenBytes.addAndGet(data.size) }
    ShadowAudioTrack.addAudioDataListener(listener)
    val player = AudioTrackPlayer(16000, 1)
    assertTrue(player.startPlayback())
    // Five chunks of 640 frames at 16384, 200 ms in all.
    val chunk = ByteBuffer.allocate(640 * 2).order(ByteOrder.nativeOrder())
    repeat(640) { chunk.putShort(16384) }
    repeat(5) { player.enqueue(chunk.array()) }
    val deadline = System.currentTimeMillis() + 5000
    // Waits for all 6400 bytes for at most five seconds, so a stalled player fails the level check
    // instead of hanging.
    while (writtenBytes.get() < 5 * 640 * 2 && System.currentTimeMillis() < deadline) {
      Thread.sleep(10)
    }
    // Lets the playback thread hand its last chunk on before the position events run.
    Thread.sleep(100)
    shadowOf(Looper.getMainLooper()).idle()
    // A constant 16384 gives 16384/32767, about 0.5.
    assertEquals(0.5, player.getPlaybackLevel()!!, 0.001)

    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    assertNull(player.getPlaybackLevel())
    player.stopPlayback()
    // The listener is registered statically on ShadowAudioTrack, so it is removed to keep it out
    // of later tests.
    ShadowAudioTrack.removeAudioDataListener(listener)
  }

  @Test
  fun startPlaybackAnswersFalseWhenTheTrackCannotPlay() {
    ShadowAudioTrack.enableIllegalStateOnPlay(true)
    try {
      assertFalse(AudioTrackPlayer(16000, 1).startPlayback())
    } finally {
      // Reset in finally because the flag is static and would otherwise carry over into later
      // tests.
      ShadowAudioTrack.enableIllegalStateOnPlay(false)
    }
  }
}
