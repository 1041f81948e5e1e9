// Stand-in for the phone's MP3 extractor, compiled with the tests only: a Robolectric shadow of
// android.media.MediaExtractor that splits the MPEG-1 or MPEG-2 Layer III data of a
// MediaDataSource into its frames.
package stubs

import android.media.MediaDataSource
import android.media.MediaExtractor
import android.media.MediaFormat
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

@Implements(MediaExtractor::class)
class ShadowMp3Extractor {
  companion object {
    private val MPEG1_BITRATES_KBPS = intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320)
    private val MPEG2_BITRATES_KBPS = intArrayOf(0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160)
    private val MPEG1_SAMPLE_RATES = intArrayOf(44100, 48000, 32000)
  }

  private var data = ByteArray(0)
  private var position = 0

  /** The length of the frame whose header is at offset, 0 where there is none. */
  private fun frameLength(offset: Int): Int {
    if (offset + 3 > data.size) return 0
    val b1 = data[offset + 1].toInt() and 0xFF
    val b2 = data[offset + 2].toInt() and 0xFF
    val version = (b1 shr 3) and 3 // 3: MPEG-1, 2: MPEG-2
    val bitrateIndex = b2 shr 4
    val sampleRateIndex = (b2 shr 2) and 3
    // Sync word, MPEG-1 or MPEG-2, Layer III, a valid bitrate and sample rate.
    if (data[offset] != 0xFF.toByte() || (b1 and 0xF6) != 0xF2 || bitrateIndex !in 1..14 || sampleRateIndex == 3) {
      return 0
    }
    val mpeg1 = version == 3
    val bitrate = (if (mpeg1) MPEG1_BITRATES_KBPS else MPEG2_BITRATES_KBPS)[bitrateIndex] * 1000
    // MPEG-2 rates are half of MPEG-1's.
    val sampleRate = MPEG1_SAMPLE_RATES[sampleRateIndex] / (if (mpeg1) 1 else 2)
    return (if (mpeg1) 144 else 72) * bitrate / sampleRate + ((b2 shr 1) and 1)
  }

  /** The length of the frame at the read position, 0 where no whole frame is left. */
  private fun currentFrameLength(): Int = frameLength(position).takeIf { position + it <= data.size } ?: 0

  @Implementation
  protected fun setDataSource(dataSource: MediaDataSource) {
    val bytes = ByteArrayOutputStream()
    val chunk = ByteArray(4096)
    var read = dataSource.readAt(0, chunk, 0, chunk.size)
    while (read >= 0) {
      bytes.write(chunk, 0, read)
      read = dataSource.readAt(bytes.size().toLong(), chunk, 0, chunk.size)
    }
    data = bytes.toByteArray()
  }

  @Implementation
  protected fun getTrackCount(): Int = if (frameLength(0) > 0) 1 else 0

  @Implementation
  protected fun getTrackFormat(index: Int): MediaFormat =
    MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_MPEG) }

  @Implementation
  protected fun selectTrack(index: Int) {}

  @Implementation
  protected fun readSampleData(byteBuf: ByteBuffer, offset: Int): Int {
    val length = currentFrameLength()
    if (length == 0) return -1
    byteBuf.clear().position(offset)
    byteBuf.put(data, position, length).flip().position(offset)
    return length
  }

  @Implementation
  protected fun advance(): Boolean {
    position += currentFrameLength()
    return currentFrameLength() > 0
  }

  @Implementation
  protected fun release() {}
}
