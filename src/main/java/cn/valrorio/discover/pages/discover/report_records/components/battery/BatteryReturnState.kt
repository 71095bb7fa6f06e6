/*
 * Captures the list's loaded items, paging, search, person filter and scroll positions, so the
 * page can be rebuilt from BatteryReturnCache.
 */
package cn.valrorio.discover.pages.discover.report_records.components.battery

data class BatteryReturnState(
    val dataList: List<BatteryReportItem>,
    val isLastPage: Boolean,
    val search: String,
    val person: BatteryPerson,
    val pageIndex: Int,
    val errIndex: Int,
    val listIndex: Int,
    val listOffset: Int,
    val selectedScroll: Int
)
