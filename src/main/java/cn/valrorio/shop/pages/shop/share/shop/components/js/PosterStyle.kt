/*
 * QR code size, offsets, anchoring side and border color, in unscaled poster units.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.js

data class PosterStyle(
    val qrSize: Int = 0,
    val top: Int = 0,
    val left: Int = 0,
    val right: Int = 0,
    val position: String = "",
    val qrBorder: String = ""
)
