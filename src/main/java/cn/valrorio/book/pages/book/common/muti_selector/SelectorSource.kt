/*
 * Holds a label and an always flag, which default to empty and false.
 */
package cn.valrorio.book.pages.book.common.muti_selector

internal data class SelectorSource(
    val label: String = "",
    val always: Boolean = false,
)
