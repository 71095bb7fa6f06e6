/*
 * Suspending pass-through returning loadSaleLinkedBookset's result for the given book id.
 */
package cn.valrorio.book.pages.book.car.sale

internal suspend fun linkedBooksetDeferred(bookId: Long): SaleLinkedBookset {
    return loadSaleLinkedBookset(bookId)
}
