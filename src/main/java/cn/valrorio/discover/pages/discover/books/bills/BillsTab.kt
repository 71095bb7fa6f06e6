/*
 * Pager tabs pairing a title with an active color; declaration order sets each ordinal.
 */
package cn.valrorio.discover.pages.discover.books.bills

import androidx.compose.ui.graphics.Color

internal enum class BillsTab(val title: String, val activeColor: Color) {
    Stock("库存", StockGreen),
    Sold("已售", SoldRed),
}
