/*
 * Reads the report values according to the report name: "link" takes the first value as the link,
 * "img" takes all values as images, and any other name yields neither.
 */
package cn.valrorio.shop.pages.shop.car.battery_report

internal data class BatteryReportPageParams(
    val billId: Long = 0L,
    val batteryReport: BatteryReportData = BatteryReportData()
) {
    val link: String get() = when (batteryReport.name) {
        "link" -> batteryReport.value.firstOrNull().orEmpty()
        else -> ""
    }

    val imageList: List<String> get() = when (batteryReport.name) {
        "img" -> batteryReport.value
        else -> emptyList()
    }

    /**
     * Ignores the name and checks only whether the first value is non-blank.
     */
    val hasReportContent: Boolean
        get() = batteryReport.value.firstOrNull().orEmpty().isNotBlank()
}
