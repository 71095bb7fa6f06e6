/*
 * Carries one page of items plus paging totals, a last-page flag and an untyped payload.
 */
package cn.valrorio.common.components

data class SmoothPagedListPage<T>(
    val items: List<T>,
    val total: Int = 0,
    val totalPage: Int = 0,
    val pageSize: Int = 10,
    val lastPage: Boolean = false,
    val payload: Any? = null,
)
