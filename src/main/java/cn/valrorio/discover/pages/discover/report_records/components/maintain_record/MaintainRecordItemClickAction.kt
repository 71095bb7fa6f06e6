/*
 * Wraps one item's click as a no-argument function object that forwards that item, the navigation
 * callback and both navigation state holders to onItemClick.
 */
package cn.valrorio.discover.pages.discover.report_records.components.maintain_record

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

private class MaintainRecordItemClickAction(
    private val item: MaintainRecordItem,
    private val onNavigate: (String, Map<String, Any?>) -> Unit,
    private val navigationPressedKey: MutableState<String>,
    private val navigationTransitionRequestId: MutableLongState,
) : () -> Unit {
    override fun invoke() {
        onItemClick(onNavigate, navigationPressedKey, navigationTransitionRequestId, item)
    }
}
