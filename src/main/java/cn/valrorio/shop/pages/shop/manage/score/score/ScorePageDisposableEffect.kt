/*
 * Cleans up the score page when its effect leaves composition. It either drops the stored scroll
 * offset or saves the current one in the shared scroll cache. It then removes the two event
 * listeners by the ids they were registered with, and resets the navigation fields on the page
 * state.
 */
package cn.valrorio.shop.pages.shop.manage.score.score

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import cn.valrorio.common.utils.EventUtil

internal class ScorePageDisposableEffect(
    private val scrollCacheKey: String,
    private val routeTransitionId: String,
    private val pageReturnId: String,
    private val state: ScorePageState,
    private val discardScrollOnDispose: MutableState<Boolean>,
    private val scrollState: ScrollState
) : DisposableEffectResult {
    override fun dispose() {
        // When this flag is true the entry is removed, so the next cache lookup for this key
        // returns 0.
        if (discardScrollOnDispose.value) {
            ScorePageScrollCache.clear(scrollCacheKey)
        } else {
            saveScrollPosition(scrollCacheKey, scrollState)
        }
        EventUtil.off("main.routeTransition.finished", routeTransitionId)
        EventUtil.off("minishop-returnShake", pageReturnId)
        // These are reset so that a later visit does not see a stale pressed key or request id.
        state.navigationPressedKey = ""
        state.navigationTransitionRequestId = 0L
    }
}
