/*
 * Draws one row of a lazy list of CustomItemsOption. The class captures the item list and the
 * shared selection state once, and the lazy list calls content for each index. isContains can
 * leave a slot empty, isShow decides whether the row is marked selected, and taps go to
 * onItemClick with the same state holders.
 */
package cn.valrorio.book.pages.book.common.custom

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope

internal class ItemsIndexedContent(
    private val items: List<CustomItemsOption>,
    private val scope: CoroutineScope,
    private val latestOnBack: State<() -> Unit>,
    private val muti: MutableState<Boolean>,
    private val type: MutableState<String>,
    private val contains: MutableState<String>,
    private val mutiList: MutableState<List<String>>,
    private val curItem: MutableState<String>,
    private val cancel: MutableState<Boolean>,
    private val event: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.content(index: Int) {
        // The index must be in 0 until items.size, or this lookup throws.
        val item = items[index]
        // When isContains returns true, nothing is drawn for this index.
        if (!isContains(muti, type, contains, item)) {
            val isShow = isShow(muti, mutiList, curItem, item)
            // Reading muti.value during composition subscribes the row to changes of the flag.
            val isMuti = muti.value
            // The click lambda captures the state holders, not their values, so onItemClick sees
            // the state as it is at tap time.
            CustomItemsRow(
                item = item,
                selected = isShow,
                muti = isMuti,
                onClick = {
                    onItemClick(
                        scope,
                        muti,
                        cancel,
                        curItem,
                        type,
                        event,
                        latestOnBack,
                        mutiList,
                        item
                    )
                }
            )
        }
    }
}
