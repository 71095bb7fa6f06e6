/*
 * Bundles a title, a list of files and an event string for routing.
 */
package cn.valrorio.common.models

data class ContractFileRouteParams(
    var title: String = "",
    var files: List<Any?> = emptyList(),
    var event: String = ""
) {
    /**
     * Keys match the property names, and the files list goes into the map as the same reference.
     */
    fun toRouteMap(): Map<String, Any?> {
        return mapOf(
            "title" to title,
            "files" to files,
            "event" to event
        )
    }
}
