/*
 * Holds the permission fields for one book; by default every boolean permission is false.
 */
package cn.valrorio.book.pages.book.statistics.statistics_analysis

internal data class StatisticsPermissionState(
    val bookId: Long = 0,
    val bookRole: String = "",
    val managerRole: Boolean = false,
    val getStatistics: Boolean = false,
    val bookDetails: Boolean = false,
    val dailyModify: Boolean = false,
    val dailyOwnerGet: Boolean = false
)
