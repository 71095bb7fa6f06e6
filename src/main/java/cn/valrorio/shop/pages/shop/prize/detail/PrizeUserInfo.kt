/*
 * Immutable name and phone pair; both fields default to empty strings.
 */
package cn.valrorio.shop.pages.shop.prize.detail

data class PrizeUserInfo(
    val name: String = "",
    val phone: String = "",
)
