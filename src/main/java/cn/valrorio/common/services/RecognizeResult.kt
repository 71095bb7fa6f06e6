package cn.valrorio.common.services

/**
 * 识别结果；未选图时 data 为 null、uri 为空。
 */
data class RecognizeResult(
    val data: Map<String, Any?>?,
    val uri: String
)
