/*
 * Describes a store by id, name, portrait, car and role strings, nested owner and sync flag, and
 * every field has a default (id 0L, sync false).
 */
package cn.valrorio.book.pages.book.car.share.share

data class ShareStoreItem(
    val storeId: Long = 0L,
    val storeName: String = "",
    val storePortrait: String = "",
    val carAdd: String = "",
    val storeRole: String = "",
    val owner: ShareOwner = ShareOwner(),
    val sync: Boolean = false,
)
