/*
 * Holds one cost approval's status, flow, recheck state, persons, reply, remarks and creation
 * time.
 */
package cn.valrorio.book.pages.book.customer.sold_records.cost

/**
 * Every field has a default, so CostApprovalInfo() builds an empty record with flowId 0 and
 * recheckStep 1.
 */
data class CostApprovalInfo(
    val status: String = "未申请",
    val flowId: Long = 0,
    val flowName: String = "",
    val recheck: Boolean = false,
    val recheckStep: Int = 1,
    val persons: List<CostApprovalPerson> = emptyList(),
    val person1: CostApprovalPerson = CostApprovalPerson(),
    val person2: CostApprovalPerson = CostApprovalPerson(),
    val person3: CostApprovalPerson = CostApprovalPerson(),
    val reply: String = "",
    val remarks: String = "",
    val createTime: String = ""
)
