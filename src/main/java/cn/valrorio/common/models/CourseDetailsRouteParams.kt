/*
 * Holds one course string, with an empty string as the default.
 */
package cn.valrorio.common.models

data class CourseDetailsRouteParams(var course: String = "")
