/*
 * Adapts emitClick into a no-argument callback that hands over the same lastClickTime array and
 * State holder on every call.
 */
package cn.valrorio.book.pages.book.customer.customer.components.customer_item

import androidx.compose.runtime.State

private class ItemEmitClickAction1(
    private val lastClickTime: LongArray,
    private val latestOnClick: State<() -> Unit>
) : () -> Unit {
    override fun invoke() {
        emitClick(lastClickTime, latestOnClick)
    }
}
