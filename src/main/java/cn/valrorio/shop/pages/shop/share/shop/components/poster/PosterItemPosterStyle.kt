/*
 * Immutable value holder for a position string defaulting to "left" and four float fields, top,
 * left, right and qrSize, each defaulting to zero.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.poster

data class PosterItemPosterStyle (
    val position: String = "left",
    val top: Float = 0f,
    val left: Float = 0f,
    val right: Float = 0f,
    val qrSize: Float = 0f,
)
