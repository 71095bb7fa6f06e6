/*
 * On disposal, it unregisters the given subscription id from the poster favorite-changed event,
 * which ends the listener when its DisposableEffect leaves composition.
 */
package cn.valrorio.shop.pages.shop.popularize.poster.poster

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil

internal class FavoriteChangedSubscription(private val subscriptionId: String) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("minishop.poster.favorite.changed", subscriptionId)
    }
}
