/*
 * Immutable value holder for poster width and height as integers, defaulting to 1080 by 1980.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.poster

data class PosterItemPosterInfo (
    val width: Int = 1080,
    val height: Int = 1980,
)
