/*
 * Builds a no-argument click handler for one book. When invoked, it passes the book, the
 * navigation callback, the scope and the navigatingBookId state to
 * wholesalePublishBooksScreenOnSelectClick.
 */
package cn.valrorio.discover.pages.discover.wholesale.publish.books

import androidx.compose.runtime.MutableState

import cn.valrorio.common.models.Book

import kotlinx.coroutines.CoroutineScope

internal fun wholesalePublishBooksSelectAction(
    book: Book,
    onNavigate: (String, Map<String, Any?>?) -> Unit,
    scope: CoroutineScope,
    navigatingBookId: MutableState<Long>,
): () -> Unit = {
    wholesalePublishBooksScreenOnSelectClick(
        onNavigate = onNavigate,
        scope = scope,
        navigatingBookId = navigatingBookId,
        book = book,
    )
}
