/*
 * Suspending pass-through forwarding both book id and bill type to loadSaleCustomItems.
 */
package cn.valrorio.book.pages.book.car.sale

import cn.valrorio.book.services.BookCustomItem

internal suspend fun customItemsDeferred(bookId: Long, billType: String): List<BookCustomItem> {
    return loadSaleCustomItems(bookId, billType)
}
