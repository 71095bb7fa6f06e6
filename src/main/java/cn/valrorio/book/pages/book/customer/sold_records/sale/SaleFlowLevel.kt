/*
 * Groups one flow level's persons as a list, which is empty by default.
 */
package cn.valrorio.book.pages.book.customer.sold_records.sale

internal data class SaleFlowLevel(
    val persons: List<SaleFlowPerson> = emptyList()
)
