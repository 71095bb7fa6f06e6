/*
 * Holds a link, title, summary, two image URLs and nested mini-program data; all fields default,
 * so an empty payload needs no arguments.
 */
package cn.valrorio.shop.pages.shop.prize.prize.components.prize_direct

data class PrizeDirectSharePayload(
    val href: String = "",
    val title: String = "",
    val summary: String = "",
    val imageUrl: String = "",
    val mpImageUrl: String = "",
    val miniProgram: PrizeDirectShareMiniProgramData = PrizeDirectShareMiniProgramData(),
)
