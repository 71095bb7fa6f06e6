/*
 * Renders one book of the list as a WholesaleBookRow. Its click handler comes from
 * wholesalePublishBooksSelectAction, which carries the navigation callback, the coroutine scope
 * and the shared navigatingBookId state.
 */
package cn.valrorio.discover.pages.discover.wholesale.publish.books

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

import cn.valrorio.common.models.Book

import kotlinx.coroutines.CoroutineScope

@Composable
private fun LazyItemScope.wholesalePublishBooksItem(
    items: List<Book>,
    index: Int,
    whiteBg: Color,
    textColor: Color,
    secondaryTextColor: Color,
    dividerColor: Color,
    onNavigate: (String, Map<String, Any?>?) -> Unit,
    scope: CoroutineScope,
    navigatingBookId: MutableState<Long>,
) {
    val book = items[index]
    // The handler is rebuilt only when onNavigate, scope or the book changes, so recomposition
    // with the same inputs reuses the same lambda.
    val onClick = remember(onNavigate, scope, book) {
        wholesalePublishBooksSelectAction(
            book = book,
            onNavigate = onNavigate,
            scope = scope,
            navigatingBookId = navigatingBookId,
        )
    }

    WholesaleBookRow(
        book,
        whiteBg,
        textColor,
        secondaryTextColor,
        dividerColor,
        onClick,
    )
}
