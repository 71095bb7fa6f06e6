/*
 * Loads a book's contacts through the shared contact service.
 */
package cn.valrorio.book.pages.book.car.detection.permission

import androidx.compose.runtime.MutableLongState

import cn.valrorio.book.services.BookServiceBookContact
import cn.valrorio.book.services.bookContactService

private class DetectionPermissionContactsLoader(
    private val bookId: MutableLongState,
) {
    /**
     * Reads the state's id when called, so each load uses the book selected at that moment.
     */
    suspend fun load(): List<BookServiceBookContact> =
        bookContactService.getContacts(
            bookId.longValue
        )
}
