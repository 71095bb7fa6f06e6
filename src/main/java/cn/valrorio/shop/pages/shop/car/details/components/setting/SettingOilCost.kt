package cn.valrorio.shop.pages.shop.car.details.components.setting

/**
 * Wraps one location, and a no-argument instance nests the all-empty defaults.
 */
data class SettingOilCost(
    val location: SettingLocationData = SettingLocationData(),
)
