/*
 * Bundles an approval node, its record and a group ID into one state that starts out valid.
 */
package cn.valrorio.book.pages.book.attendance.approval

data class ApprovalRouteState(
    val approval: ApprovalNode = ApprovalNode(),
    val record: ApprovalRecord = ApprovalRecord(),
    val groupId: Long = 0,
    val valid: Boolean = true
)
