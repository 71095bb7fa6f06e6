/*
 * Immutable introduction text: two titles, two bodies, plus top and bottom text, all empty by
 * default.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.muti

data class MutiCustomIntroduceData(
    val title1: String = "",
    val title2: String = "",
    val text1: String = "",
    val text2: String = "",
    val frontText: String = "",     //顶部文字
    val endText: String = "",       //低部文字
)
