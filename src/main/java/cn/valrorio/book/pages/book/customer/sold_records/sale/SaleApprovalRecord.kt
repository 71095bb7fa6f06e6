/*
 * Holds an approval entry's status, remarks, reply, handle time and approver; every field has a
 * default.
 */
package cn.valrorio.book.pages.book.customer.sold_records.sale

internal data class SaleApprovalRecord(
    val status: String = "",
    val remarks: String = "",
    val reply: String = "",
    val handleTime: String = "",
    val approver: SaleApprovalPerson = SaleApprovalPerson()
)
