/*
 * Draws one option row that is not top-level. The string at the given index is flagged selected
 * when it matches curItem3Value. A click runs SelectOption3AndBack over the shared item and event
 * states.
 */
package cn.valrorio.book.pages.book.common.search_filter2

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

internal class SecondaryOptionItem(
    private val items: List<String>,
    private val coroutineScope: CoroutineScope,
    private val latestOnBack: State<() -> Unit>,
    private val curItem3: MutableState<String>,
    private val curItem: MutableState<String>,
    private val curItem2: MutableState<String>,
    private val event: MutableState<String>,
    private val event2: MutableState<String>,
    private val event3: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        with(scope) {
            val item = items[index]
            // Selection is plain string equality: with items ["X","Y"], index 0 is selected only
            // when curItem3Value yields "X".
            val isSelected = item == curItem3Value(curItem3 = curItem3)
            // The only keys are the scope, the back-callback holder and the item. Recompositions
            // reuse this handler until one of them changes.
            val onItemClick = remember(coroutineScope, latestOnBack, item) {
                SelectOption3AndBack(
                    item = item,
                    scope = coroutineScope,
                    curItem = curItem,
                    curItem2 = curItem2,
                    curItem3 = curItem3,
                    event = event,
                    event2 = event2,
                    event3 = event3,
                    latestOnBack = latestOnBack,
                )
            }
            // Passing false sets these rows apart from the rows drawn by PrimaryOptionItem.
            SearchFilter2OptionRow(
                label = item,
                isSelected = isSelected,
                isTopLevel = false,
                onClick = onItemClick,
            )
        }
    }
}
