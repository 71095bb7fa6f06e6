/*
 * Binds unregisterShareSelectorCallback to one callback-id holder as a no-argument action that can
 * be stored and run later.
 */
package cn.valrorio.book.pages.book.car.claim_settlement

import androidx.compose.runtime.MutableState

private class ShareSelectorUnregisterAction(
    private val shareSelectorCallbackId: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        unregisterShareSelectorCallback(shareSelectorCallbackId)
    }
}
