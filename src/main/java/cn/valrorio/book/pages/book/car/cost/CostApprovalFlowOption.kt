/*
 * Approval flow option: id, flow id and three levels, each null by default.
 */
package cn.valrorio.book.pages.book.car.cost

data class CostApprovalFlowOption(
    val id: Long = 0L,
    val flowId: Long = 0L,
    val level1: CostApprovalFlowLevel? = null,
    val level2: CostApprovalFlowLevel? = null,
    val level3: CostApprovalFlowLevel? = null
)
