/*
 * One phone entry with a name; both default to empty.
 */
package cn.valrorio.shop.pages.shop.prize.prize.components.prize_direct

data class PrizeDirectPhoneItem(
    val phone: String = "",
    val name: String = ""
)
