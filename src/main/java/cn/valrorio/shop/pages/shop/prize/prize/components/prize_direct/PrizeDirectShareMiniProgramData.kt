/*
 * Every field has a default (empty string, zero, false), so PrizeDirectSharePayload can build one
 * without arguments.
 */
package cn.valrorio.shop.pages.shop.prize.prize.components.prize_direct

data class PrizeDirectShareMiniProgramData(
    val userName: String = "",
    val path: String = "",
    val webpageUrl: String = "",
    val miniprogramType: Int = 0,
    val withShareTicket: Boolean = false,
)
