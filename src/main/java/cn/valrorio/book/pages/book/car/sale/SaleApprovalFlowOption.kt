/*
 * Describes one approval flow option with its ids and up to three levels, each of which may be
 * null.
 */
package cn.valrorio.book.pages.book.car.sale

data class SaleApprovalFlowOption(
    val id: Long = 0,
    val flowId: Long = 0,
    val level1: SaleApprovalFlowLevel? = null,
    val level2: SaleApprovalFlowLevel? = null,
    val level3: SaleApprovalFlowLevel? = null
)
