/*
 * Runs when the effect leaves composition: it unsubscribes every recorded picker event, empties
 * the map, and may drop cached page state.
 */
package cn.valrorio.book.pages.book.manage.appr.create

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil

internal class PickerSubscriptionsDisposer(
    private val pickerSubscriptions: MutableMap<String, String>,
    private val pageStateKey: String
) : DisposableEffectResult {

    override fun dispose() {
        pickerSubscriptions.forEach { (eventName, eventId) ->
            EventUtil.off(eventName, eventId)
        }
        // Emptying the map keeps a later dispose from calling off again for the same ids.
        pickerSubscriptions.clear()
        // Cached state is kept while isChildNavigating reports true for this key.
        if (!CreatePageStateCache.isChildNavigating(pageStateKey)) {
            CreatePageStateCache.clear(pageStateKey)
        }
    }
}
