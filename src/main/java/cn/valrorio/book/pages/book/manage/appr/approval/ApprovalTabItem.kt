/*
 * Pairs a tab's display label with an integer type code.
 */
package cn.valrorio.book.pages.book.manage.appr.approval

internal data class ApprovalTabItem(
    val label: String,
    val type: Int,
)
