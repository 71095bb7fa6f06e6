/*
 * Pairs a menu entry's key and label with separate light and dark icon values.
 */
package cn.valrorio.book.services

data class BookMenuItemData(
    val key: String,
    val label: String,
    val lightIcon: Int,
    val darkIcon: Int,
)
