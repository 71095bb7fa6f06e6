/*
 * Bundles a record list, summary counts and paging, all empty or default when not given.
 */
package cn.valrorio.shop.services

data class PreviewRecordsResult(
    val list: List<PreviewRecord> = emptyList(),
    val data: PreviewSummary = PreviewSummary(),
    val pageInfo: PreviewPageInfo = PreviewPageInfo(),
)
