/*
 * Plain data for a bookset button: label, icon resource, navigation path.
 */
package cn.valrorio.book.pages.home.components

internal data class BooksetButtonItem(
    val name: String,
    val iconRes: Int,
    val path: String
)
