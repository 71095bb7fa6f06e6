/*
 * Mutable holder of a single url string, empty by default.
 */
package cn.valrorio.common.models

data class DetailsCourseVideoRouteParams(
    var url: String = "",
)
