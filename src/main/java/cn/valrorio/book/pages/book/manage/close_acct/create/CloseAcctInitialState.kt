/*
 * Bundles a book id (default 0), the info state and a validity flag that starts true.
 */
package cn.valrorio.book.pages.book.manage.close_acct.create

internal data class CloseAcctInitialState(
    val bookId: Long = 0L,
    val info: CloseAcctInfoState = CloseAcctInfoState(),
    val valid: Boolean = true,
)
