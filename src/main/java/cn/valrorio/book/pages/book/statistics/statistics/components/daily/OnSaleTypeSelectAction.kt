/*
 * Packages sale-type selection as a callable object that carries the coroutine scope, the sheet
 * visibility flag and the daily panel's state holders. It forwards them, with the chosen sale type
 * string, to onSaleTypeSelect.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.daily

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.statistics.statistics.components.daily.components.DailySummaryData
import cn.valrorio.book.services.DailyStatisticsParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.DailyItemData

import kotlinx.coroutines.CoroutineScope

/**
 * As a (String) -> Unit, it fits any callback slot that takes one String.
 */
internal class OnSaleTypeSelectAction(
    private val scope: CoroutineScope,
    private val param: MutableState<DailyStatisticsParams>,
    private val showSaleTypeSheet: MutableState<Boolean>,
    private val smoothList: SmoothPagedListDataSource<DailyItemData>,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val pageNum: MutableIntState,
    private val condition: MutableState<DailyStatisticsCondition>,
    private val summaryData: MutableState<DailySummaryData>,
    private val billList: MutableState<List<DailyItemData>>,
    private val lastPage: MutableState<Boolean>,
) : (String) -> Unit {
    /**
     * showSaleTypeSheet comes after param here, unlike in the date action, and the order must
     * match onSaleTypeSelect's parameters.
     */
    override fun invoke(saleType: String) = onSaleTypeSelect(
        scope, param, showSaleTypeSheet, smoothList, loading, loadingMore,
        refreshing, pageNum, condition, summaryData, billList, lastPage, saleType,
    )
}
