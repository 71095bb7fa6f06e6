/*
 * Holds two titles, two text blocks, and leading and trailing text, each defaulting to empty.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.link

data class LinkCustomIntroduceData(
    val title1: String = "",
    val title2: String = "",
    val text1: String = "",
    val text2: String = "",
    val frontText: String = "",
    val endText: String = ""
)
