/*
 * Pairs a tag's type with its display text; neither field has a default.
 */
package cn.valrorio.book.pages.book.tips.components

data class TipsSelectedTagItem(
    val type: String,
    val text: String
)
