/*
 * Compose DisposableEffect cleanup: when it leaves composition, it shows the action buttons again
 * and hides the loading indicator.
 */
package cn.valrorio.shop.pages.shop.prize.prize.components.like_activity

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.Uni

internal class LikeActivityDisposableEffect(
    private val state: LikeActivityState,
) : DisposableEffectResult {
    override fun dispose() {
        state.setActionButtonsVisible(true)
        Uni.hideLoading()
    }
}
