/*
 * Bundles title, files and event, and toRouteMap returns them in a map keyed by those same names.
 */
package cn.valrorio.common.models

data class ResumeFileRouteParams(
    var title: String = "",
    var files: List<Any> = emptyList(),
    var event: String = ""
) {
    fun toRouteMap(): Map<String, Any> {
        return mapOf("title" to title, "files" to files, "event" to event)
    }
}
