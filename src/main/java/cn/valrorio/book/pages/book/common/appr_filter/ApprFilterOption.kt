/*
 * A named filter entry with its selected flag, defaulting to unselected.
 */
package cn.valrorio.book.pages.book.common.appr_filter

internal data class ApprFilterOption(
    val name: String = "",
    val selected: Boolean = false,
)
