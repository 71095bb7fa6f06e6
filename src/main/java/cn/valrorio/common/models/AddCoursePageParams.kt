/*
 * Wraps one untyped course value that stays null unless supplied.
 */
package cn.valrorio.common.models

data class AddCoursePageParams(
    var course: Any? = null
)
