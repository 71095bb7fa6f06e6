/*
 * Holds store fields plus a nested ShareCarSourceShopUinfo. Every field has a default, so an
 * instance can be built with no arguments.
 */
package cn.valrorio.shop.services

data class ShareCarSourceShop(
    val storeId: Long = 0L,
    val storeName: String = "",
    val storePortrait: String = "",
    val storeBg: String = "",
    val storeNumber: String = "",
    val dyLive: Boolean = false,
    val ksLive: Boolean = false,
    val uinfo: ShareCarSourceShopUinfo = ShareCarSourceShopUinfo(),
)
