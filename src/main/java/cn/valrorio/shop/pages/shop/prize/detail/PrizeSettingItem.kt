/*
 * One prize setting row; name, value and rate are all strings, empty by default, so the rate is
 * not numeric here.
 */
package cn.valrorio.shop.pages.shop.prize.detail

data class PrizeSettingItem(
    val attributeName: String = "",
    val attributeValue: String = "",
    val attributeRate: String = ""
)
