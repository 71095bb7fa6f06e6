/*
 * Wraps a page of ask-off record items, with an empty list by default.
 */
package cn.valrorio.book.pages.book.attendance.askoff.askoff.components.records

data class AskoffRecordsPageResult(
    val list: List<AskoffRecordItem> = emptyList()
)
