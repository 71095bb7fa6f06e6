/*
 * One loaded page of records; defaults to empty and last page.
 */
package cn.valrorio.discover.pages.discover.report_records.components.maintain

data class MaintainRecordsResult(
    val list: List<MaintainRecordItem> = emptyList(),
    val isLastPage: Boolean = true
)
