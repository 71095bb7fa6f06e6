package cn.valrorio.book.pages.book.attendance.askoff.askoff.components.records

// Askoff item Vo
data class AskoffRecordItem(
    val id: Long = 0L,
    val asker: AskoffRecordsUser = AskoffRecordsUser(),
    val days: Double = 0.0,
    val startDate: String = "",
    val endDate: String = "",
    val status: Int = 0,
    val raw: Map<String, Any?> = emptyMap()
)
