/*
 * Draws one book row of a lazy list and rebuilds the shared book list when that row is clicked.
 * The row is drawn from the captured items. The click instead reads the current list from
 * booksState, passes it with this book's bookId to toggleBook, and writes the result back with
 * writeBooks. Any changes made to the state since items was captured are therefore kept.
 */
package cn.valrorio.book.pages.book.common.appr_filter

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class BookItemContent(
    private val items: List<ApprFilterBookOption>,
    private val booksState: MutableState<List<ApprFilterBookOption>>
) : @Composable LazyItemScope.(index: Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Throws if index is outside the captured items list.
        val book = items[index]
        ApprFilterBookRow(
            book = book,
            onClick = {
                writeBooks(
                    booksState,
                    toggleBook(
                        books = readBooks(booksState),
                        bookId = book.bookId
                    )
                )
            }
        )
    }
}
