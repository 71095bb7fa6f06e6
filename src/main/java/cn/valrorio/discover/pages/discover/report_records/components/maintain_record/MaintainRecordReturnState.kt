/*
 * Bundles the loaded items, a last-page flag, the search text, a person, a page index and three
 * integer positions into one immutable value.
 */
package cn.valrorio.discover.pages.discover.report_records.components.maintain_record

internal data class MaintainRecordReturnState(
    val dataList: List<MaintainRecordItem>,
    val isLastPage: Boolean,
    val search: String,
    val person: MaintainRecordPerson,
    val pageIndex: Int,
    val listIndex: Int,
    val listOffset: Int,
    val selectedScroll: Int
)
