/*
 * Suspending pass-through returning loadSalePayTypeItems's list for the given book id.
 */
package cn.valrorio.book.pages.book.car.sale

internal suspend fun payTypeItemsDeferred(bookId: Long): List<SalePayAccountItem> {
    return loadSalePayTypeItems(bookId)
}
