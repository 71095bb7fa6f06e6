/*
 * Mutable course record whose defaults let it be built empty; answers starts with one
 * AddAnswerItem, not an empty list.
 */
package cn.valrorio.common.models

data class AddCourseData(
    var id: Long = 0,
    var types: List<String> = emptyList(),
    var title: String = "",
    var tags: List<String> = emptyList(),
    var answers: List<AddAnswerItem> = listOf(AddAnswerItem())
)
