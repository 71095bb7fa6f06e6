/*
 * Holds a QR code's url and a size that defaults to 160.
 */
package cn.valrorio.shop.services

data class ShareCarMappedQr(
    val url: String = "",
    val size: Int = 160,
)
