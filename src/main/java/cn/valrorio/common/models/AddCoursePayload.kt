/*
 * Mirrors AddCourseData's fields, but id is untyped and nullable and answers defaults to empty.
 */
package cn.valrorio.common.models

data class AddCoursePayload(
    var id: Any? = null,
    var types: List<String> = emptyList(),
    var title: String = "",
    var tags: List<String> = emptyList(),
    var answers: List<AddCourseAnswerPayload> = emptyList()
)
