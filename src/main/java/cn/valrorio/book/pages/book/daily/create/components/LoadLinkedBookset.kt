/*
 * Looks up a book's linked bookset by bookId and keeps only its bsId and name.
 */
package cn.valrorio.book.pages.book.daily.create.components

import cn.valrorio.book.services.bookDailyBillService

suspend fun loadLinkedBookset(book: CostDailyCreateBook): CostDailyLinkedBookset? {
    // Returns null when the service result converts to null.
    return bookDailyBillService.getLinkedBookset(book.bookId).toSaleBooksetOrNull()?.let { CostDailyLinkedBookset(it.bsId, it.booksetName) }
}
