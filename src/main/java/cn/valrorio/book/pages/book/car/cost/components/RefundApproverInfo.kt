/*
 * Approver details nested in RefundApprovalRecord; its defaults let that record construct one
 * without arguments.
 */
package cn.valrorio.book.pages.book.car.cost.components

data class RefundApproverInfo(
    val name: String = "",
    val portrait: String = "",
    val userId: String = ""
)
