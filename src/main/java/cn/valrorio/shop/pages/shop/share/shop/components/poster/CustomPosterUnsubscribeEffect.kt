/*
 * When its Compose effect is disposed, removes the listener registered under this id from the
 * shop_poster_custom event via EventUtil.off.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.poster

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil

internal class CustomPosterUnsubscribeEffect(
    private val subscriptionId: String
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("shop_poster_custom", subscriptionId)
    }
}
