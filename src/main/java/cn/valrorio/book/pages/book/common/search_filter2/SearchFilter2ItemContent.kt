/*
 * Renders one row of a lazy list of filter options, picked by index from a list of strings. The
 * row is marked selected when its text equals curItem. Its click handler is a
 * BookCommonSearchFilter2Click built from the option, the scope, the back callback state and all
 * six state holders. The holders themselves are passed, not their values, so the handler gets the
 * same state that the rows read.
 */
package cn.valrorio.book.pages.book.common.search_filter2

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

internal class SearchFilter2ItemContent(
    private val items: List<String>,
    private val scope: CoroutineScope,
    private val latestOnBack: State<() -> Unit>,
    private val curItem: MutableState<String?>,
    private val curItem2: MutableState<List<String>?>,
    private val curItem3: MutableState<List<String>?>,
    private val event: MutableState<kotlin.Int>,
    private val event2: MutableState<kotlin.Int>,
    private val event3: MutableState<kotlin.Int>,
    ) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        val item = items[index]
        // Reading curItem.value here subscribes the row to that state. A null curItem leaves every
        // row unselected, since no string equals null.
        val selected = item == curItem.value
        // The handler is cached across recompositions and is rebuilt only when scope, latestOnBack
        // or the item text changes. The state holders are not keys.
        val onClick = remember(scope, latestOnBack, item) {
            BookCommonSearchFilter2Click(
                item = item,
                scope = scope,
                curItem = curItem,
                curItem2 = curItem2,
                curItem3 = curItem3,
                event = event,
                event2 = event2,
                event3 = event3,
                latestOnBack = latestOnBack,
            )
        }
        SearchFilter2OptionRow(
            title = item,
            isSelected = selected,
            showDivider = false,
            onClick = onClick,
        )
    }
}
