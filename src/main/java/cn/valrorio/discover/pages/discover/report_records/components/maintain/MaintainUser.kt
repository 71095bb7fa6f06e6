/*
 * Holds a user's name and portrait URL, flattened into a route map where both replace same-named
 * rawData keys.
 */
package cn.valrorio.discover.pages.discover.report_records.components.maintain

data class MaintainUser(
    val name: String = "",
    val portraitUrl: String = "",
    val rawData: Map<String, Any?> = emptyMap()
) {
    fun toRouteMap(): Map<String, Any?> = rawData + linkedMapOf(
        "name" to name,
        "portraitUrl" to portraitUrl
    )
}
