/*
 * Describes the approver on an approval record by name, portrait and user id.
 */
package cn.valrorio.book.pages.book.car.sale

data class SaleApprovalRecordPerson(
    val name: String = "",
    val portrait: String = "",
    val userId: String = ""
)
