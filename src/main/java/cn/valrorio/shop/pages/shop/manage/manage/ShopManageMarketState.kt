/*
 * Immutable holder for the market list and the account's own shops, both defaulting to empty
 * lists.
 */
package cn.valrorio.shop.pages.shop.manage.manage

import cn.valrorio.common.models.Shop

data class ShopManageMarketState(
    // 市场列表。
    val markets: List<Shop> = emptyList(),
    // 当前账号的店铺列表。
    val myShops: List<Shop> = emptyList(),
)
