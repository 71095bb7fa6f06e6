/*
 * Renders the selector row for one lazy-list index by pairing the item at that index with a click
 * handler that calls toggleItem on the shared list and max states.
 */
package cn.valrorio.book.pages.book.common.muti_selector

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ItemsIndexedItem(
    private val items: List<MutiSelectorItem>,
    private val listDelegate: MutableState<List<MutiSelectorItem>>,
    private val maxDelegate: MutableState<Int>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index past the end of items throws here.
        val item = items[index]
        // 点击回调按下标缓存
        val onClick = remember(index) {
            { toggleItem(listDelegate, maxDelegate, index) }
        }
        MutiSelectorRow(item, onClick)
    }

}
