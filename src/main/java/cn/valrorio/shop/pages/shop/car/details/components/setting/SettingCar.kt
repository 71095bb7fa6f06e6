/*
 * Combines five numeric ids, two colleague strings and four nested records into one immutable
 * value.
 */
package cn.valrorio.shop.pages.shop.car.details.components.setting

/**
 * Every field has a default, so SettingCar() gives zero ids, empty strings and default nested
 * records, never null.
 */
data class SettingCar(
    val id: Long = 0,
    val sbId: Long = 0,
    val billId: Long = 0,
    val storeId: Long = 0,
    val bookId: Long = 0,
    val colleagueMode: String = "",
    val colleaguePrice: String = "",
    val from: SettingCarUserRef = SettingCarUserRef(),
    val citywideOrder: SettingCitywideOrder = SettingCitywideOrder(),
    val shop: SettingCarShop = SettingCarShop(),
    val oilCost: SettingOilCost = SettingOilCost()
)
