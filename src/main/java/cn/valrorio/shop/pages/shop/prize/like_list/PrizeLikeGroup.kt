/*
 * Groups like entries under one phone; the defaults give an empty group.
 */
package cn.valrorio.shop.pages.shop.prize.like_list

data class PrizeLikeGroup(
    val phone: String = "",
    val likes: List<PrizeLikeItem> = emptyList(),
)
