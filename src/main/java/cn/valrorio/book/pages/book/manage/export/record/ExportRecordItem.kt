package cn.valrorio.book.pages.book.manage.export.record

/**
 * 导出记录端侧收敛模型。
 */
internal data class ExportRecordItem(
    val id: Long = 0,
    val type: Int = 0,
    val status: Int = 0,
    val eType: String = "",
    val dateType: String = "",
    val startDate: String = "",
    val endDate: String = "",
    val createTime: String = "",
    val personName: String = "",
)
