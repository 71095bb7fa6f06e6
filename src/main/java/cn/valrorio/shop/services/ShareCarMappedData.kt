/*
 * Groups the mapped car, QR code, shop, image URLs and config items; every field has a default, so
 * ShareCarMappedData() builds with no arguments.
 */
package cn.valrorio.shop.services

data class ShareCarMappedData(
    val car: ShareCarMappedCar = ShareCarMappedCar(),
    val imgList: List<String> = emptyList(),
    val qr: ShareCarMappedQr = ShareCarMappedQr(),
    val configs: List<ShareCarMappedConfigItem> = emptyList(),
    val shop: ShareCarMappedShop = ShareCarMappedShop(),
)
