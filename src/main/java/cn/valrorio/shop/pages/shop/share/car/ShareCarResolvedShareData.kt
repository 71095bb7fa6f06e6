/*
 * Holds the fields needed to share an item; every string defaults to empty, and the mini-program
 * data defaults to a fresh default instance.
 */
package cn.valrorio.shop.pages.shop.share.car

internal data class ShareCarResolvedShareData(
    val href: String = "",
    val title: String = "",
    val summary: String = "",
    val imageUrl: String = "",
    val mpImageUrl: String = "",
    val mediaUrl: String = "",
    val miniProgram: ShareCarMiniProgramData = ShareCarMiniProgramData()
)
