/*
 * Immutable record of one refund approval entry; every property has a default, so it can be built
 * with no arguments.
 */
package cn.valrorio.book.pages.book.car.cost.components

data class RefundApprovalRecord(
    val itemItemId: Long = 0,
    val itemId: Long = 0,
    val status: String = "",
    val remarks: String = "",
    val reply: String = "",
    val handleTime: String = "",
    val approver: RefundApproverInfo = RefundApproverInfo()
)
