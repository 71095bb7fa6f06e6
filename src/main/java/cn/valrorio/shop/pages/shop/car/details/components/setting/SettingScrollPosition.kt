/*
 * Pairs a list item index with its offset, both zero by default.
 */
package cn.valrorio.shop.pages.shop.car.details.components.setting

internal data class SettingScrollPosition(
    val itemIndex: Int = 0,
    val itemOffset: Int = 0
)
