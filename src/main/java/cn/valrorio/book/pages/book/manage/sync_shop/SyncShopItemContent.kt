/*
 * Shows one store row, marks whether it is the last entry and binds clicks to that store.
 */
package cn.valrorio.book.pages.book.manage.sync_shop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
private fun SyncShopItemContent(
    index: Int,
    item: SyncShopStoreItem,
    storesList: List<SyncShopStoreItem>,
    onSyncClick: (SyncShopStoreItem) -> Unit,
) {
    // For a list of 3, only index 2 is last.
    val isLast = index == storesList.lastIndex
    // Kept across recompositions until the callback or the item changes.
    val onClick =
        remember(
            onSyncClick,
            item,
        ) {
            SyncShopItemClick(
                onSyncClick,
                item,
            )
        }
    SyncShopRow(
        item,
        isLast,
        onClick,
    )
}
