/*
 * Suspending pass-through returning loadSaleLastPayType's string for the given book id.
 */
package cn.valrorio.book.pages.book.car.sale

internal suspend fun lastPayTypeDeferred(bookId: Long): String {
    return loadSaleLastPayType(bookId)
}
