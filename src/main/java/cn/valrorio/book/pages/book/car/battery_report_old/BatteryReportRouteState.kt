/*
 * Holds the values a battery report page starts from; every field has a default, so an empty
 * constructor call gives zero ids, empty strings and a default BatteryReportData.
 */
package cn.valrorio.book.pages.book.car.battery_report_old

data class BatteryReportRouteState(
    val type: String = "查看",
    val billId: Long = 0L,
    val bookId: Long = 0L,
    val carSystem: String = "",
    val isXny: Boolean = false,
    val batteryReport: BatteryReportData = BatteryReportData(),
    val canModifyInfo: Boolean = true,
    val modifyMaintenance: Boolean = true,
    val callbackId: String = "",
    val targetName: String = "",
    val hasTarget: Boolean = false,
    val closed: Boolean = false,
)
