/*
 * Describes one tips tab: its index, label, title and type string.
 */
package cn.valrorio.book.pages.book.tips

data class TipsTabItem(
    val index: Int,
    val label: String,
    val title: String,
    val type: String,
)
