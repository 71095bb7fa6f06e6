/*
 * Returns the pay account items from loadCostPayAccount for the given book, unchanged.
 */
package cn.valrorio.book.pages.book.car.cost

internal suspend fun loadPayAccountDeferredImpl(bookId: Long): List<CostPayAccountItem> {
    return loadCostPayAccount(bookId)
}
