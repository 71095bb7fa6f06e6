/*
 * Groups three string query fields, sdate, edate and keyword, each defaulting to empty.
 */
package cn.valrorio.finance.pages.bookset.stat.subjects.components

data class StatSubjectsPropertyListParam(
    val sdate: String = "",
    val edate: String = "",
    val keyword: String = ""
)
