/*
 * Holds a poster's width and height, both defaulting to zero.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.js

data class PosterInfo(
    val width: Int = 0,
    val height: Int = 0
)
