/*
 * Holds one option string together with three current-item states, three event states and the
 * back-callback holder. When invoked, it hands them all to selectAndBack with depth 3.
 * SecondaryOptionItem builds one of these for each row it draws.
 */
package cn.valrorio.book.pages.book.common.search_filter2

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

internal class SelectOption3AndBack(
    private val item: String,
    private val scope: CoroutineScope,
    private val curItem: MutableState<String>,
    private val curItem2: MutableState<String>,
    private val curItem3: MutableState<String>,
    private val event: MutableState<String>,
    private val event2: MutableState<String>,
    private val event3: MutableState<String>,
    private val latestOnBack: State<() -> Unit>,
) : () -> Unit {
    override fun invoke() {
        // The item string is fixed at construction, while the holders give their contents at call
        // time.
        selectAndBack(
            scope = scope,
            curItemState = curItem,
            curItem2State = curItem2,
            curItem3State = curItem3,
            itemEventState = event,
            itemEvent2State = event2,
            itemEvent3State = event3,
            latestOnBackState = latestOnBack,
            newItemValue = item,
            depth = 3,
        )
    }
}
