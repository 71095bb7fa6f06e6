/*
 * Carries a single url string, empty by default when none is given.
 */
package cn.valrorio.common.models

data class AddCourseVideoRouteParams(
    var url: String = ""
)
