/*
 * Wraps a callback and one store item into a click handler that takes no arguments.
 */
package cn.valrorio.book.pages.book.manage.sync_shop

internal class SyncShopItemClick(
    private val onSyncClick: (SyncShopStoreItem) -> Unit,
    private val item: SyncShopStoreItem,
) : () -> Unit {
    override fun invoke() = onSyncClick(item)
}
