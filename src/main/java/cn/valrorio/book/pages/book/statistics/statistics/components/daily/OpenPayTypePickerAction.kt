/*
 * Holds everything needed to open the pay type picker: the book id, the coroutine scope, the daily
 * panel's state holders, callbackRecords and a State wrapping the navigate callback. On each
 * no-argument call it passes them all to openPayTypePicker.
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

/**
 * latestOnNavigate is read through State, so a later call still sees whichever navigate callback
 * the State holds then, which may be null.
 */
internal class OpenPayTypePickerAction(
    private val cacheBookId: Long,
    private val scope: CoroutineScope,
    private val param: MutableState<DailyStatisticsParams>,
    private val smoothList: SmoothPagedListDataSource<DailyItemData>,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val pageNum: MutableIntState,
    private val condition: MutableState<DailyStatisticsCondition>,
    private val summaryData: MutableState<DailySummaryData>,
    private val billList: MutableState<List<DailyItemData>>,
    private val lastPage: MutableState<Boolean>,
    private val callbackRecords: Map<String, Pair<String, String>>,
    private val latestOnNavigate: State<((String, Map<String, Any?>?) -> Unit)?>,
) : () -> Unit {
    /**
     * Takes no input and forwards the fourteen captured values unchanged, in constructor order.
     */
    override fun invoke() = openPayTypePicker(
        cacheBookId, scope, param, smoothList, loading, loadingMore,
        refreshing, pageNum, condition, summaryData, billList, lastPage,
        callbackRecords, latestOnNavigate,
    )
}
