/*
 * Holds a book's id, role and three boolean flags, all false by default.
 */
package cn.valrorio.book.pages.book.statistics.statistics

internal data class StatisticsBookPermissionState(
    val bookId: Long = 0L,
    val bookRole: String = "",
    val getStatistics: Boolean = false,
    val dailyModify: Boolean = false,
    val dailyOwnerGet: Boolean = false,
)
