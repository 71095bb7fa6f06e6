/*
 * Holds one store portrait string, empty by default, for SettingCar's shop field.
 */
package cn.valrorio.shop.pages.shop.car.details.components.setting

data class SettingCarShop(
    val storePortrait: String = ""
)
