/*
 * Immutable approval details for a sale; every field has a default, so a no-argument instance is
 * the starting state, with flowId 0 and recheckStep 1.
 */
package cn.valrorio.book.pages.book.customer.sold_records.sale

internal data class SaleApprovalInfo(
    val status: String = "未申请",
    val flowId: Long = 0L,
    val flowName: String = "",
    val recheck: Boolean = false,
    val recheckStep: Int = 1,
    val persons: List<SaleApprovalPerson> = emptyList(),
    val person1: SaleApprovalPerson = SaleApprovalPerson(),
    val person2: SaleApprovalPerson = SaleApprovalPerson(),
    val person3: SaleApprovalPerson = SaleApprovalPerson(),
    val reply: String = "",
    val remarks: String = "",
    val createTime: String = ""
)
