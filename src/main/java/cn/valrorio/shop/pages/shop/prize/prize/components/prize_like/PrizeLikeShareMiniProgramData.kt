/*
 * Groups mini-program share settings: the strings default to empty, miniprogramType to 0 and
 * withShareTicket to false.
 */
package cn.valrorio.shop.pages.shop.prize.prize.components.prize_like

internal data class PrizeLikeShareMiniProgramData(
    val userName: String = "",
    val path: String = "",
    val webpageUrl: String = "",
    val miniprogramType: Int = 0,
    val withShareTicket: Boolean = false
)
