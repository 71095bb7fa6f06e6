/*
 * Defines the two car tabs, each with a display title, a status string and an active highlight
 * color.
 */
package cn.valrorio.shop.pages.shop.share.preview.download

import androidx.compose.ui.graphics.Color

enum class PreviewDownloadCarsTab(val title: String, val status: String, val activeColor: Color) {
    Stock(title = "在售", status = "库存", activeColor = Color(0xFF279F45)),
    Sold(title = "已售", status = "已售", activeColor = Color(0xFFC40000))
}
