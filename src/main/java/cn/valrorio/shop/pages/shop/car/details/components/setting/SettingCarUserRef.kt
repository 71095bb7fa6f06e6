/*
 * Wraps a single user id, zero when not supplied, for SettingCar's from field.
 */
package cn.valrorio.shop.pages.shop.car.details.components.setting

data class SettingCarUserRef(
    val userId: Long = 0
)
