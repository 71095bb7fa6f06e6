/*
 * Immutable value holding share parameters; every field has a default, so callers can pass only
 * the ones they need by name.
 */
package cn.valrorio.shop.pages.shop.share.car

internal data class ShareCarMiniProgramData(
    val userName: String = "",
    val path: String = "",
    val webpageUrl: String = "",
    val miniprogramType: Int = 0,
    val withShareTicket: Boolean = false,
    val dyid: String = "",
    val ksid: String = "",
    val imageId: String = ""
)
