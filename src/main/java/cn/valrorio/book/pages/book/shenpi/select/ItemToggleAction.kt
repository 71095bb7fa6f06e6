/*
 * Binds one row to the shared list and allSelected states, so toggleItem can run as a no-argument
 * click callback.
 */
package cn.valrorio.book.pages.book.shenpi.select

import androidx.compose.runtime.MutableState

/** 列表项选中切换回调。 */
internal class ItemToggleAction(
    private val listItem: SelectListItem,
    private val list: MutableState<List<SelectListItem>>,
    private val allSelected: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        toggleItem(list, allSelected, listItem)
    }
}
