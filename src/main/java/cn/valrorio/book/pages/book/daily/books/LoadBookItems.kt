package cn.valrorio.book.pages.book.daily.books

import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.bookService

// Lists the other books, leaving out the current one and overview books.
internal fun loadBookItems(currentBookId: MutableState<Long>): List<DailyBookItem> {
    // Reads currentBookId once per call; a later change needs another call to take effect.
    return bookService.getBooks()
        .filter { it.bookId != currentBookId.value }
        .filter { it.bookType != "总览账本" }
        .map(::toDailyBookItem)
}
