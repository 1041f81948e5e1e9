// Stand-in for the phone's MP3 decoder, compiled with the tests only: a codec for Robolectric's
// MediaCodec that decodes MPEG audio frames with JLayer into 16-bit PCM in native byte order.
// Robolectric's own MediaCodec copies its input to its output.
package stubs

import android.media.MediaFormat
import javazoom.jl.decoder.Bitstream
import javazoom.jl.decoder.Decoder
import javazoom.jl.decoder.SampleBuffer
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

object Mp3Decoder {
  // The longest Layer III frame is 1441 bytes; the most it decodes to is 1152 stereo samples.
  private const val INPUT_BUFFER_SIZE = 2048
  private const val OUTPUT_BUFFER_SIZE = 1152 * 2 * 2

  /**
   * Registers a fresh MP3 decoder with Robolectric's MediaCodec. Call it before the player is
   * created.
   */
  fun install() {
    ShadowMediaCodec.addDecoder(
      MediaFormat.MIMETYPE_AUDIO_MPEG,
      CodecConfig(INPUT_BUFFER_SIZE, OUTPUT_BUFFER_SIZE, JLayerCodec()),
    )
  }

  /** The frames queued so far, in order; it answers the end of the stream while none is left. */
  private class FrameStream : InputStream() {
    private val frames = ArrayDeque<ByteArrayInputStream>()

    fun add(frame: ByteArray) {
      frames.addLast(ByteArrayInputStream(frame))
    }

    override fun read(): Int {
      while (frames.isNotEmpty()) {
        val byte = frames.first().read()
        if (byte >= 0) return byte
        frames.removeFirst()
      }
      return -1
    }
  }

  private class JLayerCodec : CodecConfig.Codec {
    private val frames = FrameStream()
    private val decoder = Decoder()
    private var bitstream: Bitstream? = null

    override fun process(input: ByteBuffer, output: ByteBuffer) {
      val frame = ByteArray(input.remaining())
      input.get(frame)
      frames.add(frame)
      val stream = bitstream ?: Bitstream(frames).also { bitstream = it }
      val header = stream.readFrame() ?: return
      val samples = decoder.decodeFrame(header, stream) as SampleBuffer
      stream.closeFrame()
      output.order(ByteOrder.nativeOrder()).asShortBuffer().put(samples.buffer, 0, samples.bufferLength)
      output.position(output.position() + samples.bufferLength * 2)
    }
  }
}
