/*
 * Pairs a phone string with a name; both default to empty strings.
 */
package cn.valrorio.shop.pages.shop.prize.prize.components.prize_like

data class PrizeLikePhoneItem(
    val phone: String = "",
    val name: String = ""
)
