/*
 * Holds a file upload outcome, where success depends only on url being non-blank, not on the error
 * fields.
 */
package cn.valrorio.common.services

/**
 * 通用文件可靠上传结果。
 */
data class ReliableFileUploadResult(
    val traceId: String = "",
    val url: String = "",
    val retrySource: String = "",
    val objectKey: String = "",
    val errorStage: String = "",
    val errorMessage: String = "",
) {
    val success: Boolean get() = url.isNotBlank()
}
