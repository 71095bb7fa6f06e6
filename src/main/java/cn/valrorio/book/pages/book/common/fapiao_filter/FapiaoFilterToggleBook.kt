/*
 * Wraps toggleBook on the shared books state as a callback that takes the tapped index.
 */
package cn.valrorio.book.pages.book.common.fapiao_filter

import androidx.compose.runtime.MutableState

internal fun toggleBookHandler(books: MutableState<List<FapiaoFilterBookOption>>): (Int) -> Unit = {
    toggleBook(books, it)
}
