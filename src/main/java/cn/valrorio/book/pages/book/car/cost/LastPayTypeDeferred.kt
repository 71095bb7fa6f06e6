/*
 * Returns the pay type string from loadCostLastPayType for the given book, unchanged.
 */
package cn.valrorio.book.pages.book.car.cost

internal suspend fun loadLastPayTypeDeferredImpl(bookId: Long): String {
    return loadCostLastPayType(bookId)
}
