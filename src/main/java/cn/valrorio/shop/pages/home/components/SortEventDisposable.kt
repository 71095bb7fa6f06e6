/*
 * A Compose effect cleanup that unsubscribes the given subscription id from the shop drawer sort
 * event.
 */
package cn.valrorio.shop.pages.home.components

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil

internal class SortEventDisposable(private val subscriptionId: String) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("shop.drawer.sort", subscriptionId)
    }
}
