/*
 * Wraps an owner's phone string, which is empty when not supplied.
 */
package cn.valrorio.shop.pages.shop.car.details.components.setting

data class SettingShopOwner(
    val phone: String = ""
)
