package cn.valrorio.discover.pages.discover.report_records.components.maintain_record

private data class MaintainRecordResult(
    val list: List<MaintainRecordItem> = emptyList(),
    val isLastPage: Boolean = true,
)
