/*
 * Describes a store's settings and owner, and every field defaults to zero, false or empty.
 */
package cn.valrorio.shop.pages.shop.car.details.components.setting

data class SettingShop(
    val storeId: Long = 0L,
    val market: Boolean = false,
    val storeRole: String = "",
    val carRefresh: String = "",
    val carDelete: String = "",
    val owner: SettingShopOwner = SettingShopOwner()
)
