/*
 * Fetches subject items keyed by a linked bookset id rather than a book id.
 */
package cn.valrorio.book.pages.book.daily.create

import cn.valrorio.book.services.bookDailyBillService

suspend fun loadSubjects(linkedBooksetId: Long): List<Map<String, Any>> {
    return bookDailyBillService.getSubjectItems(linkedBooksetId)
}
