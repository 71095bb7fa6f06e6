package cn.valrorio.book.pages.book.attendance.askoff.records.components.records

/**
 * 请假记录分页结果模型。
 */
internal data class AskoffRecordsPageResult(
    val list: List<AskoffRecordItem> = emptyList(),
)
