/*
 * One approver in a flow level, identified by a user id string.
 */
package cn.valrorio.book.pages.book.car.cost

data class CostApprovalFlowPerson(
    val userId: String = ""
)
