/*
 * Holds a last-page flag and a total count, defaulting to false and 0.
 */
package cn.valrorio.book.pages.book.customer.customer.components.my

data class MyCondition(
    val isLastPage: Boolean = false,
    val totalNums: Int = 0
)
