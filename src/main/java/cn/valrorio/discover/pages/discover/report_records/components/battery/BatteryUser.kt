/*
 * Holds a report's user name and portrait, plus the raw source map.
 */
package cn.valrorio.discover.pages.discover.report_records.components.battery

data class BatteryUser(
    val name: String = "",
    val portrait: String = "",
    val rawData: Map<String, Any?> = emptyMap()
)
