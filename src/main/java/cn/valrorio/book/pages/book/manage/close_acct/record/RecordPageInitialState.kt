/*
 * Starting book id and validity flag, defaulting to 0 and true.
 */
package cn.valrorio.book.pages.book.manage.close_acct.record

data class RecordPageInitialState(
    val bookId: Long = 0L,
    val valid: Boolean = true,
)
