/*
 * Cost approval entry: item ids, status, remarks, reply, handle time as text, and approver.
 */
package cn.valrorio.book.pages.book.car.cost

data class CostApprovalRecord(
   val itemItemId: Long = 0L,
    val itemId: Long = 0L,
    val status: String = "",
    val remarks: String = "",
    val reply: String = "",
    val handleTime: String = "",
    val approver: CostApprovalRecordPerson = CostApprovalRecordPerson()
)
