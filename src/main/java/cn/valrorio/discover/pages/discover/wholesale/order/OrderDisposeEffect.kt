/*
 * Cleanup for a Compose disposable effect that unsubscribes both order event listeners by their
 * ids and hides the loading indicator.
 */
package cn.valrorio.discover.pages.discover.wholesale.order

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

class OrderDisposeEffect(
    private val contractSubscription: String,
    private val orderSubscription: String
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("wholesale.signature", contractSubscription)
        EventUtil.off("wholesale.order.status", orderSubscription)
        // This keeps a spinner from outliving the screen if it is disposed during a request.
        Uni.hideLoading()
    }
}
