/*
 * Returns the book's contact persons keyed by Long id, delegating to loadBookContactPersonMap with
 * the book id.
 */
package cn.valrorio.book.pages.book.daily.create

import cn.valrorio.book.pages.book.daily.create.components.CostRefundDailyPersonRef

suspend fun contactPersonsDeferred(book: DailyCreateBookState): Map<Long, CostRefundDailyPersonRef> {
    return loadBookContactPersonMap(book.bookId)
}
