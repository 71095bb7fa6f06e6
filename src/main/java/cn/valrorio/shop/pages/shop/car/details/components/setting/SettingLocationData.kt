package cn.valrorio.shop.pages.shop.car.details.components.setting

/**
 * A named place: a coordinate point plus a title, both empty by default.
 */
data class SettingLocationData(
    val location: SettingLocationPoint = SettingLocationPoint(),
    val title: String = "",
)
