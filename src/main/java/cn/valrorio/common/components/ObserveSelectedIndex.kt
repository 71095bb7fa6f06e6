/*
 * Turns the list's scroll position into a candidate selection: a snapshot flow rounds the first
 * visible item by its scroll offset, so with itemHeightPx 100, index 3 scrolled 50px gives 4.
 * IndexClampingFlow then bounds the index, distinctUntilChanged drops repeats, and
 * SelectedIndexCollector decides whether to report it. Collection continues until the calling
 * coroutine is cancelled.
 */
package cn.valrorio.common.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.flow.distinctUntilChanged

internal suspend fun observeSelectedIndex(
    listState: LazyListState,
    itemHeightPx: Int,
    items: List<SelectSingleOptionItem>,
    suppressScrollCallback: MutableState<Boolean>,
    currentSelectedIndex: State<Int>,
    currentHapticFeedback: State<HapticFeedback>,
    currentOnSelect: State<(Int) -> Unit>
) {
    // 首个可见项滚出一半及以上时，视为已滚到下一项
    val scrolledIndexFlow = snapshotFlow { listState.firstVisibleItemIndex + if (listState.firstVisibleItemScrollOffset >= itemHeightPx / 2) 1 else 0 }
    IndexClampingFlow(scrolledIndexFlow, items)
        .distinctUntilChanged().collect(
        SelectedIndexCollector(items, suppressScrollCallback, currentSelectedIndex, currentHapticFeedback, currentOnSelect)
    )
}
