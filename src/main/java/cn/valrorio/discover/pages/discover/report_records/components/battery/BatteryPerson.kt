/*
 * Holds a selected person and builds the map passed as route parameters.
 */
package cn.valrorio.discover.pages.discover.report_records.components.battery

data class BatteryPerson(
    val userId: Long = 0L,
    val name: String = "",
    val rawData: Map<String, Any?> = emptyMap()
) {

    fun toRouteMap(): Map<String, Any?> {
        // rawData is copied first, so userId and name replace any keys of the same name.
        return rawData.toMutableMap().apply {
            put("userId", userId)
            put("name", name)
        }
    }
}
