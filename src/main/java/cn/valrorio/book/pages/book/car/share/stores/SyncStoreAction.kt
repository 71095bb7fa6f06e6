/*
 * A no-argument callback for syncing one store: invoking it forwards the captured scope, book id
 * state, store list state and item to onSyncStore.
 */
package cn.valrorio.book.pages.book.car.share.stores

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal class SyncStoreAction(
    private val item: ShareStoresStoreItem,
    private val scope: CoroutineScope,
    private val bookIdState: MutableState<Long>,
    private val storesListState: MutableState<List<ShareStoresStoreItem>>
) : Function0<Unit> {
    override fun invoke() {
        onSyncStore(scope, bookIdState, storesListState, item)
    }
}
