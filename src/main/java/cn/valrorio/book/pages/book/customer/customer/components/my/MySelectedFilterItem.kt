/*
 * One selected filter: its type and chosen values.
 */
package cn.valrorio.book.pages.book.customer.customer.components.my

data class MySelectedFilterItem(
    val type: String = "",
    val value: List<String> = emptyList(),
)
