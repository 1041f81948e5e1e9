package files

import java.io.File

object FileUtils {
  /**
   * The bytes become the file's whole content.
   */
  fun writeBytes(file: File, bytes: ByteArray) {
    file.writeBytes(bytes)
  }
}
