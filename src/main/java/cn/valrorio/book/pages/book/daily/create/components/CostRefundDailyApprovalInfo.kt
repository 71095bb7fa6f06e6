/*
 * Carries a bill's approval state: its flow, recheck settings and approvers, kept both as a list
 * and as three fixed slots.
 */
package cn.valrorio.book.pages.book.daily.create.components

/**
 * Unlike the other fields, status defaults to non-empty text and recheckStep to 1, so a default
 * instance is not all blank.
 */
data class CostRefundDailyApprovalInfo(
    val status: String = "未申请",
    val flowId: Long = 0L,
    val flowName: String = "",
    val recheck: Boolean = false,
    val recheckStep: Int = 1,
    val persons: List<CostRefundDailyApprovalPerson> = emptyList(),
    val person1: CostRefundDailyApprovalPerson = CostRefundDailyApprovalPerson(),
    val person2: CostRefundDailyApprovalPerson = CostRefundDailyApprovalPerson(),
    val person3: CostRefundDailyApprovalPerson = CostRefundDailyApprovalPerson(),
    val reply: String = "",
    val remarks: String = "",
    val createTime: String = "",
)
