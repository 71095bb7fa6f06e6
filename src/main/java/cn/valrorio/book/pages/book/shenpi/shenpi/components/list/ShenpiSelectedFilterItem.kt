/*
 * Pairs a filter type with its label as an immutable value.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi.components.list

internal data class ShenpiSelectedFilterItem(
    val type: String,
    val label: String
)
