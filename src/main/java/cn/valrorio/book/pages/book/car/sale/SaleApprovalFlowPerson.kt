/*
 * Identifies one person in an approval flow level by their user id.
 */
package cn.valrorio.book.pages.book.car.sale

data class SaleApprovalFlowPerson(
    val userId: String = ""
)
