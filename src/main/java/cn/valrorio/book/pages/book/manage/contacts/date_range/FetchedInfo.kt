package cn.valrorio.book.pages.book.manage.contacts.date_range

import androidx.compose.runtime.MutableLongState
import cn.valrorio.common.services.bookService
import kotlin.jvm.internal.Ref

/**
 * Reloads the book's contacts and returns the one whose userId matches nextInfo's, or null when
 * none matches.
 */
private suspend fun fetchedInfo(
    bookIdDelegate: MutableLongState,
    nextInfo: Ref.ObjectRef<DateRangeContactInfo>
): DateRangeContactInfo? {
    val bookId = bookIdDelegate.longValue
    val nextRawInfo = bookService.getBookContacts(bookId).firstNotNullOfOrNull { contact ->
        contact.takeIf { asLong(it["userId"]) == nextInfo.element.userId }
    } ?: return null

    return toDateRangeContactInfo(nextRawInfo)
}
