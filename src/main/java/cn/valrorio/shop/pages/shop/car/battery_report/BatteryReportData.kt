package cn.valrorio.shop.pages.shop.car.battery_report

/**
 * The battery report as the page params carry it: name is "link" (value holds one address) or "img" (value
 * holds the image addresses).
 */
data class BatteryReportData(
    val name: String = "",
    val value: List<String> = emptyList()
)
