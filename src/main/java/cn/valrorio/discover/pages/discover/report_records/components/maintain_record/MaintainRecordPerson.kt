/*
 * Holds a selected person's id and name plus extra fields used as route arguments.
 */
package cn.valrorio.discover.pages.discover.report_records.components.maintain_record

internal data class MaintainRecordPerson(
    val userId: Long = 0,
    val name: String = "",
    val rawData: Map<String, Any?> = emptyMap(),
) {
    /**
     * Map plus lets the right side win, so userId and name replace any same keys in rawData.
     */
    fun toRouteMap(): Map<String, Any?> {
        return rawData + linkedMapOf(
            "userId" to userId, "name" to name
        )
    }
}
