/*
 * Immutable share content that nests the mini-program settings; all fields have defaults, so a
 * payload can be built partially.
 */
package cn.valrorio.shop.pages.shop.prize.prize.components.like_activity

internal data class LikeActivitySharePayload(
    val href: String = "",
    val title: String = "",
    val summary: String = "",
    val imageUrl: String = "",
    val mpImageUrl: String = "",
    val miniProgram: LikeActivityShareMiniProgramData = LikeActivityShareMiniProgramData(),
)
