/*
 * Holds one page of report items with a flag for whether more pages follow. By default it is empty
 * and marked as the last page.
 */
package cn.valrorio.discover.pages.discover.report_records.components.battery

data class BatteryReportsResult(
    val list: List<BatteryReportItem> = emptyList(),
    val isLastPage: Boolean = true
)
