/*
 * Holds a token alongside two link strings and two QR code strings for a preview download.
 */
package cn.valrorio.shop.pages.shop.share.preview.download

data class PreviewDownloadQrData(
    val token: String = "",
    val href: String = "",
    val href2: String = "",
    val qrcode1: String = "",
    val qrcode2: String = ""
)
