/*
 * Plain holder of three display strings: title, value and tip.
 */
package cn.valrorio.book.pages.home.components

internal data class BooksetStatItem(
    val title: String,
    val value: String,
    val tip: String
)
