/*
 * Immutable battery config holding buy label, date and tip strings.
 */
package cn.valrorio.discover.pages.discover.battery_report.battery_report

internal data class BatterySystemConfig(
    val batteryBuy: String = "开通",
    val batteryDate: String = "",
    val batteryTip: String = "",
)
