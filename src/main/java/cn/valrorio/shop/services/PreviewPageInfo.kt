/*
 * Holds paging state, by default page 1 of 20 and marked as the last page.
 */
package cn.valrorio.shop.services

data class PreviewPageInfo(
    val currentPage: Int = 1,
    val pageSize: Int = 20,
    val isLastPage: Boolean = true,
)
