/*
 * Holds an id and token; the defaults allow an empty no-argument instance.
 */
package cn.valrorio.discover.pages.discover.battery_report.details

data class BatteryReportDetail(
    val id: Long = 0L,
    val token: String = "",
)
