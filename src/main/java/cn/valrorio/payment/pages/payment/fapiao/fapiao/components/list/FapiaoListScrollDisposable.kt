/*
 * When the list's effect is disposed, saves its current first visible index and offset into
 * FapiaoListScrollCache, then removes the route-transition-finished listener registered under
 * transitionSubscriptionId.
 */
package cn.valrorio.payment.pages.payment.fapiao.fapiao.components.list

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil

internal class FapiaoListScrollDisposable(
    private val scrollStateKey: String,
    private val listState: LazyListState,
    private val transitionSubscriptionId: String,
) : DisposableEffectResult {
    override fun dispose() {
        FapiaoListScrollCache.update(
            scrollStateKey,
            listState.firstVisibleItemIndex,
            listState.firstVisibleItemScrollOffset,
        )
        EventUtil.off("main.routeTransition.finished", transitionSubscriptionId)
    }
}
