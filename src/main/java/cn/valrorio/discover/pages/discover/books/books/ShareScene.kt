/*
 * Names the share scenes with their route strings and maps a raw value back to one.
 */
package cn.valrorio.discover.pages.discover.books.books

internal enum class ShareScene(val routeValue: String) {
    CarMaintain("car_maintain"),
    CarMaintainRecord("car_maintain_record"),
    BatteryReport("battery_report");

    companion object {
        /**
         * Trims asString(value) and compares it exactly, case included, with each routeValue: "
         * battery_report " gives BatteryReport, and "Battery_Report" gives fallback.
         */
        fun from(value: Any?, fallback: ShareScene = CarMaintain): ShareScene {
            val normalized = asString(value).trim()
            return when {
                normalized == CarMaintainRecord.routeValue -> CarMaintainRecord
                normalized == BatteryReport.routeValue -> BatteryReport
                normalized == CarMaintain.routeValue -> CarMaintain
                else -> fallback
            }
        }
    }
}
