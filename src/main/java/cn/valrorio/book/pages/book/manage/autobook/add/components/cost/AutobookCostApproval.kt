/*
 * Mutable approval record for an autobook cost, covering status, flow, recheck settings, charges,
 * a persons list, three separate approvers, and reply, remarks and creation time.
 */
package cn.valrorio.book.pages.book.manage.autobook.add.components.cost

/**
 * copy() is shallow, so a copy shares the person1 to person3 objects, and editing one of them in
 * place changes both records.
 */
data class AutobookCostApproval(
    var status: String = "未申请",
    var flowId: Long = 0,
    var flowName: String = "",
    var recheck: Boolean = false,
    var recheckStep: Int = 0,
    var charges: String = "",
    var persons: List<String> = listOf(),
    var person1: AutobookCostApprovalPerson = AutobookCostApprovalPerson(),
    var person2: AutobookCostApprovalPerson = AutobookCostApprovalPerson(),
    var person3: AutobookCostApprovalPerson = AutobookCostApprovalPerson(),
    var reply: String = "",
    var remarks: String = "",
    var createTime: String = "",
)
