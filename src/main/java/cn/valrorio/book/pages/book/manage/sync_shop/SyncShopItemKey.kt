/*
 * Turns an index into a key by calling the key function with the index and that item.
 */
package cn.valrorio.book.pages.book.manage.sync_shop

private class SyncShopItemKey(
    private val key: (Int, SyncShopStoreItem) -> Any,
    private val items: List<SyncShopStoreItem>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
