/*
 * Paging state: a flag for the last page and an integer total.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi.components.list

internal data class ShenpiListCondition(
    val isLastPage: Boolean = false,
    val total: Int = 0,
)
