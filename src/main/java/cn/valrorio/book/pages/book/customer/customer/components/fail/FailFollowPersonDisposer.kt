/*
 * Removes a single EventUtil listener by event key and subscription id when the owning Compose
 * effect is disposed, so the callback stops firing afterwards.
 */
package cn.valrorio.book.pages.book.customer.customer.components.fail

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil

internal class FailFollowPersonDisposer(
    private val followPersonCallbackKey: String,
    private val subscriptionId: String
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off(followPersonCallbackKey, subscriptionId)
    }
}
