/*
 * Holds a title, an untyped list, string items and an event name; each has a default.
 */
package cn.valrorio.common.models

data class CourseTypeSelectorRouteParams(
        var title: String = "",
        var list: Any? = null,
        var item: List<String> = emptyList(),
        var event: String = "",
)
