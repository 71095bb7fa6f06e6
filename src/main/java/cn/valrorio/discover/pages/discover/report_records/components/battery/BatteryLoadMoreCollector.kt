/*
 * Receives visible item indexes from a flow and starts a next-page load once the index reaches the
 * end of the loaded list. The paging, filter and loading holders are passed through to loadData.
 */
package cn.valrorio.discover.pages.discover.report_records.components.battery

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

// Loads the next page once the last loaded item becomes visible.
internal class BatteryLoadMoreCollector(
    private val dataList: MutableState<List<BatteryReportItem>>,
    private val isLastPage: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val isRefresh: MutableState<Boolean>,
    private val pageIndex: MutableIntState,
    private val errIndex: MutableIntState,
    private val bookId: Long,
    private val person: MutableState<BatteryPerson>,
    private val search: MutableState<String>
) : FlowCollector<Int> {

    override suspend fun emit(value: Int) {
        // With 20 items, index 19 triggers (19 >= 19) but 18 does not; the isNotEmpty check keeps
        // an empty list, where size - 1 is -1, from triggering on any index.
        if (value >= dataList.value.size - 1 &&
            dataList.value.isNotEmpty() &&
            !isLastPage.value && !isLoading.value
        ) {
            loadData(
                scope = scope,
                isLoading = isLoading,
                isRefresh = isRefresh,
                dataList = dataList,
                pageIndex = pageIndex,
                errIndex = errIndex,
                bookId = bookId,
                person = person,
                search = search,
                isLastPage = isLastPage,
                isFirst = false
            )
        }
    }
}
