/*
 * Draws one top-level option row. It takes the string at the given index and flags it selected
 * when it matches curItem2Value. A click runs SelectOption2AndBack over the shared item and event
 * states.
 */
package cn.valrorio.book.pages.book.common.search_filter2

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

internal class PrimaryOptionItem(
    private val items: List<String>,
    private val coroutineScope: CoroutineScope,
    private val latestOnBack: State<() -> Unit>,
    private val curItem2: MutableState<String>,
    private val curItem: MutableState<String>,
    private val curItem3: MutableState<String>,
    private val event: MutableState<String>,
    private val event2: MutableState<String>,
    private val event3: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        with(scope) {
            val item = items[index]
            // Selection is plain string equality: with items ["A","B"], index 1 is selected only
            // when curItem2Value yields "B".
            val isSelected = item == curItem2Value(curItem2 = curItem2)
            // The only keys are the scope, the back-callback holder and the item. The same handler
            // instance therefore survives recompositions until one of those changes.
            val onItemClick = remember(coroutineScope, latestOnBack, item) {
                SelectOption2AndBack(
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
            SearchFilter2OptionRow(
                label = item,
                isSelected = isSelected,
                isTopLevel = true,
                onClick = onItemClick,
            )
        }
    }
}
