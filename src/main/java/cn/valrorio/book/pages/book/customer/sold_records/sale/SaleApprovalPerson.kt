/*
 * Approver entry; userId is a String here, unlike SoldPerson's Long.
 */
package cn.valrorio.book.pages.book.customer.sold_records.sale

internal data class SaleApprovalPerson(
    val name: String = "",
    val userId: String = "",
    val portrait: String = ""
)
