/*
 * Holds one store as a share target; every field has a default, so ShareStoreItem() builds an
 * empty entry.
 */
package cn.valrorio.book.pages.book.car.share.share

data class ShareStoreItem(
    val storeId: Long = 0L,
    val storeName: String = "",
    val storePortrait: String = "",
    val carAdd: Boolean = false,
    val storeRole: String = "成员",
    val owner: ShareOwner = ShareOwner(),
    val isSelf: Boolean = false
)
