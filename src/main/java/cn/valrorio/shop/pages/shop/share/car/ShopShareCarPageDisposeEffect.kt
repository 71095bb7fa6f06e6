/*
 * Cleanup returned from a DisposableEffect: it always detaches the lifecycle observer, and only
 * when navigatingToChild is false does it clear ShareCarPageStateCache and fire a return event.
 */
package cn.valrorio.shop.pages.shop.share.car

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import cn.valrorio.common.utils.EventUtil

internal class ShopShareCarPageDisposeEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val navigatingToChild: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        // While navigatingToChild is true, the cache is left intact and no event fires.
        if (!navigatingToChild.value) {
            ShareCarPageStateCache.clear()
            // The current millisecond time as the token gives each fired event a fresh value.
            EventUtil.fire("minishop-returnShake", mapOf("token" to System.currentTimeMillis()))
        }
    }
}
