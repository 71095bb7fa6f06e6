/*
 * Holds a user's name and portrait URL alongside the raw source map, and merges them back into one
 * map.
 */
package cn.valrorio.discover.pages.discover.report_records.components.maintain_record

internal data class MaintainRecordUser(
    val name: String = "",
    val portraitUrl: String = "",
    val rawData: Map<String, Any?> = emptyMap()
) {
    /**
     * name and portraitUrl replace any rawData entries with the same keys, because the right-hand
     * map wins.
     */
    fun toRouteMap(): Map<String, Any?> = rawData + mapOf(
        "name" to name,
        "portraitUrl" to portraitUrl
    )
}
