package cn.valrorio.common.services

/**
 * Holds the uploaded file's resulting URL together with its storage key.
 */
data class UploadResult(
    val url: String,
    val key: String
)
