/*
 * Holds a title, file list and event used together as route parameters.
 */
package cn.valrorio.common.models

data class OffFileRouteParams(
        var title: String = "",
        var files: List<Any> = listOf(),
        var event: String = ""
) {
    /**
     * 路由参数格式化
     */
    fun toRouteMap(): Map<String, Any> {
        // Keys mirror the property names, and values are read at call time.
        return mapOf(
                "title" to title,
                "files" to files,
                "event" to event
        )
    }
}
