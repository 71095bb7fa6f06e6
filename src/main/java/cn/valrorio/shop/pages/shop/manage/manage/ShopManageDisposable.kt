/*
 * Cleans up the shop manage page when its effect is disposed. It saves the scroll offset, drops
 * two event subscriptions, closes both custom keyboards and hides any loading left open.
 */
package cn.valrorio.shop.pages.shop.manage.manage

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

internal class ShopManageDisposable(
    private val scrollPositionKey: String,
    private val scrollState: ScrollState,
    private val subscriptionId: String,
    private val transitionSubscriptionId: String,
    private val exchangeRateKeyboardController: KeyboardCustomController,
    private val customsChargesKeyboardController: KeyboardCustomController
) : DisposableEffectResult {
    override fun dispose() {
        // The offset is stored under scrollPositionKey, so a later visit using the same key can
        // read it back.
        ShopManageScrollCache.update(
            key = scrollPositionKey,
            value = scrollState.value
        )
        // The IDs must match the ones used when subscribing, or the handlers stay registered.
        EventUtil.off("shop-bindCorp", subscriptionId)
        EventUtil.off("main.routeTransition.finished", transitionSubscriptionId)
        exchangeRateKeyboardController.close()
        customsChargesKeyboardController.close()
        Uni.hideLoading()
    }
}
