/*
 * Holds one approval record of a bill; every field defaults to zero, empty or a blank approver.
 */
package cn.valrorio.book.pages.book.daily.create.components

data class CostRefundApprovalRecordItem(
    val billId: Long = 0L,
    val status: String = "",
    val remarks: String = "",
    val reply: String = "",
    val handleTime: String = "",
    val approver: CostRefundDailyPersonRef = CostRefundDailyPersonRef(),
)
