/*
 * Describes an image ready for upload: its type, sizes and dimensions, plus a list of files that
 * cleanup deletes.
 */
package cn.valrorio.common.utils

import java.io.File

class PreparedUploadImage(
  val file: File,
  val mimeType: String,
  val extension: String,
  val originalSize: Long,
  val uploadSize: Long,
  val width: Int,
  val height: Int,
  val sourceKind: String,
  val normalized: Boolean,
  val originalFallback: Boolean,
  private val cleanupFiles: List<File>
) {
  fun cleanup() {
    // Files are deduplicated by absolute path so each is deleted once, and any deletion error is
    // swallowed.
    cleanupFiles
      .distinctBy { it.absolutePath }
      .forEach { candidate -> runCatching { if (candidate.exists()) candidate.delete() } }
  }
}
