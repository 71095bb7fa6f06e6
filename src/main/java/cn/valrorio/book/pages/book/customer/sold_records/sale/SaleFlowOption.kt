/*
 * Holds a flow's two ids and name plus three levels, each null unless given.
 */
package cn.valrorio.book.pages.book.customer.sold_records.sale

internal data class SaleFlowOption(
    val id: Long = 0L,
    val flowId: Long = 0L,
    val flowName: String = "",
    val level1: SaleFlowLevel? = null,
    val level2: SaleFlowLevel? = null,
    val level3: SaleFlowLevel? = null
)
