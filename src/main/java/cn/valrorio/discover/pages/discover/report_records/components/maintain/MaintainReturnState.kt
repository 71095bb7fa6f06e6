/*
 * Snapshot of loaded records, search text, selected person, paging and scroll positions, which
 * MaintainReturnCache stores per book id.
 */
package cn.valrorio.discover.pages.discover.report_records.components.maintain

data class MaintainReturnState(
    val dataList: List<MaintainRecordItem>,
    val isLastPage: Boolean,
    val search: String,
    val person: MaintainPerson,
    val pageIndex: Int,
    val errIndex: Int,
    val listIndex: Int,
    val listOffset: Int,
    val selectedScroll: Int
)
