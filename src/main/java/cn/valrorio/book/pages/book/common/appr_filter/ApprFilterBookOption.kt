/*
 * One selectable book entry in the ApprFilter book list.
 */
package cn.valrorio.book.pages.book.common.appr_filter

internal data class ApprFilterBookOption(
    val bookId: Long = 0,
    val name: String = "",
    val userId: Long = 0,
    val selected: Boolean = false
)
