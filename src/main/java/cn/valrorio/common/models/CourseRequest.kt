/*
 * Carries a user id, search text, page number and page size, defaulting to zero or empty.
 */
package cn.valrorio.common.models

data class CourseRequest(
        var userId: Long = 0,
        var search: String = "",
        var currentPage: Int = 0,
        var pageSize: Int = 0,
)
