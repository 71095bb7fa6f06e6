/*
 * A suspending loader that fetches book items for the book that routeState holds when it is
 * called.
 */
package cn.valrorio.book.pages.book.car.share.share

internal class NextBooksLoader(
    private val routeState: ShareRouteState
) : suspend () -> List<ShareBookItem> {
    override suspend fun invoke(): List<ShareBookItem> {
        return loadBookItems(routeState.book)
    }
}
