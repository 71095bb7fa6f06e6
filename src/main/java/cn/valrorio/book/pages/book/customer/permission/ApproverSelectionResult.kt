/*
 * Holds a selected approver's user id and name, both with defaults.
 */
package cn.valrorio.book.pages.book.customer.permission

data class ApproverSelectionResult(
    val userId: Long = 0L,
    val name: String = ""
)
