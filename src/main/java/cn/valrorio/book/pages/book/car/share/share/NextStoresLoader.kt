/*
 * A suspending loader with no inputs, and each call delegates to loadStoreItems.
 */
package cn.valrorio.book.pages.book.car.share.share

internal class NextStoresLoader : suspend () -> List<ShareStoreItem> {
    override suspend fun invoke(): List<ShareStoreItem> {
        return loadStoreItems()
    }
}
