/*
 * Groups an untyped id, a type, a title, tags and DetailsAnswerItem answers; both lists default to
 * empty.
 */
package cn.valrorio.common.models

data class CoursePayload(
        var id: Any? = null,
        var type: String = "",
        var title: String = "",
        var tags: List<String> = emptyList(),
        var answers: List<DetailsAnswerItem> = emptyList(),
)
