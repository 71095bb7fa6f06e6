/*
 * One shop row's data; taps on the row flip selected.
 */
package cn.valrorio.book.pages.book.common.markets

internal data class MarketShopItem(
    val storeId: Long = 0,
    val storeName: String = "",
    val storePortrait: String = "",
    val ownerNickname: String = "",
    val selected: Boolean = false,
)
