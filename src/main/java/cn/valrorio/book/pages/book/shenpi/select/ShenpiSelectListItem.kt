/*
 * Renders one row of the select list as a SelectItem, using the row's click flag as its selected
 * state and a toggle callback bound to the shared list state.
 */
package cn.valrorio.book.pages.book.shenpi.select

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cn.valrorio.book.pages.book.shenpi.select.item.SelectItem

/** list 列表项。 */
@Composable
internal fun LazyItemScope.ShenpiSelectListItem(
    index: Int,
    items: List<SelectListItem>,
    list: MutableState<List<SelectListItem>>,
    allSelected: MutableState<Boolean>,
) {
    val listItem = items[index]
    // Keyed on all three inputs, so the callback is rebuilt only when the row or either state
    // object changes.
    val toggleItem = remember(list, allSelected, listItem) {
        ItemToggleAction(listItem, list, allSelected)
    }
    SelectItem(
        item = listItem.item,
        selected = listItem.click,
        onItemClick = toggleItem,
    )
}
