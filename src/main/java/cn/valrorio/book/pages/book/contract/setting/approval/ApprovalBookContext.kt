/*
 * Immutable book id, role and contract-management flag, defaulting to zero, empty and false.
 */
package cn.valrorio.book.pages.book.contract.setting.approval

internal data class ApprovalBookContext(
    val bookId: Long = 0L,
    val bookRole: String = "",
    val manageContract: Boolean = false
)
