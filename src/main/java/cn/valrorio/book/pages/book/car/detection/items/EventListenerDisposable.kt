/*
 * Undoes five item-event subscriptions when the Compose DisposableEffect that returns this result
 * leaves composition or restarts. It calls EventUtil.off once for each event name, with the id
 * stored for that name.
 */
package cn.valrorio.book.pages.book.car.detection.items

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil

class EventListenerDisposable(
    private val stepId: String,
    private val statusId: String,
    private val imgId: String,
    private val indexId: String,
    private val sortId: String
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("items.step", stepId)
        EventUtil.off("items.status", statusId)
        EventUtil.off("items.modifyImg", imgId)
        EventUtil.off("items.index", indexId)
        EventUtil.off("items.sort", sortId)
    }
}
