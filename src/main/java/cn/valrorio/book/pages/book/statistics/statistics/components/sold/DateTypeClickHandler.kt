/*
 * Packages the sold-statistics coroutine scope, query params, paged bill source and the loading,
 * paging, condition and summary state holders into a no-argument callback object. Each invocation
 * passes every captured holder unchanged to onDateTypeClick, which can then read and write the
 * shared state.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.sold

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.statistics.statistics.components.sold.components.SoldComponentsStatStatisticsSummaryData
import cn.valrorio.book.services.SoldStatCondition
import cn.valrorio.book.services.SoldStatQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill

import kotlinx.coroutines.CoroutineScope

internal class DateTypeClickHandler(
    private val scope: CoroutineScope,
    private val param: MutableState<SoldStatQueryParams>,
    private val smoothList: SmoothPagedListDataSource<Bill>,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val pageNum: MutableIntState,
    private val condition: MutableState<SoldStatCondition>,
    private val summaryData: MutableState<SoldComponentsStatStatisticsSummaryData>,
    private val billList: MutableState<List<Bill>>,
    private val lastPage: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The handler keeps no state of its own; since the holders are MutableState references, any
     * write onDateTypeClick makes reaches every composable reading them.
     */
    override fun invoke() {
        onDateTypeClick(scope, param, smoothList, loading, loadingMore, refreshing, pageNum, condition, summaryData, billList, lastPage)
    }
}
