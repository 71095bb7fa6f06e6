/*
 * Wraps onItem and one fixed row into a no-argument callback. Calling it passes row.item to
 * onItem.
 */
package cn.valrorio.book.pages.book.fapiao.fapiao

import cn.valrorio.book.pages.book.fapiao.fapiao.item.FapiaoListItemInfo

internal class RowClickAction(
    private val onItem: (FapiaoListItemInfo) -> Unit,
    private val row: MonthRow,
) : () -> Unit {
    override fun invoke() {
        onItem(row.item)
    }
}
