/*
 * Immutable value holder for two text fields, frontText and endText, each defaulting to an empty
 * string.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.poster

data class PosterCustomIntroduceData (
    val frontText: String = "",
    val endText: String = "",
)
