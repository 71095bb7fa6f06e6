/*
 * Pairs a book id, which defaults to zero, with a validity flag that defaults to true.
 */
package cn.valrorio.book.pages.book.manage.export.approval

data class ApprovalExportRouteState(
    val bookId: Long = 0,
    val valid: Boolean = true
)
