/*
 * Fetches the bookset linked to a book's id and converts it, which may give null.
 */
package cn.valrorio.book.pages.book.daily.create.components

import cn.valrorio.book.services.bookDailyBillService

suspend fun loadLinkedBookset(book: SaleDailyCreateBook): SaleDailyLinkedBookset? {
    return bookDailyBillService
        .getLinkedBookset(book.bookId)
        .toSaleBooksetOrNull()
}
