/*
 * Holds one member's permission record for the statistics pages.
 */
package cn.valrorio.book.pages.book.statistics.permission

/**
 * 权限成员数据类。
 */
internal data class StatisticsPermissionContact(
    val userId: Long = 0,
    val name: String = "",
    val portrait: String = "",
    val phone: String = "",
    val role: String = "",
    val managerRole: Boolean = false,
    val isStatistics: Boolean = false,
    val isBookDetails: Boolean = false
) {
    /**
     * An administrator role counts as checked even when isStatistics is false; bookDetailsChecked
     * below follows the same rule.
     */
    val statisticsChecked: Boolean
        get() = isStatistics || role == "管理员"

    val bookDetailsChecked: Boolean
        get() = isBookDetails || role == "管理员"
}
