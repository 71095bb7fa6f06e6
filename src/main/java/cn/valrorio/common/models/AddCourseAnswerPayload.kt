/*
 * Mutable answer payload with the same fields as AddAnswerItem, both empty by default.
 */
package cn.valrorio.common.models

data class AddCourseAnswerPayload(
    var content: String = "",
    var imgList: List<String> = emptyList()
)
