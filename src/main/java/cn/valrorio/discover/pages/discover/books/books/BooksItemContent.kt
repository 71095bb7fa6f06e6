/*
 * Draws one row of a lazy book list: it takes the row's book from items by index and passes it,
 * the colours and a click handler to BookRow. The click handler passes the navigation callback,
 * page state, coroutine scope, back callback and tapped item to onItemClick.
 */
package cn.valrorio.discover.pages.discover.books.books

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import cn.valrorio.common.services.BookService
import kotlinx.coroutines.CoroutineScope

/**
 * Implements the indexed item-content function type of lazy lists, so an instance can stand in for
 * an item block.
 */
internal class BooksItemContent(
    private val items: List<BookService.BookServiceBookItem>,
    private val whiteBg: Color,
    private val primaryTextColor: Color,
    private val secondaryTextColor: Color,
    private val dividerColor: Color,
    private val onNavigate: (String, Map<String, Any?>) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val onBack: () -> Unit,
    private val pageState: MutableState<BooksPageState>
) : @Composable LazyItemScope.(index: Int) -> Unit {

    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // The index must fall within items; any other value throws IndexOutOfBoundsException.
        val item = items[index]
        BookRow(
            item = item,
            whiteBg = whiteBg,
            primaryTextColor = primaryTextColor,
            secondaryTextColor = secondaryTextColor,
            dividerColor = dividerColor,
            onClick = {
                onItemClick(
                    onNavigate = onNavigate,
                    pageState = pageState,
                    coroutineScope = coroutineScope,
                    onBack = onBack,
                    item = item
                )
            }
        )
    }
}
