/*
 * One approval flow level, holding its persons; empty by default.
 */
package cn.valrorio.book.pages.book.car.cost

data class CostApprovalFlowLevel(
   val persons: List<CostApprovalFlowPerson> = emptyList()
)
