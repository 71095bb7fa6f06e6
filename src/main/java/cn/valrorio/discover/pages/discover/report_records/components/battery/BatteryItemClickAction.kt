/*
 * Wraps one report item and the navigation state into a no-argument click handler, so the list can
 * remember it as a single object.
 */
package cn.valrorio.discover.pages.discover.report_records.components.battery

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class BatteryItemClickAction(
    private val item: BatteryReportItem,
    private val scope: CoroutineScope,
    private val navigationPressedKey: MutableState<String>,
    private val navigationTransitionRequestId: MutableLongState,
    private val bookId: Long,
    private val onNavigate: (String, Map<String, Any?>) -> Unit
) : () -> Unit {

    /**
     * Each call passes every stored constructor value to onItemClick; nothing else is captured.
     */
    override fun invoke() {
        onItemClick(
            scope = scope,
            navigationPressedKey = navigationPressedKey,
            navigationTransitionRequestId = navigationTransitionRequestId,
            bookId = bookId,
            onNavigate = onNavigate,
            item = item
        )
    }
}
