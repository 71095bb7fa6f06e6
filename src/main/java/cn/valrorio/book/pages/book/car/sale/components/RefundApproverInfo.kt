/*
 * Approver identity: name, portrait and user id, each empty by default.
 */
package cn.valrorio.book.pages.book.car.sale.components

data class RefundApproverInfo(
    val name: String = "",       // 审批人姓名
    val portrait: String = "",   // 审批人头像
    val userId: String = ""
)
