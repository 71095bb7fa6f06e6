/*
 * Holds a shop's id, name, images and number, with the owner's details nested as a
 * ShareCarMappedShopUinfo; every field has a default.
 */
package cn.valrorio.shop.services

data class ShareCarMappedShop(
    val storeId: Long = 0L,
    val storeName: String = "",
    val storePortrait: String = "https://download.vendor.example/app/store-portrait.png",
    val storeBg: String = "",
    val storeNumber: String = "",
    val uinfo: ShareCarMappedShopUinfo = ShareCarMappedShopUinfo(),
)
