/*
 * Cleans up the records screen when its effect leaves composition.
 */
package cn.valrorio.discover.pages.discover.report_records

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.common.utils.EventUtil

class ReportRecordsDisposer(
    private val indexSubscriptionId: String,
    private val reloadSubscriptionId: String,
    private val navigatingToChild: MutableState<Boolean>,
    private val typeIndex: MutableIntState,
    private val currentBookIndex: MutableIntState,
    private val bookList: MutableState<List<ReportBookItem>>,
    private val batteryCount: MutableIntState,
) : DisposableEffectResult {
    override fun dispose() {
        // When navigatingToChild is true, the four current values are saved for return; otherwise
        // any saved return state is cleared.
        if (navigatingToChild.value) {
            saveReturnState(typeIndex, currentBookIndex, bookList, batteryCount)
        } else {
            clearReturnState()
        }
        // Both subscriptions are removed after the save-or-clear step, whichever branch ran, so no
        // event handler outlives the screen.
        EventUtil.off("records-index", indexSubscriptionId)
        EventUtil.off("records.reload", reloadSubscriptionId)
    }
}
