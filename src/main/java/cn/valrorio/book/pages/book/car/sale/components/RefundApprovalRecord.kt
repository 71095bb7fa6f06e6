/*
 * Holds one refund approval step: its status, remarks, reply and time, plus the approver, which
 * defaults to an empty RefundApproverInfo.
 */
package cn.valrorio.book.pages.book.car.sale.components

data class RefundApprovalRecord(
    val itemItemId: Long = 0,
    val itemId: Long = 0,
    val status: String = "",           // 审批状态
    val remarks: String = "",          // 审批意见
    val reply: String = "",            // 回复
    val handleTime: String = "",       // 审批时间
    val approver: RefundApproverInfo = RefundApproverInfo() // 审批人信息
)
