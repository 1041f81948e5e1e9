package decoder

import android.media.MediaCodec
import android.media.MediaFormat
import java.io.IOException

/**
 * Decodes MP3 through a MediaCodec on its own thread. The encoded samples come from the callback's
 * readSamples, and each decoded PCM buffer goes to its writeAudio.
 */
class AudioDecoder @Throws(IOException::class) constructor(
  sampleRate: Int,
  numChannels: Int,
  private val callback: DecoderCallback,
) {
  companion object {
    private const val MIME_TYPE = MediaFormat.MIMETYPE_AUDIO_MPEG
    private const val DEQUEUE_TIMEOUT_US = 10_000L
  }

  private val codec = MediaCodec.createDecoderByType(MIME_TYPE).apply {
    configure(MediaFormat.createAudioFormat(MIME_TYPE, sampleRate, numChannels), null, null, 0)
  }
  private var decodingThread: DecodingThread? = null

  fun start() {
    codec.start()
    decodingThread = DecodingThread("VoiceAudioDecoderThread").also {
      it.start()
    }
  }

  /**
   * Ends the decoding thread, then stops the codec.
   */
  fun stop() {
    decodingThread?.let {
      it.requestStop()
      it.join()
    }
    decodingThread = null
    codec.stop()
  }

  fun release() {
    codec.release()
  }

  inner class DecodingThread(name: String) : Thread(name) {
    @Volatile
    private var running: Boolean = true
    fun requestStop() {
      running = false
    }

    override fun run() {
      val bufferInfo = MediaCodec.BufferInfo()
      // An input buffer that got no sample yet is kept and offered again on the next turn.
      var inputIndex = -1
      try {
        while (running) {
          if (inputIndex < 0) {
            inputIndex = codec.dequeueInputBuffer(DEQUEUE_TIMEOUT_US)
          }
          if (inputIndex >= 0) {
            val sampleSize = callback.readSamples(codec.getInputBuffer(inputIndex)!!)
            if (sampleSize > 0) {
              codec.queueInputBuffer(inputIndex, 0, sampleSize, 0, 0)
              inputIndex = -1
            }
          }
          val outputIndex = codec.dequeueOutputBuffer(bufferInfo, DEQUEUE_TIMEOUT_US)
          if (outputIndex >= 0) {
            val pcm = ByteArray(bufferInfo.size)
            val outputBuffer = codec.getOutputBuffer(outputIndex)!!
            outputBuffer.position(bufferInfo.offset)
            outputBuffer.get(pcm)
            codec.releaseOutputBuffer(outputIndex, false)
            if (pcm.isNotEmpty()) {
              callback.writeAudio(pcm)
            }
          }
        }
        callback.onDecoderStop()
      } catch (e: Exception) {
        callback.onDecoderFailure(e)
      }
    }
  }
}
