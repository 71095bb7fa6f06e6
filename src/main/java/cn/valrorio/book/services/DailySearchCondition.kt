/*
 * Paging flags for daily bill searches, both false by default.
 */
package cn.valrorio.book.services

data class DailySearchCondition(
    val nomoreInDate: Boolean = false,
    val isLastPage: Boolean = false,
)
