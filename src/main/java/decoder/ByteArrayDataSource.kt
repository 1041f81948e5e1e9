/*
 * Serves MediaDataSource reads from an in-memory byte array, copying whatever part of each request
 * remains.
 */
package decoder

import android.media.MediaDataSource

/**
 * A MediaDataSource over a byte array held in memory.
 */
class ByteArrayDataSource(private val data: ByteArray) : MediaDataSource() {
  override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
    if (position >= data.size) {
      return -1
    }
    // Clamped to what is left: with 10 bytes, position 8 and size 4096, two bytes are copied.
    val length = minOf(size.toLong(), data.size - position).toInt()
    System.arraycopy(data, position.toInt(), buffer, offset, length)
    return length
  }

  override fun getSize(): Long = data.size.toLong()

  override fun close() {}
}
