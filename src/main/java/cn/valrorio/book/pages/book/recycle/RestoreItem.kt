/*
 * Restores one recycle entry by forwarding its recycleId, the reset flag, the scope, the list
 * states and the latest back callback to handleRestore.
 */
package cn.valrorio.book.pages.book.recycle

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

internal suspend fun restoreItem(
    item: RecycleItemData,
    reset: Boolean,
    scope: CoroutineScope,
    sourceRecycles: MutableState<List<RecycleItemData>>,
    selectVal: MutableState<String>,
    recycles: MutableState<List<RecycleItemData>>,
    latestOnBack: State<() -> Unit>
) = handleRestore(
    scope,
    sourceRecycles,
    selectVal,
    recycles,
    latestOnBack,
    item.recycleId,
    reset
)
