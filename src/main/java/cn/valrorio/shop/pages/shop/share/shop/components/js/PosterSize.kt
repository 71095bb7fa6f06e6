/*
 * Integer width and height, both zero by default.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.js

data class PosterSize(
    val width: Int = 0,
    val height: Int = 0
)
