/*
 * Holds a type, a source store id and a source shop, each with a default value.
 */
package cn.valrorio.shop.pages.shop.car.share.stock

data class ShareStockPageParams(
    val type: String = "发送",
    val fromStoreId: Long = 0,
    val sourceShop: SourceShopRecord = SourceShopRecord(),
)
