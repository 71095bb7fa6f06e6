/*
 * Holds a last-page flag and a total count, defaulting to false and zero.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi.components.churu_list

internal data class ChuruListCondition(
    val isLastPage: Boolean = false,
    val total: Int = 0,
)
