/*
 * Cleanup result for a Compose DisposableEffect: when the effect leaves composition or restarts,
 * dispose passes the state, scroll state and user to saveScrollPosition, then calls EventUtil.off
 * with each stored listener id.
 */
package cn.valrorio.discover.pages.home

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil

class DiscoverPageDisposable(
    private val tabId: String,
    private val routeTransitionId: String,
    private val state: DiscoverPageState,
    private val scrollState: ScrollState,
    private val userId: Long,
) : DisposableEffectResult {
    override fun dispose() {
        saveScrollPosition(state, scrollState, userId)
        EventUtil.off("discover.onTab", tabId)
        EventUtil.off("main.routeTransition.finished", routeTransitionId)
    }
}
