/*
 * Bundles a page's status, selected tab, permission state and first-load flag.
 */
package cn.valrorio.book.pages.book.statistics.statistics_analysis

internal data class StatisticsAnalysisPageCache(
    val status: String,
    val activeTabIndex: Int,
    val permission: StatisticsPermissionState,
    val initialLoadCompleted: Boolean
)
