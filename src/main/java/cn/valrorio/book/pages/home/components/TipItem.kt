/*
 * Bundles one tip's index, number text, body text and an integer icon value.
 */
package cn.valrorio.book.pages.home.components

data class TipItem(
    val index: Int,
    val num: String,
    val text: String,
    val icon: Int
)
