/*
 * Immutable value with currentPage defaulting to 1, isLastPage to false and total to 0; copy()
 * produces updated instances.
 */
package cn.valrorio.book.pages.book.shenpi.select

data class SelectCondition(
    val currentPage: Int = 1,
    val isLastPage: Boolean = false,
    val total: Int = 0
)
