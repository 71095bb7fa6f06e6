/*
 * Bundles a poster's size info, QR placement style and background image URL.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.js

data class PosterSource(
    val info: PosterInfo = PosterInfo(),
    val style: PosterStyle = PosterStyle(),
    val url: String = ""
)
