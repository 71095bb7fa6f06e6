/*
 * Returns the linked bookset from loadCostLinkedBookset for the given book, unchanged.
 */
package cn.valrorio.book.pages.book.car.cost

internal suspend fun loadLinkedBooksetDeferredImpl(bookId: Long): CostLinkedBookset {
    return loadCostLinkedBookset(bookId)
}
