/*
 * Poster placement, layout, colors and QR settings; string fields default to empty, numbers to
 * zero.
 */
package cn.valrorio.common.models

data class PosterStyle(
    val position: String = "",
    val top: Int = 0,
    val left: Int = 0,
    val right: Int = 0,
    val layout: String = "",
    val textColor: String = "",
    val lineColor: String = "",
    val qrSize: Int = 0,
    val qrBorder: String = ""
)
