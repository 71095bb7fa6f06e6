/*
 * Wraps the sort list, the type, title, book and parent states and the navigation state into a
 * no-argument callback that calls onSortClick. Unlike the other click actions, it captures no
 * coroutine scope or logger.
 */
package cn.valrorio.book.pages.book.common.custom

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class SortClickAction(
    private val sortList: MutableState<List<CustomEditItem>>,
    private val type: MutableState<String>,
    private val title: MutableState<String>,
    private val book: MutableState<CustomEditBook>,
    private val parent: MutableState<String>,
    private val latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>
) : () -> Unit {
    override fun invoke() {
        onSortClick(sortList, type, title, book, parent, latestOnNavigate)
    }
}
