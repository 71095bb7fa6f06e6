/*
 * One attribute setting row: name, value and rate, all held as strings.
 */
package cn.valrorio.shop.pages.shop.prize.prize.components.prize_direct

data class PrizeDirectSettingItem(
    val attributeName: String = "",
    val attributeValue: String = "",
    val attributeRate: String = ""
)
