/*
 * Collects scroll indices from a flow and starts the next page load once the list end is reached.
 */
package cn.valrorio.discover.pages.discover.report_records.components.maintain

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class ReportRecordsLoadMoreCollector(
	private val dataList: androidx.compose.runtime.MutableState<List<MaintainRecordItem>>,
	private val isLastPage: androidx.compose.runtime.MutableState<Boolean>,
	private val isLoading: androidx.compose.runtime.MutableState<Boolean>,
	private val scope: CoroutineScope,
	private val isRefresh: androidx.compose.runtime.MutableState<Boolean>,
	private val pageIndex: androidx.compose.runtime.MutableIntState,
	private val errIndex: androidx.compose.runtime.MutableIntState,
	private val bookId: Long,
	private val person: androidx.compose.runtime.MutableState<MaintainPerson>,
	private val search: androidx.compose.runtime.MutableState<String>,
) : FlowCollector<Int> {
	override suspend fun emit(value: Int) {
		// This fires at the last item or beyond, for example at index 19 with 20 items. The other
		// checks block loading when the list is empty, when the last page is already loaded, or
		// while a request is running.
		if (value >= dataList.value.size - 1 && dataList.value.isNotEmpty() && !isLastPage.value && !isLoading.value) {
			loadData(scope, isLoading, isRefresh, dataList, pageIndex, errIndex, bookId, person, search, isLastPage, false)
		}
	}
}
