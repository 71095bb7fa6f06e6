/*
 * Holds year, month, last month and today as strings, each optional.
 */
package cn.valrorio.book.pages.home.components

data class DailyDateInfo(
    val year: String = "",
    val lastMonth: String = "",
    val month: String = "",
    val today: String = ""
)
