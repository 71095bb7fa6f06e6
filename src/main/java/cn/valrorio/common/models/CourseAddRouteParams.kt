/*
 * Holds one mutable course string, which defaults to empty.
 */
package cn.valrorio.common.models

data class CourseAddRouteParams(var course: String = "")
