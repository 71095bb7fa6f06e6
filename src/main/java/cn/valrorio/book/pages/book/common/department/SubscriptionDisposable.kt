/*
 * Unregisters the stored subscription from the "custom.initItems" event when its Compose effect is
 * disposed.
 */
package cn.valrorio.book.pages.book.common.department

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil

internal class SubscriptionDisposable(
    private val subscription: String,
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("custom.initItems", subscription)
    }
}
