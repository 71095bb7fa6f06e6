/*
 * Fetches a book's linked bookset as an untyped map, looked up by book id.
 */
package cn.valrorio.book.pages.book.daily.create

import cn.valrorio.book.services.bookDailyBillService

private suspend fun linkedBooksetMap(refreshedBook: DailyCreateBookState): Map<String, Any?> {
    return bookDailyBillService.getLinkedBookset(refreshedBook.bookId)
}
