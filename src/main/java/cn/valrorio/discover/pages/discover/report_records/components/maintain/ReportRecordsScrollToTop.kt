/*
 * Suspend block, run in a CoroutineScope, that animates the given lazy list back to its first
 * item.
 */
package cn.valrorio.discover.pages.discover.report_records.components.maintain

import kotlinx.coroutines.CoroutineScope

private class ReportRecordsScrollToTop(
	private val listState: androidx.compose.foundation.lazy.LazyListState,
) : suspend CoroutineScope.() -> Unit {
	override suspend fun invoke(p1: CoroutineScope) {
		listState.animateScrollToItem(0)
	}
}
