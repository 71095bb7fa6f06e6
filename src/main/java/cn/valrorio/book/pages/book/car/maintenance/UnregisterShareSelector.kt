/*
 * No-argument callback that passes the captured callback-id state to
 * unregisterShareSelectorCallback when invoked.
 */
package cn.valrorio.book.pages.book.car.maintenance

import androidx.compose.runtime.MutableState

internal class UnregisterShareSelector(
    private val shareSelectorCallbackId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        unregisterShareSelectorCallback(shareSelectorCallbackId)
    }
}
