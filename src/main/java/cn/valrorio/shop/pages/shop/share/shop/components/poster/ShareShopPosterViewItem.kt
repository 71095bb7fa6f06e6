/*
 * Pairs one ShopPosterItem with an integer index, defaulting to a fresh ShopPosterItem and zero.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.poster

import cn.valrorio.common.models.ShopPosterItem

data class ShareShopPosterViewItem(
    val source: ShopPosterItem = ShopPosterItem(),
    val index: Int = 0
)
