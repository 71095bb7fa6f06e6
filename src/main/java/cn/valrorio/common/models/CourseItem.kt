/*
 * Pairs a numeric id with a title, defaulting to zero and empty.
 */
package cn.valrorio.common.models

data class CourseItem(
        var id: Long = 0,
        var title: String = "",
)
