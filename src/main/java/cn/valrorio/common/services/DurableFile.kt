/*
 * Immutable record pairing a file with its digest, extension and MIME type.
 */
package cn.valrorio.common.services

import java.io.File

internal data class DurableFile(
    val file: File,
    val digest: String,
    val extension: String,
    val mimeType: String
)
