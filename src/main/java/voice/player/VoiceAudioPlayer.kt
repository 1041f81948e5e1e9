/*
 * Decodes queued chunks of encoded audio and plays the resulting PCM. enqueue adds chunks to
 * chunkQueue, and readSamples supplies decoder input by opening a MediaExtractor over the next
 * chunk, with any unread tail of the previous one prepended, and reading samples until that
 * extractor is exhausted. writeAudio forwards decoded bytes to the AudioTrackPlayer queue. start
 * starts the decoder only if playback started, and stop tears down the decoder and extractor
 * before playback.
 */
package voice.player

import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Build
import android.util.Log
import decoder.AudioDecoder
import decoder.ByteArrayDataSource
import decoder.DecoderCallback
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue

class VoiceAudioPlayer @Throws(IOException::class) constructor(
  codecSampleRate: Int,
  numChannels: Int,
  private val tmpDir: String,
) : DecoderCallback {

  companion object {
    private const val TAG = "SoulFunCallEngine"
  }

  private val audioTrack = AudioTrackPlayer(codecSampleRate, numChannels)

  private val decoder = AudioDecoder(codecSampleRate, numChannels, this)
  /**
   * Encoded chunks not yet handed to an extractor.
   */
  private val chunkQueue: Queue<ByteArray> = ConcurrentLinkedQueue()

  private var currentBuffer: ByteArray? = null
  /**
   * Sum of sample sizes read from currentBuffer, used to find its unread tail.
   */
  private var bufferOffset: Int = 0
  private var extractor: MediaExtractor? = null

  /**
   * Returns null when no chunk is queued. Example: previous buffer 1000 bytes with bufferOffset
   * 700 puts its last 300 bytes in front of the next chunk.
   */
  private fun openExtractor(): MediaExtractor? {
    var buffer = chunkQueue.poll() ?: return null
    val unreadBuffer = currentBuffer
    // Prepend the part of the previous chunk that was not consumed yet
    if (unreadBuffer != null && unreadBuffer.size > bufferOffset) {
      buffer = unreadBuffer.copyOfRange(bufferOffset, unreadBuffer.size) + buffer
    }
    currentBuffer = buffer
    bufferOffset = 0

    val extractor = MediaExtractor()
    try {
      // API 23 and later read straight from memory; older versions write the bytes to a fixed temp
      // file, replaced on each call.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        extractor.setDataSource(ByteArrayDataSource(buffer))
      } else {
        val tmpFile = File("$tmpDir/voice_call_audio_tmp.mp3")
        tmpFile.deleteOnExit()
        tmpFile.writeBytes(buffer)
        extractor.setDataSource(tmpFile.path)
      }
    } catch (e: Exception) {
      // The extractor is released before the exception propagates to the caller.
      extractor.release()
      throw e
    }
    // Selects the first track whose MIME type starts with audio/; with none, no track is selected.
    for (i in 0 until extractor.trackCount) {
      val format = extractor.getTrackFormat(i)
      val mime = format.getString(MediaFormat.KEY_MIME) ?: continue
      if (mime.startsWith("audio/")) {
        extractor.selectTrack(i)
        break
      }
    }
    return extractor
  }

  override fun onDecoderStop() {
    Log.d(TAG, "VoiceAudioPlayer onDecoderStop")
  }

  @Throws(IOException::class)
  override fun readSamples(inputBuffer: ByteBuffer): Int {
    var sampleSize: Int
    do {
      if (extractor == null) {
        extractor = openExtractor()
      }
      if (extractor != null) {
        val localExtractor = extractor!!
        sampleSize = localExtractor.readSampleData(inputBuffer, 0)
        if (sampleSize > 0) {
          bufferOffset += sampleSize
          localExtractor.advance()
        } else {
          // A non-positive read means this extractor is done; it is released and cleared so the
          // next pass opens one over the next chunk.
          localExtractor.release()
          extractor = null
          sampleSize = 0
        }
      } else {
        sampleSize = 0
      }
    } while (extractor == null && !chunkQueue.isEmpty())
    return sampleSize
  }

  override fun onDecoderFailure(ex: Exception) {
    Log.e(TAG, "VoiceAudioPlayer onDecoderFailure")
  }

  override fun writeAudio(bytes: ByteArray) {
    audioTrack.enqueue(bytes)
  }

  fun getLevel(): Double? = audioTrack.getPlaybackLevel()

  fun start() {
    if (audioTrack.startPlayback()) {
      decoder.start()
    }
  }

  /**
   * The decoder is stopped and released, with the extractor it left open, before playback stops.
   */
  fun stop() {
    decoder.stop()
    decoder.release()
    extractor?.release()
    extractor = null
    audioTrack.stopPlayback()
  }

  fun enqueue(bytes: ByteArray) {
    chunkQueue.add(bytes)
  }

}
