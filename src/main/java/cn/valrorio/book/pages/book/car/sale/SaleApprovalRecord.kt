/*
 * Records one approval step on a sale item: its status, remarks, reply, handling time and
 * approver, which defaults to an empty person rather than null.
 */
package cn.valrorio.book.pages.book.car.sale

data class SaleApprovalRecord(
    val itemItemId: Long = 0,
    val itemId: Long = 0,
    val status: String = "",
    val remarks: String = "",
    val reply: String = "",
    val handleTime: String = "",
    val approver: SaleApprovalRecordPerson = SaleApprovalRecordPerson()
)
