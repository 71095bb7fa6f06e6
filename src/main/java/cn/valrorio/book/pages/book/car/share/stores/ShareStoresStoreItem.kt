/*
 * Immutable record of one store, with its id, name, portrait, role texts, nested owner and a sync
 * flag.
 */
package cn.valrorio.book.pages.book.car.share.stores

/**
 * Every field has a default, so an item can be built with no arguments and gets id 0.
 */
data class ShareStoresStoreItem(
    val storeId: Long = 0L,
    val storeName: String = "",
    val storePortrait: String = "",
    val carAdd:String = "",
    val storeRole:String = "",
    val staffManage:String = "",
    val owner:ShareStoresOwner = ShareStoresOwner(),
    val sync: Boolean = false
)
