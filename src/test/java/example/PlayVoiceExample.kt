/*
 * Plays a whole MP3, cut into 400-byte chunks, through VoiceAudioPlayer with Mp3Decoder standing
 * in for the device codec. It prints the level while ShadowAudioTrack reports the PCM written.
 * Playback counts as finished once a 100 ms turn passes with no new bytes after some have arrived.
 */
package example

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import stubs.Mp3Decoder
import voice.player.VoiceAudioPlayer
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

/**
 * Plays an MP3 file through VoiceAudioPlayer in chunks, as a call delivers them, and prints the
 * level every 100 ms:
 * mvn -B test -Dtest=PlayVoiceExample -Dmp3=FILE -Drate=16000 -Dchannels=1
 */
@RunWith(RobolectricTestRunner::class)
class PlayVoiceExample {
  @Test
  fun play() {
    // Registered before the player exists, so the player's codec is created from it.
    Mp3Decoder.install()
    val mp3 = System.getProperty("mp3")?.let { File(it).readBytes() }
      ?: javaClass.getResourceAsStream("/speech-16k-mono.mp3")!!.use { it.readBytes() }
    val playedBytes = AtomicInteger()
    ShadowAudioTrack.addAudioDataListener { _, data, _ -> playedBytes.addAndGet(data.size) }
    val player = VoiceAudioPlayer(
      System.getProperty("rate", "16000").toInt(),
      System.getProperty("channels", "1").toInt(),
      Files.createTempDirectory("voice").toString(),
    )
    // The last chunk takes what is left: a 1000-byte file gives chunks of 400, 400 and 200.
    for (offset in mp3.indices step 400) {
      player.enqueue(mp3.copyOfRange(offset, minOf(offset + 400, mp3.size)))
    }
    player.start()
    val mainLooper = shadowOf(Looper.getMainLooper())
    do {
      val bytesBefore = playedBytes.get()
      Thread.sleep(100)
      // Runs what was posted to the main looper meanwhile, before the level is printed.
      mainLooper.idle()
      println("level: ${player.getLevel()}")
    } while (bytesBefore == 0 || playedBytes.get() != bytesBefore)
    // Moves the main looper's clock a second on so its delayed work runs before the final level.
    mainLooper.idleFor(Duration.ofSeconds(1))
    println("level: ${player.getLevel()}")
    println("PCM bytes played: ${playedBytes.get()}")
    player.stop()
  }
}
