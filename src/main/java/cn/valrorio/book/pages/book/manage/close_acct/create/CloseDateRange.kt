/*
 * Holds a start and an end date as strings, both empty by default.
 */
package cn.valrorio.book.pages.book.manage.close_acct.create

data class CloseDateRange(
    val sdate: String = "",
    val edate: String = "",
)
