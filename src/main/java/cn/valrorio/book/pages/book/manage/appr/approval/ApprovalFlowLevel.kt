/*
 * Named level with a check flag and persons; every field defaults to empty or false.
 */
package cn.valrorio.book.pages.book.manage.appr.approval

internal data class ApprovalFlowLevel(
    val name: String = "",
    val check: Boolean = false,
    val persons: List<ApprovalFlowPerson> = emptyList(),
)
