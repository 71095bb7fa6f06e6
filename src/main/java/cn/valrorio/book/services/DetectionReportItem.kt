package cn.valrorio.book.services

/**
 * 检测报告项
 */
data class DetectionReportItem(
    val status: String = "",
    val items: List<Map<String, Any>> = emptyList()
)
