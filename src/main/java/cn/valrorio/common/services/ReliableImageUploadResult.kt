/*
 * Holds an image upload outcome with an originalSelected flag, where success depends only on url
 * being non-blank, not on the error fields.
 */
package cn.valrorio.common.services

/**
 * 图片可靠上传结果。
 */
data class ReliableImageUploadResult(
    val traceId: String = "",
    val url: String = "",
    val retrySource: String = "",
    val objectKey: String = "",
    val originalSelected: Boolean = false,
    val errorStage: String = "",
    val errorMessage: String = "",
) {
    val success: Boolean get() = url.isNotBlank()
}
