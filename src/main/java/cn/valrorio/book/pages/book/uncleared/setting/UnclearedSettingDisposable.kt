/*
 * Undoes the setting page's subscriptions when its Compose effect ends, by dropping both event
 * listeners and detaching the lifecycle observer.
 */
package cn.valrorio.book.pages.book.uncleared.setting

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import cn.valrorio.common.utils.EventUtil

class UnclearedSettingDisposable(
    private val accountSubscriptionId: String,
    private val payerSubscriptionId: String,
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        // Each listener is removed by its event name together with the subscription id given to
        // the constructor.
        EventUtil.off("autobook_uncleared_setting_account", accountSubscriptionId)
        EventUtil.off("autobook_uncleared_setting_payer", payerSubscriptionId)
        // Detaching the observer stops it from getting lifecycle events after the effect is gone.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
