/*
 * Carries a store's address, province, city and nested location data, all defaulting empty.
 */
package cn.valrorio.shop.pages.shop.car.details.components.setting

data class SettingStoreLocation(
    val address: String = "",
    val province: String = "",
    val city: String = "",
    val location: SettingLocationData = SettingLocationData()
)
