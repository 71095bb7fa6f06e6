/*
 * Draws one lazy-list row by looking up the record at the index and showing MaintainRecordCard,
 * marked pressed when the shared pressed key equals the item's stableKey.
 */
package cn.valrorio.discover.pages.discover.report_records.components.maintain

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class ReportRecordsItemContent(
	private val items: List<MaintainRecordItem>,
	private val bookId: Long,
	private val onNavigate: (String, Map<String, Any>) -> Unit,
	private val navigationPressedKey: androidx.compose.runtime.MutableState<String>,
	private val navigationTransitionRequestId: androidx.compose.runtime.MutableLongState,
) : @Composable LazyItemScope.(Int) -> Unit {
	@Composable
	override fun invoke(p1: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
		val item = items[index]
		// Remembered by onNavigate and item, so the click lambda is rebuilt only when either
		// changes; it passes the shared pressed-key and request-ID state to
		// reportRecordsOnItemClick.
		val onClick: () -> Unit = remember(onNavigate, item) { { reportRecordsOnItemClick(onNavigate, navigationPressedKey, navigationTransitionRequestId, item) } }
		MaintainRecordCard(item, bookId, reportRecordsNavigationPressedKey(navigationPressedKey) == item.stableKey, onClick)
	}
}
