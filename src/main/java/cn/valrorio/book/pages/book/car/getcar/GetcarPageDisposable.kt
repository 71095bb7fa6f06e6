/*
 * Ends a Compose effect by unregistering a channel callback and a Wx callback, unless the keep
 * flag is set. Each callback is identified by its own event key and subscription id. All values
 * are read from mutable state when dispose runs, so changes made before then take effect.
 */
package cn.valrorio.book.pages.book.car.getcar

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class GetcarPageDisposable(
    private val keepCallbacksOnDispose: MutableState<Boolean>,
    private val channelEventKey: MutableState<String>,
    private val channelSubscriptionId: MutableState<String>,
    private val wxEventKey: MutableState<String>,
    private val wxSubscriptionId: MutableState<String>
) : DisposableEffectResult {
    override fun dispose() {
        // Callbacks stay registered when the page asked to keep them across disposal
        if (!keepCallbacksOnDispose.value) {
            // The state holders are passed rather than their values, so the callee can read or
            // reset them. The channel callback goes first, and both calls are skipped together.
            unregisterChannelCallback(channelEventKey, channelSubscriptionId)
            unregisterWxCallback(wxEventKey, wxSubscriptionId)
        }
    }
}
