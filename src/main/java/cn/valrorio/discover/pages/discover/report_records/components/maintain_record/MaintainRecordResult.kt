/*
 * Carries one fetched page of records and whether no further pages remain.
 */
package cn.valrorio.discover.pages.discover.report_records.components.maintain_record

internal data class MaintainRecordResult(
    val list: List<MaintainRecordItem> = emptyList(),
    val isLastPage: Boolean = true,
)
