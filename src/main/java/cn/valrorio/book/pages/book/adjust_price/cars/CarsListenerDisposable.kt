/*
 * When Compose disposes the effect that returned this object, it unregisters only the listener
 * stored under listenerKey for the "adjustPrice-ids" event.
 */
package cn.valrorio.book.pages.book.adjust_price.cars

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil

class CarsListenerDisposable(
    private val listenerKey: String,
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("adjustPrice-ids", listenerKey)
    }
}
