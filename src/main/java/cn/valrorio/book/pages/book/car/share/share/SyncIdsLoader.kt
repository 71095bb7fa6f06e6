/*
 * A suspending loader that returns a set of Long ids from loadSyncStoreIds. It uses the route's
 * bookId read at call time and the nextStores list captured at construction.
 */
package cn.valrorio.book.pages.book.car.share.share

internal class SyncIdsLoader(
    private val routeState: ShareRouteState,
    private val nextStores: List<ShareStoreItem>
) : suspend () -> Set<Long> {
    override suspend fun invoke(): Set<Long> {
        return loadSyncStoreIds(
            routeState.book.bookId,
            nextStores
        )
    }
}
