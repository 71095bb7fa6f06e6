/*
 * Holds a course value of any type, which stays null until assigned.
 */
package cn.valrorio.common.models

data class CourseDetailsPageParams(var course: Any? = null)
