package decoder

import java.io.IOException
import java.nio.ByteBuffer

/**
 * What AudioDecoder's thread feeds from and hands its output and its ending to.
 */
interface DecoderCallback {
  /**
   * Fills the buffer with the next encoded sample and returns its size, 0 when none is ready yet.
   */
  @Throws(IOException::class)
  fun readSamples(inputBuffer: ByteBuffer): Int

  fun writeAudio(bytes: ByteArray)

  fun onDecoderStop()

  fun onDecoderFailure(ex: Exception)
}
