/*
 * Wraps a SelectableBill click callback as a (Bill) -> Unit, ignoring the bill passed in.
 */
package cn.valrorio.book.pages.book.customer.muti_bills

import cn.valrorio.common.models.Bill

internal class ItemClickAction(
    private val onItemClick: (SelectableBill) -> Unit,
    private val item: SelectableBill
) : (Bill) -> Unit {
    override fun invoke(p1: Bill) {
        onItemClick(item)
    }
}
