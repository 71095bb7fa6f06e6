/*
 * Receives list indices from a flow and calls loadData for the next page once the list is scrolled
 * near its end.
 */
package cn.valrorio.discover.pages.discover.report_records.components.maintain_record

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

private class MaintainRecordPageCollector(
    private val dataList: MutableState<List<MaintainRecordItem>>,
    private val isLastPage: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val pageIndex: MutableIntState,
    private val isRefreshing: MutableState<Boolean>,
    private val errIndex: MutableIntState,
    private val bookId: Long,
    private val person: MutableState<MaintainRecordPerson>,
    private val search: MutableState<String>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Index size - 1 is the last item, so with 20 items an emitted 19 or higher qualifies. The
        // size is read from dataList on every emit.
        if (value >= dataList.value.size - 1) {
            // An empty list, a known last page or a load in flight ends the call, so a repeated
            // index cannot start another loadData while isLoading is true.
            if (dataList.value.isEmpty() || isLastPage.value || isLoading.value) {
                return
            }
            loadData(scope, isLoading, pageIndex, isRefreshing, errIndex, bookId, person, search, dataList, isLastPage)
        }
    }
}
