/*
 * Carries title, files and event for a multi-image route and exposes them as a map.
 */
package cn.valrorio.common.models

/**
 * 浏览多图路由参数
 */
data class ImgsRouteParams(
    var title: String = "",
    var files: List<Any> = listOf(),
    var event: String = ""
) {
    /**
     * Keys equal the property names, and values pass through unchanged, including empty defaults.
     */
    fun toRouteMap(): Map<String, Any?> = mapOf(
        "title" to title,
        "files" to files,
        "event" to event
    )
}
