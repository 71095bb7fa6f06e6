/*
 * Asks the book service about overview access, passing only the page's book id.
 */
package cn.valrorio.book.pages.book.car.notepad.notepad

import cn.valrorio.common.services.bookService

internal suspend fun checkOverviewAuth(pageParams: NotepadPageParams): Boolean {
    return bookService.overviewAuth(pageParams.bookId)
}
