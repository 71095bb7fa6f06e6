/*
 * Holds one selection as a type string paired with an untyped value that may be null.
 */
package cn.valrorio.book.pages.book.common.sold

internal data class SoldSelectedItem(
    val type: String,
    val value: Any?
)
