/*
 * Wraps a book row's click in a function object that, when invoked, passes the captured item,
 * scope, sending flag, payload state and latest back callback to onBookClick.
 */
package cn.valrorio.book.pages.book.daily.books

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

internal class BookClickAction(
    private val item: DailyBookItem,
    private val scope: CoroutineScope,
    private val sending: MutableState<Boolean>,
    private val billPayload: MutableState<DailyBillPayload>,
    private val latestOnBack: State<() -> Unit>
) : () -> Unit {
    override fun invoke() {
        onBookClick(scope, sending, billPayload, latestOnBack, item)
    }
}
