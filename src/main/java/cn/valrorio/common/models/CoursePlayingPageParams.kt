/*
 * Holds a single id of any type, which is null unless set.
 */
package cn.valrorio.common.models

data class CoursePlayingPageParams(var id: Any? = null)
