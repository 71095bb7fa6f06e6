/*
 * Share scenes keyed by route strings; from resolves any value to a scene, falling back when
 * nothing matches.
 */
package cn.valrorio.discover.pages.discover.books.bills

internal enum class ShareScene(val routeValue: String) {
    CarMaintain("car_maintain"),
    CarMaintainRecord("car_maintain_record"),
    BatteryReport("battery_report");

    companion object {
        fun from(value: Any?, fallback: ShareScene = CarMaintain): ShareScene {
            val normalized = value.asString().trim()
            // Matching is exact and case-sensitive after trimming: " battery_report " yields
            // BatteryReport, while "BATTERY_REPORT" returns fallback.
            return when (normalized) {
                CarMaintainRecord.routeValue -> CarMaintainRecord
                BatteryReport.routeValue -> BatteryReport
                CarMaintain.routeValue -> CarMaintain
                else -> fallback
            }
        }
    }
}
