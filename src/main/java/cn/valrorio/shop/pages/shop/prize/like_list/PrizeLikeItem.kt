/*
 * One like entry: a phone and a time string, both defaulting to empty.
 */
package cn.valrorio.shop.pages.shop.prize.like_list

data class PrizeLikeItem(
    val phone: String = "",
    val time: String = "",
)
