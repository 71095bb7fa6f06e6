/*
 * Groups two titles, two texts and front and end text; all default to empty, so partial
 * construction works.
 */
package cn.valrorio.shop.pages.shop.share.car

internal data class ShareCarCustomIntroduceData(
    val title1: String = "",
    val title2: String = "",
    val text1: String = "",
    val text2: String = "",
    val frontText: String = "",
    val endText: String = "",
)
