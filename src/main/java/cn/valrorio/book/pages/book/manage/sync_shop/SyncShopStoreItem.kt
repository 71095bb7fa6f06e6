/*
 * One store with its name, portrait, role, market flags and sync flag; every field has a default.
 */
package cn.valrorio.book.pages.book.manage.sync_shop

internal data class SyncShopStoreItem(
    val storeId: Long = 0L,
    val storeName: String = "",
    val storePortrait: String = "",
    val storeRole: String = "",
    val market: Boolean = false,
    val marketShop: Boolean = false,
    val sync: Boolean = false,
)
