package cn.valrorio.book.pages.book.car.battery_report_old

/**
 * A battery report of a bill: name is "link" (value holds one address) or "img" (value holds the image
 * addresses).
 */
data class BatteryReportData(
    val name: String = "",
    val value: List<String> = emptyList()
)
