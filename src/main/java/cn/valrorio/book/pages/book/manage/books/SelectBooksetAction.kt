/*
 * Wraps the selection of one bookset as a no-argument callback. Each call forwards the held page
 * state, lists, current ids, visibility flag and navigation callbacks to selectBookset.
 */
package cn.valrorio.book.pages.book.manage.books

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.models.Book
import cn.valrorio.common.models.Bookset

class SelectBooksetAction(
    private val bookset: Bookset,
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
        // Same argument order as selectBook in SelectBookAction, but the held bookset's bsId goes
        // last instead of a bookId.
        selectBookset(routeState, books, booksets, currentBookId, currentBsId, showBookset, onNavigate, onBack, bookset.bsId)
    }
}
