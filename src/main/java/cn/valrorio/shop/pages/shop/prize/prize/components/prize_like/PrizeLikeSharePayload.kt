/*
 * Bundles share content as strings, with the link, title, summary and two image URLs defaulting to
 * empty, plus mini-program settings that default to an all-default PrizeLikeShareMiniProgramData.
 */
package cn.valrorio.shop.pages.shop.prize.prize.components.prize_like

internal data class PrizeLikeSharePayload(
    val href: String = "",
    val title: String = "",
    val summary: String = "",
    val imageUrl: String = "",
    val mpImageUrl: String = "",
    val miniProgram: PrizeLikeShareMiniProgramData = PrizeLikeShareMiniProgramData()
)
