/*
 * Holds an attribute's name, value and rate, all strings defaulting to empty.
 */
package cn.valrorio.shop.pages.shop.prize.prize.components.prize_like

data class PrizeLikeSettingItem(
    val attributeName: String = "",
    val attributeValue: String = "",
    val attributeRate: String = ""
)
