/*
 * Holds the people at one level of a sale approval flow, defaulting to none.
 */
package cn.valrorio.book.pages.book.car.sale

data class SaleApprovalFlowLevel(
    val persons: List<SaleApprovalFlowPerson> = emptyList()
)
