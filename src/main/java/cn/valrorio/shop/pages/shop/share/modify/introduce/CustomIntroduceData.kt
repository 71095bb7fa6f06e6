/*
 * Six text fields for a custom introduction, each defaulting to empty so a bare constructor call
 * gives a blank value.
 */
package cn.valrorio.shop.pages.shop.share.modify.introduce

data class CustomIntroduceData(val title1: String = "",
                               val title2: String = "",
                               val text1: String = "",
                               val text2: String = "",
                               val frontText: String = "",
                               val endText: String = "")
