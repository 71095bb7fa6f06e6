/*
 * Pairs a list of CourseItem with a PageInfo; defaults are an empty list and PageInfo().
 */
package cn.valrorio.common.models

data class CourseResponse(
        var list: List<CourseItem> = emptyList(),
        var pageInfo: PageInfo = PageInfo(),
)
