/*
 * Holds a person's userId, name and portrait, defaulting to zero and empty strings.
 */
package cn.valrorio.book.pages.book.manage.appr.approval

internal data class ApprovalFlowPerson(
    val userId: Long = 0,
    val name: String = "",
    val portrait: String = "",
)
