/*
 * Draws one row of the selection list. It looks up the entry by index, shows its item with its
 * click flag as the selection, and on tap passes the shared list and all-selected state to
 * toggleItem.
 */
package cn.valrorio.book.pages.book.shenpi.select_churu

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.shenpi.select_churu.item.SelectChuruItem

internal class ItemsIndexedItemContent(
    private val items: List<SelectChuruListItem>,
    private val list: MutableState<List<SelectChuruListItem>>,
    private val allSelected: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The lookup reads the captured items snapshot rather than list.value, so the index must
        // fit the list this row was built from.
        val item = items[index]
        SelectChuruItem(item = item.item, selected = item.click) {
            toggleItem(list, allSelected, item)
        }
    }
}
