/*
 * Checks that AudioDecoder's thread ends through exactly one callback. A throwing readSamples
 * should end it with onDecoderFailure and that same exception, and stop should end it with
 * onDecoderStop. EndingCallback records each ending in a blocking queue, which the test polls or
 * lists.
 */
package decoder

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AudioDecoderTest {
  /** Reads nothing, or throws readError; keeps how the decoding ended. */
  private class EndingCallback(private val readError: IOException?) : DecoderCallback {
    val endings = LinkedBlockingQueue<Any>()

    /**
     * Throws on the first read when an error is given; otherwise it reports no sample ready, so
     * the loop keeps turning.
     */
    override fun readSamples(inputBuffer: ByteBuffer): Int = readError?.let { throw it } ?: 0

    override fun writeAudio(bytes: ByteArray) {}

    override fun onDecoderStop() {
      endings.add("stop")
    }

    override fun onDecoderFailure(ex: Exception) {
      endings.add(ex)
    }
  }

  @Test
  fun decodingEndsThroughFailureOnAReadErrorAndThroughStopOnStop() {
    val readError = IOException("read failed")
    val failing = EndingCallback(readError)
    val failingDecoder = AudioDecoder(16000, 1, failing)
    failingDecoder.start()
    // The failure ends the thread by itself, so poll waits up to five seconds for it.
    assertSame(readError, failing.endings.poll(5, TimeUnit.SECONDS))
    failingDecoder.stop()

    val stopping = EndingCallback(null)
    val stoppingDecoder = AudioDecoder(16000, 1, stopping)
    stoppingDecoder.start()
    // stop joins the thread, so onDecoderStop has already run when the queue is read.
    stoppingDecoder.stop()
    assertEquals(listOf("stop"), stopping.endings.toList())
  }
}
