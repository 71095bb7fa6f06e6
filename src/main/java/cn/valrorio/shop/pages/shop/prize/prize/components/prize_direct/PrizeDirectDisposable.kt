/*
 * Ends a Compose DisposableEffect for the prize direct form by releasing the state it was given.
 */
package cn.valrorio.shop.pages.shop.prize.prize.components.prize_direct

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.Uni

internal class PrizeDirectDisposable(
    private val state: PrizeDirectState,
    private val personPhoneSubscriptionId: String,
) : DisposableEffectResult {
    /**
     * Unbinds the phone callback by its subscription id before disposing the state, then hides
     * loading.
     */
    override fun dispose() {
        state.unbindPersonPhoneCallback(personPhoneSubscriptionId)
        state.dispose()
        Uni.hideLoading()
    }
}
