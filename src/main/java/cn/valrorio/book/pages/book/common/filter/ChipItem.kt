/*
 * Immutable chip entry holding a display name and whether it is selected.
 */
package cn.valrorio.book.pages.book.common.filter

internal data class ChipItem(
    val name: String = "",
    val selected: Boolean = false,
)
