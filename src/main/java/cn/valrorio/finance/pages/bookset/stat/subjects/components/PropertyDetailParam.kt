/*
 * Groups code, keyword, desc (true by default) and sdate/edate, both defaulting to whatever
 * currentYearMonth() returns.
 */
package cn.valrorio.finance.pages.bookset.stat.subjects.components

data class PropertyDetailParam(
    val code: String = "",
    val sdate: String = currentYearMonth(),
    val edate: String = currentYearMonth(),
    val keyword: String = "",
    val desc: Boolean = true
)
