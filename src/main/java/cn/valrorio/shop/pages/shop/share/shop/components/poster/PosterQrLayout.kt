/*
 * Holds the QR code's offsets and size, defaulting to top 0f, left 0f, size 20f.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.poster

internal data class PosterQrLayout(
    val top: Float = 0f,
    val left: Float = 0f,
    val qrSize: Float = 20f
)
