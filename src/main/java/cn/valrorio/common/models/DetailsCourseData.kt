/*
 * Groups an id, type, title, tags and nested answer items; every field defaults to empty or zero.
 */
package cn.valrorio.common.models

data class DetailsCourseData(
    var id: Long = 0,
    var type: String = "",
    var title: String = "",
    var tags: List<String> = emptyList(),
    var answers: List<DetailsAnswerItem> = emptyList(),
)
