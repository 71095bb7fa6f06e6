/*
 * Paging state that defaults to page 1 with a page size of 20 and is marked as the last page.
 */
package cn.valrorio.shop.services

data class CustomerPreviewPageInfo(
    val currentPage: Int = 1,
    val pageSize: Int = 20,
    val isLastPage: Boolean = true
)
