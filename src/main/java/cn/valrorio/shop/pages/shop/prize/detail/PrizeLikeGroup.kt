/*
 * Groups the like entries recorded under one phone; both fields default to empty.
 */
package cn.valrorio.shop.pages.shop.prize.detail

data class PrizeLikeGroup(val phone: String = "", val likes: List<PrizeLikeItem> = emptyList())
