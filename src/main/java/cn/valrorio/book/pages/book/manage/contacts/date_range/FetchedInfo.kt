package cn.valrorio.book.pages.book.manage.contacts.date_range

import cn.valrorio.common.services.bookService

/**
 * Reloads the book's contacts and returns the one whose userId matches, or null when none matches.
 */
internal suspend fun fetchContactInfo(bookId: Long, userId: Long): DateRangeContactInfo? {
    val nextRawInfo = bookService.getBookContacts(bookId).firstNotNullOfOrNull { contact ->
        contact.takeIf { asLong(it["userId"]) == userId }
    } ?: return null

    return toDateRangeContactInfo(nextRawInfo)
}
