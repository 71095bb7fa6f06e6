/*
 * Immutable mini-program share settings; all fields have defaults, so callers set only what they
 * need.
 */
package cn.valrorio.shop.pages.shop.prize.prize.components.like_activity

internal data class LikeActivityShareMiniProgramData(
    val userName: String = "",
    val path: String = "",
    val webpageUrl: String = "",
    val miniprogramType: Int = 0,
    val withShareTicket: Boolean = false,
)
