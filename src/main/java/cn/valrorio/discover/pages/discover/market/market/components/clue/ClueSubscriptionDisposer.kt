/*
 * Removes the clue screen's four event subscriptions when the owning disposable effect leaves
 * composition. Each call pairs an event key with the subscription id returned for that key.
 */
package cn.valrorio.discover.pages.discover.market.market.components.clue

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil

internal class ClueSubscriptionDisposer(
    private val locationEventKey: String,
    private val locationSub: String,
    private val brandEventKey: String,
    private val brandSub: String,
    private val reloadEventKey: String,
    private val reloadSub: String,
    private val routeTransitionSub: String
) : DisposableEffectResult {
    override fun dispose() {
            EventUtil.off(locationEventKey, locationSub)
            EventUtil.off(brandEventKey, brandSub)
            EventUtil.off(reloadEventKey, reloadSub)
            // This event name is fixed, unlike the other three keys, which are supplied by the
            // caller.
            EventUtil.off("main.routeTransition.finished", routeTransitionSub)
    }
}
