/*
 * Implements Compose's DisposableEffectResult so that, when the effect leaves composition, each of
 * the four filter event channels is unsubscribed using the subscription id held in its own state.
 */
package cn.valrorio.book.pages.book.common.filter

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.EventUtil

/** FilterDisposeEffect 在页面销毁时取消各筛选事件的监听。 */
class FilterDisposeEffect(
    private val locationSubscriptionId: MutableState<String?>,
    private val brandSubscriptionId: MutableState<String?>,
    private val outColorSubscriptionId: MutableState<String?>,
    private val innerColorSubscriptionId: MutableState<String?>,
) : DisposableEffectResult {

    /** 解除所有筛选事件订阅，避免页面销毁后继续回调。 */
    override fun dispose() {
        // Each slot is checked on its own, so a null id (never subscribed) skips only that
        // channel's off call and does not block the other three.
        readLocationSubscriptionId(locationSubscriptionId)?.let { EventUtil.off("filter.location", it) }
        readBrandSubscriptionId(brandSubscriptionId)?.let { EventUtil.off("filter.brand", it) }
        readOutColorSubscriptionId(outColorSubscriptionId)?.let { EventUtil.off("filter.outColor", it) }
        readInnerColorSubscriptionId(innerColorSubscriptionId)?.let { EventUtil.off("filter.innerColor", it) }
    }
}
