/*
 * Ties each share scene to its route string and parses such a string back into a scene.
 */
package cn.valrorio.discover.pages.discover.books.contacts

internal enum class ShareScene(val routeValue: String) {
    CarMaintain("car_maintain"),
    CarMaintainRecord("car_maintain_record"),
    BatteryReport("battery_report");

    companion object {
        /**
         * Converts value with asText, trims it and matches route strings exactly; e.g. "
         * battery_report " gives BatteryReport, while unmatched text gives fallback.
         */
        fun from(value: Any?, fallback: ShareScene = CarMaintain): ShareScene {
            val text = asText(value).trim()
            return when (text) {
                CarMaintainRecord.routeValue -> CarMaintainRecord
                BatteryReport.routeValue -> BatteryReport
                CarMaintain.routeValue -> CarMaintain
                else -> fallback
            }
        }
    }
}
