/*
 * Exposes the person-picker click as a () -> Unit that forwards its scope, book id, state holders,
 * callback-record map and navigation holder to openPersonPicker. The navigation function is passed
 * inside a State, so the callee reads its value at the time it uses it. The map and the states are
 * shared references, so changes made by the callee reach the caller.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.daily

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.book.pages.book.statistics.statistics.components.daily.components.DailySummaryData
import cn.valrorio.book.services.DailyStatisticsParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.DailyItemData

import kotlinx.coroutines.CoroutineScope

internal class OpenPersonPickerAction(
    private val scope: CoroutineScope,
    private val cacheBookId: Long,
    private val param: MutableState<DailyStatisticsParams?>,
    private val smoothList: SmoothPagedListDataSource<DailyItemData>,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val pageNum: MutableIntState,
    private val condition: MutableState<DailyStatisticsCondition>,
    private val summaryData: MutableState<DailySummaryData?>,
    private val billList: MutableState<List<DailyItemData>>,
    private val lastPage: MutableState<Boolean>,
    private val callbackRecords: MutableMap<String, Pair<String?, String>>,
    private val latestOnNavigate: State<(route: String, args: Map<String, Any?>) -> Unit>,
) : () -> Unit {
    override fun invoke() {
        // The call is positional; reordering the same-typed MutableState<Boolean> arguments would
        // compile but pass the wrong flags.
        openPersonPicker(scope, cacheBookId, param, smoothList, loading, loadingMore, refreshing, pageNum, condition, summaryData, billList, lastPage, callbackRecords, latestOnNavigate)
    }
}
