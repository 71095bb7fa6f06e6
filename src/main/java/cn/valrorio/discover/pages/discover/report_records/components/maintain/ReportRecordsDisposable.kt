/*
 * Teardown that runs when the report records effect leaves composition: it snapshots paging,
 * search, person and scroll state into MaintainReturnCache under the book ID, then removes three
 * event subscriptions.
 */
package cn.valrorio.discover.pages.discover.report_records.components.maintain

import cn.valrorio.common.utils.EventUtil

private class ReportRecordsDisposable(
	private val bookId: Long,
	private val listState: androidx.compose.foundation.lazy.LazyListState,
	private val selectedScrollState: androidx.compose.foundation.ScrollState,
	private val reloadSubscriptionId: String,
	private val personEvent: String,
	private val personSubscriptionId: String,
	private val routeTransitionSubscription: String,
	private val dataList: androidx.compose.runtime.MutableState<List<MaintainRecordItem>>,
	private val isLastPage: androidx.compose.runtime.MutableState<Boolean>,
	private val search: androidx.compose.runtime.MutableState<String>,
	private val person: androidx.compose.runtime.MutableState<MaintainPerson>,
	private val pageIndex: androidx.compose.runtime.MutableIntState,
	private val errIndex: androidx.compose.runtime.MutableIntState,
) : androidx.compose.runtime.DisposableEffectResult {
	override fun dispose() {
		// The snapshot includes the list's first visible index and its offset, and the
		// selectedScrollState position, so that a return can restore where the user was.
		MaintainReturnCache.save(bookId, MaintainReturnState(dataList.value, isLastPage.value, search.value, person.value, pageIndex.intValue, errIndex.intValue, listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset, selectedScrollState.value))
		// The reload and route-transition event names are fixed, while the person event name comes
		// from the constructor; each off call passes its matching subscription ID.
		EventUtil.off("records.reload", reloadSubscriptionId)
		EventUtil.off(personEvent, personSubscriptionId)
		EventUtil.off("main.routeTransition.finished", routeTransitionSubscription)
	}
}
