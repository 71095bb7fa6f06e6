/*
 * Wraps loadShareStores as a suspending block that takes a coroutine scope and returns the loaded
 * list of ShareStoresStoreItem.
 */
package cn.valrorio.book.pages.book.car.share.stores

import kotlinx.coroutines.CoroutineScope

internal class NextStoresLambda : suspend (CoroutineScope) -> List<ShareStoresStoreItem> {
    override suspend fun invoke(scope: CoroutineScope): List<ShareStoresStoreItem> {
        return loadShareStores()
    }
}
