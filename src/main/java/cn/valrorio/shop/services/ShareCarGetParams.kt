/*
 * Bundles the source car, shop and QR code with optional image and config selections and a hall
 * flag.
 */
package cn.valrorio.shop.services

data class ShareCarGetParams(
    val car: ShareCarSourceCar,
    val imgList: List<ShareCarImageSelection> = emptyList(),
    val configList: List<ShareCarConfigSelection> = emptyList(),
    val shop: ShareCarSourceShop,
    val qrcode: ShareCarSourceQr,
    val hall: Boolean = false,
)
