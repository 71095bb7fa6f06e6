package cn.valrorio.book.pages.book.car.battery_report

// The route state of another version of the page (event / selected share item); the page reads the one of
// BatteryReportRouteState.kt. Moved here unchanged from BatteryReport.kt, left out of the build.
private data class BatteryReportRouteState(
    val type: String = BatteryReportType,
    val billId: Long = 0L,
    val bookId: Long = 0L,
    val isXny: Boolean = false,
    val batteryReport: BatteryReportData = BatteryReportData(),
    val canModifyInfo: Boolean = true,
    val modifyMaintenance: Boolean = true,
    val event: String = "",
    val selectedShareItem: String = "",
    val hasSelectedShareItem: Boolean = false,
    val closed: Boolean = false
)
