/*
 * Groups a root flag with bill, car and shop settings, all defaulted.
 */
package cn.valrorio.shop.pages.shop.car.details.components.setting

internal data class SettingPageParams(
    val isRoot: Boolean = false,
    val bill: SettingBill = SettingBill(),
    val car: SettingCar = SettingCar(),
    val shop: SettingShop = SettingShop()
)
