/*
 * Holds one shop-share poster entry: its icon, link, type, info and style.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.poster

/**
 * Every field has a default, so a no-argument call builds a blank item.
 */
data class ShareShopPosterItem(
    val icon: String = "",
    val url: String = "",
    val posterType: String = "",
    val info: PosterItemPosterInfo = PosterItemPosterInfo(),
    val style: PosterItemPosterStyle = PosterItemPosterStyle()
)
