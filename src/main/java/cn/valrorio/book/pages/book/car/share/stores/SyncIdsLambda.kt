/*
 * A suspending block that reads bookIdState.value when invoked, not when it is constructed. It
 * passes that value with nextStores to loadSyncStoreIds and returns the resulting id set.
 */
package cn.valrorio.book.pages.book.car.share.stores

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal class SyncIdsLambda(
    private val nextStores: List<ShareStoresStoreItem>,
    private val bookIdState: MutableState<Long>
) : suspend (CoroutineScope) -> Set<Long> {
    override suspend fun invoke(scope: CoroutineScope): Set<Long> {
        return loadSyncStoreIds(
        bookIdState.value,
        nextStores
        )
    }
}
