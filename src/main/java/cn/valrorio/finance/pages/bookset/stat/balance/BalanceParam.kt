/*
 * Immutable value holding sdate, edate, a SubjectOption and keyword, each defaulting to empty.
 */
package cn.valrorio.finance.pages.bookset.stat.balance

data class BalanceParam(
    val sdate: String = "",
    val edate: String = "",
    val subject: SubjectOption = SubjectOption(),
    val keyword: String = ""
)
