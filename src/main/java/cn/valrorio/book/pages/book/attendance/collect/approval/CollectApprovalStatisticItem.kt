/*
 * Row data for one approval; every field has a default, so it can be built without arguments.
 */
package cn.valrorio.book.pages.book.attendance.collect.approval

internal data class CollectApprovalStatisticItem(
    val approvalId: Long = 0L,
    val portrait: String = "", val name: String = "",
    val type: String = "", val subject: String = "",
    val date: String = "",
)
