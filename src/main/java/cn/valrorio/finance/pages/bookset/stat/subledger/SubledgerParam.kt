/*
 * Subledger filter made of a keyword and start and end dates, each empty by default.
 */
package cn.valrorio.finance.pages.bookset.stat.subledger

data class SubledgerParam(
    val keyword: String = "", val sdate: String = "", val edate: String = ""
)
