/*
 * Bundles a file with its digest, extension, MIME type and originalSelected flag.
 */
package cn.valrorio.common.services

import java.io.File

internal data class DurableOriginal(
    val file: File,
    val digest: String,
    val extension: String,
    val mimeType: String,
    val originalSelected: Boolean,
)
