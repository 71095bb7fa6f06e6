/*
 * Returns the pay type items from loadCostPayTypeItems for the given book, unchanged.
 */
package cn.valrorio.book.pages.book.car.cost

internal suspend fun loadPayTypeItemsDeferredImpl(bookId: Long): List<CostPayAccountItem> {
    return loadCostPayTypeItems(bookId)
}
