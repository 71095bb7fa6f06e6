/*
 * Carries code, subject, sdate and edate, all empty strings unless given.
 */
package cn.valrorio.finance.pages.bookset.stat.subjects.components

data class PropertyDetailRouteData(
    val code: String = "",
    val subject: String = "",
    val sdate: String = "",
    val edate: String = ""
)
