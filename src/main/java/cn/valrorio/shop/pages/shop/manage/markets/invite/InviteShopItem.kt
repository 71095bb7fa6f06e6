/*
 * Immutable invite-list shop entry; every field has a default, so InviteShopItem() builds an empty
 * entry.
 */
package cn.valrorio.shop.pages.shop.manage.markets.invite

data class InviteShopItem(
    val storeId: Long = 0,
    val storeName: String = "",
    val storePortrait: String = "",
    val storeRole: String = "",
    val market: Boolean = false,
    val stockCount: Int = 0,
    val selected: Boolean = false,
)
