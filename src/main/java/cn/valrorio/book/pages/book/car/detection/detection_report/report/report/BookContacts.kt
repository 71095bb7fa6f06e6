/*
 * Fetches a book's contacts, returning an empty list instead of throwing when the service call
 * fails.
 */
package cn.valrorio.book.pages.book.car.detection.detection_report.report.report

import cn.valrorio.book.services.BookServiceBookContact
import cn.valrorio.book.services.bookContactService

internal suspend fun bookContacts(bookId: Long): List<BookServiceBookContact> {
	return runCatching {
		bookContactService.getContacts(bookId)
	}.getOrDefault(emptyList())
}
