/*
 * Describes a source shop, with every field defaulted so that ShareStockPageParams can build one
 * with no arguments.
 */
package cn.valrorio.shop.pages.shop.car.share.stock

data class SourceShopRecord(
    val storeId: Long = 0,
    val storeName: String = "",
    val storePortrait: String = "",
    val storeRole: String = "",
    val carAdd: String = "",
    val owner: SourceShopOwner = SourceShopOwner(),
)
