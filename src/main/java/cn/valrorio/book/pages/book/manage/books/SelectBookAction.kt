/*
 * Wraps the selection of one book as a no-argument callback. Each call passes the page state, the
 * book and bookset lists, the current ids, the bookset visibility flag and both navigation
 * callbacks to selectBook. This book's bookId goes last as the chosen id.
 */
package cn.valrorio.book.pages.book.manage.books

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.models.Book
import cn.valrorio.common.models.Bookset

class SelectBookAction(
    private val book: Book,
    private val routeState: BooksPageState,
    private val books: MutableState<List<Book>>,
    private val booksets: MutableState<List<Bookset>>,
    private val currentBookId: MutableLongState,
    private val currentBsId: MutableLongState,
    private val showBookset: MutableState<Boolean>,
    private val onNavigate: (String, Map<String, Any>) -> Unit,
    private val onBack: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        selectBook(routeState, books, booksets, currentBookId, currentBsId, showBookset, onNavigate, onBack, book.bookId)
    }
}
