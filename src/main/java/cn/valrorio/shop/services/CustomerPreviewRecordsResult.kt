/*
 * Holds one page of customer preview records, with empty defaults.
 */
package cn.valrorio.shop.services

data class CustomerPreviewRecordsResult(
    val list: List<CustomerPreviewRecord> = emptyList(),
    val pageInfo: CustomerPreviewPageInfo = CustomerPreviewPageInfo()
)
