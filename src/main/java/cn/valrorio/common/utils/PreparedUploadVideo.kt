/*
 * Holds a video's upload path and conversion flag; cleanup deletes the listed files once per
 * absolute path and ignores errors.
 */
package cn.valrorio.common.utils

import java.io.File

class PreparedUploadVideo(
  val uploadPath: String,
  val converted: Boolean,
  private val cleanupFiles: List<File>
) {
  fun cleanup() {
    cleanupFiles
      .distinctBy { it.absolutePath }
      .forEach { candidate -> runCatching { if (candidate.exists()) candidate.delete() } }
  }
}
