/*
 * Holds an id, a name and three date ranges (stock, sold, daily), all empty by default.
 */
package cn.valrorio.book.pages.book.manage.close_acct.create

data class CloseAcctInfoState(
    val id: String = "",
    val name: String = "",
    val stock: CloseDateRange = CloseDateRange(),
    val sold: CloseDateRange = CloseDateRange(),
    val daily: CloseDateRange = CloseDateRange(),
)
