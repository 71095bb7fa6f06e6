/*
 * Builds the contact person map, keyed by Long ids, for the given book's id.
 */
package cn.valrorio.book.pages.book.daily.create

import cn.valrorio.book.pages.book.daily.create.components.CostRefundDailyPersonRef

private suspend fun contactPersons(refreshedBook: DailyCreateBookState): Map<Long, CostRefundDailyPersonRef> {
    return loadBookContactPersonMap(refreshedBook.bookId)
}
