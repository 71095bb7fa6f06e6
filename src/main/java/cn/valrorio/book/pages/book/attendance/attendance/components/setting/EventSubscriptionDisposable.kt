/*
 * A Compose disposal result that, when its effect leaves composition, first unsubscribes from the
 * attendance-refresh-setting event by id and then calls the supplied callback.
 */
package cn.valrorio.book.pages.book.attendance.attendance.components.setting

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil

class EventSubscriptionDisposable(
    private val eventSubscriptionId: String,
    private val cancelBookListener: () -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off(
            "attendance-refresh-setting",
            eventSubscriptionId
        )
        cancelBookListener()
    }
}
