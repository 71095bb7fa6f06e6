package cn.valrorio.shop.pages.shop.car.details.components.setting

/**
 * Longitude and latitude held as strings, both defaulting to empty.
 */
data class SettingLocationPoint(
    val lng: String = "",
    val lat: String = "",
)
