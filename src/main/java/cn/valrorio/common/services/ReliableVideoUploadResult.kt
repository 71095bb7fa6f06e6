package cn.valrorio.common.services

/**
 * 视频可靠上传结果。
 */
data class ReliableVideoUploadResult(
    val traceId: String = "",
    val url: String = "",
    val retrySource: String = "",
    val objectKey: String = "",
    val errorStage: String = "",
    val errorMessage: String = "",
) {
    /**
     * Success depends only on a non-blank URL.
     */
    val success: Boolean get() = url.isNotBlank()
}
