/*
 * Init payload for the like-person page; personType defaults to 2.
 */
package cn.valrorio.shop.pages.shop.prize.like_person

data class PrizeLikePersonInitData(
    val event: String = "",
    val personType: Int = 2,
    val phoneList: List<PrizePhoneItem> = emptyList(),
)
