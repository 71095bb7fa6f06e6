/*
 * Binds one bill to a click handler, making a callback that takes no arguments.
 */
package cn.valrorio.book.pages.book.tips.components

import cn.valrorio.common.models.Bill

internal class ItemClickCallback(
    private val onItemClick: (Bill) -> Unit,
    private val item: Bill
) : () -> Unit {
    override fun invoke() {
        onItemClick(item)
    }
}
