/*
 * Immutable record for one store entry; each row is handed to ShareStoreRow and to the click
 * handler, and every field has a default.
 */
package cn.valrorio.shop.pages.shop.car.share.stores

data class ShareStoreItem(
    val storeId: Long = 0,
    val storeName: String = "",
    val storeNumber: String = "",
    val storePortrait: String = "",
    val storeRole: String = "",
    val carAdd: String = "",
    val ownerPhone: String = "",
    val count: Int = 0,
    val market: Boolean = false
)
