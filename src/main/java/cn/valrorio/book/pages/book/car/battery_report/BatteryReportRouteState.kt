/*
 * Holds the arguments a battery report page opens with; every field has a default, so the state
 * can be built with no arguments.
 */
package cn.valrorio.book.pages.book.car.battery_report

internal data class BatteryReportRouteState(
    val type: String = "查看",
    val billId: Long = 0L,
    val bookId: Long = 0L,
    val isXny: Boolean = false,
    val batteryReport: BatteryReportData = BatteryReportData(),
    val canModifyInfo: Boolean = true,
    val modifyMaintenance: Boolean = true,
    val callbackId: String = "",
    val targetName: String = "",
    val hasTarget: Boolean = false,
    val closed: Boolean = false
)
