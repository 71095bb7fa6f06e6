/*
 * Route arguments for company selection, each defaulting to zero or empty.
 */
package cn.valrorio.book.pages.book.fapiao.company.select

data class CompanySelectRouteState(
    val bookId: Long = 0,
    val eventName: String = "",
    val callbackId: String = "",
    val cur: Long = 0,
)
