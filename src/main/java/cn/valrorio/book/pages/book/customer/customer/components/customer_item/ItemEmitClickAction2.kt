/*
 * Has the same shape as ItemEmitClickAction1: every invoke forwards the stored array and
 * click-handler State to emitClick.
 */
package cn.valrorio.book.pages.book.customer.customer.components.customer_item

import androidx.compose.runtime.State

private class ItemEmitClickAction2(
    private val lastClickTime: LongArray,
    private val latestOnClick: State<() -> Unit>
) : () -> Unit {
    override fun invoke() {
        emitClick(lastClickTime, latestOnClick)
    }
}
