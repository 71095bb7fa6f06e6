/*
 * Named group of poster view items; ShareShopPosterState keeps a list of these in categories.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.poster

data class ShareShopPosterViewCategory(
    val id: Int = 0,
    val name: String = "",
    val list: List<ShareShopPosterViewItem> = listOf()
)
