/*
 * Mutable record of one sale approval: status, selected flow, recheck and charge flags, three
 * approver slots and the reply text.
 */
package cn.valrorio.book.pages.book.manage.autobook.add.components.sale

/**
 * Every field has a default, so a no-argument call gives flow id 0, false flags, empty strings and
 * no persons.
 */
data class AutobookSaleApproval(
    var status: String = "未申请",
    var flowId: Long = 0,
    var flowName: String = "",
    var recheck: Boolean = false,
    var recheckStep: Int = 0,
    var charges: Boolean = false,
    var persons: List<String> = emptyList(),
    var person1: AutobookSaleApprovalPerson = AutobookSaleApprovalPerson(),
    var person2: AutobookSaleApprovalPerson = AutobookSaleApprovalPerson(),
    var person3: AutobookSaleApprovalPerson = AutobookSaleApprovalPerson(),
    var reply: String = "",
    var remarks: String = "",
    var createTime: String = ""
)
