/*
 * Paging state with defaults of nothing loaded, page 1, 20 rows per page, and not the last page.
 */
package cn.valrorio.finance.pages.bookset.stat.subjects.components

internal data class PropertyDetailPageInfo(
    val total: Int = 0,
    val totalPage: Int = 0,
    val pageNum: Int = 1,
    val pageSize: Int = 20,
    val lastPage: Boolean = false,
)
