/*
 * Two permission flags for a book, both false by default.
 */
package cn.valrorio.book.pages.home.components

data class StockStatPermissionSnapshot(
    val statAuth: Boolean = false,
    val isManager: Boolean = false,
)
