/*
 * Ends a follow-person event subscription when its Compose effect is disposed. It calls
 * EventUtil.off with the stored key and subscription id.
 */
package cn.valrorio.book.pages.book.customer.customer.components.my

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil

class FollowPersonCallbackDisposer(
    private val followPersonCallbackKey: String,
    private val subscriptionId: String
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off(followPersonCallbackKey, subscriptionId)
    }
}
