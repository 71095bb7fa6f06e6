package cn.valrorio.shop.pages.shop.prize.prize.components.prize_like

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.Uni

// Releases the phone subscription and the state when the screen leaves composition.
internal class PrizeLikeDisposable(
    private val state: PrizeLikeState,
    private val personPhoneSubscriptionId: String,
) : DisposableEffectResult {
    /**
     * Unbinds the phone callback before disposing the state, so no late callback reaches a
     * disposed state; the loading overlay is hidden last in case it was left showing.
     */
    override fun dispose() {
        state.unbindPersonPhoneCallback(personPhoneSubscriptionId)
        state.dispose()
        Uni.hideLoading()
    }
}
