/*
 * Immutable store record; every field has a default, so an empty instance is valid.
 */
package cn.valrorio.shop.pages.shop.manage.channel

internal data class ChannelShopItem(
    val storeId: Long = 0L,
    val name: String = "",
    val portrait: String = "",
    val info: String = "",
    val role: String = "",
    val sync: Boolean = false,
    val show: Boolean = true,
)
