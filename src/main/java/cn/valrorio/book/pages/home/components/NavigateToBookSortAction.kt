/*
 * Waits 200 ms, suspending the caller, then navigates to the book sort page with no arguments.
 */
package cn.valrorio.book.pages.home.components

import kotlinx.coroutines.delay

internal class NavigateToBookSortAction(
    private val onNavigate: (String, Map<String, Any?>) -> Unit,
) {
    suspend fun execute() {
        delay(200)
        onNavigate("pages/book/common/book-sort/book-sort", emptyMap())
    }
}
