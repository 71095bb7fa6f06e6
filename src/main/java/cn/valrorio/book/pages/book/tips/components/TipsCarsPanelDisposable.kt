/*
 * Undoes the panel's event wiring when Compose disposes the effect that returned this object. Each
 * event name is paired with its subscription string and removed through EventUtil.off, and then
 * the book listener is cancelled.
 */
package cn.valrorio.book.pages.book.tips.components

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil

class TipsCarsPanelDisposable(
    private val brandEvent: String,
    private val brandSubscription: String,
    private val getcarPersonsEvent: String,
    private val getcarPersonsSubscription: String,
    private val carportEvent: String,
    private val carportSubscription: String,
    private val sortEvent: String,
    private val sortSubscription: String,
    private val returnShakeSubscription: String,
    private val cancelBookListener: () -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off(brandEvent, brandSubscription)
        EventUtil.off(getcarPersonsEvent, getcarPersonsSubscription)
        EventUtil.off(carportEvent, carportSubscription)
        EventUtil.off(sortEvent, sortSubscription)
        // This event name is fixed here rather than passed in, so only the subscription string
        // comes from the caller.
        EventUtil.off("minishop-returnShake", returnShakeSubscription)
        // Runs after every event removal, so the book listener is always cancelled last.
        cancelBookListener()
    }
}
