/*
 * Binds one ShareStoreItem to a sync handler. The handler passes the item to onSyncStore with the
 * scope, the book state and the store list state.
 */
package cn.valrorio.book.pages.book.car.share.share

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class SyncStoreAction(
    private val item: ShareStoreItem,
    private val scope: CoroutineScope,
    private val bookState: MutableState<ShareBookItem>,
    private val storesListState: MutableState<List<ShareStoreItem>>
) : () -> Unit {
    /**
     * Both holders are MutableState, so onSyncStore receives write access to the book and to the
     * store list.
     */
    override fun invoke() {
        onSyncStore(
            scope = scope,
            bookState = bookState,
            storesListState = storesListState,
            item = item
        )
    }
}
