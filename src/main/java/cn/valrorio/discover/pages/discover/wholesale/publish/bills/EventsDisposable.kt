/*
 * Cleanup result for a Compose DisposableEffect. On dispose it unregisters the four event names it
 * was built with through EventUtil, then hides the Uni loading indicator.
 */
package cn.valrorio.discover.pages.discover.wholesale.publish.bills

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

private class EventsDisposable(
    private val personEvent: String,
    private val sortEvent: String,
    private val filterEvent: String,
    private val brandEvent: String
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off(personEvent)
        EventUtil.off(sortEvent)
        EventUtil.off(filterEvent)
        EventUtil.off(brandEvent)
        // Runs on disposal so a loading indicator does not outlive the effect.
        Uni.hideLoading()
    }
}
