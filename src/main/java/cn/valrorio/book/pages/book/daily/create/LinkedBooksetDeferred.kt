/*
 * Fetches the book's linked bookset plus, for a positive bsId, its subject items, and pairs them.
 */
package cn.valrorio.book.pages.book.daily.create

import cn.valrorio.book.services.bookDailyBillService

suspend fun linkedBooksetDeferred(book: DailyCreateBookState): Pair<Map<String, Any?>?, List<Map<String, Any?>>> {
    val linked = bookDailyBillService.getLinkedBookset(book.bookId)
    // Ids of zero or below count as absent, so no items are fetched.
    val subjectId = linked?.get("bsId").asLong().takeIf { it > 0L }
    return linked to (subjectId?.let { bookDailyBillService.getSubjectItems(it) } ?: emptyList())
}
