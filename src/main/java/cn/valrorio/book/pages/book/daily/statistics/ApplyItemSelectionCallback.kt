/*
 * Wraps item selection as a reusable (Any?) -> Unit object. The constructor captures the page's
 * filter, search, tag, refresh, loading, list-scroll and derived-data state holders, along with a
 * coroutine scope. Each invocation forwards all of them, plus the selected value, to
 * applyItemSelection. Because the holders are kept rather than their values, every call works on
 * whatever those states contain at that moment.
 */
package cn.valrorio.book.pages.book.daily.statistics

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.services.DailyStatisticsBillsGroup
import cn.valrorio.book.services.DailyStatisticsBillsTopData
import cn.valrorio.common.models.DailyFilterParams

import kotlinx.coroutines.CoroutineScope

/**
 * 应用分类选择的回调
 */
private class ApplyItemSelectionCallback(
    private val queryParams: MutableState<DailyFilterParams>,
    private val searchText: MutableState<String>,
    private val selectedList: MutableState<List<StatisticsDailySelectedTag>>,
    private val refreshToken: MutableIntState,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val showLoadingMask: MutableState<Boolean>,
    private val listState: LazyListState,
    private val topData: MutableState<DailyStatisticsBillsTopData>,
    private val costData: MutableState<DailyStatisticsBillsGroup>,
    private val saleData: MutableState<DailyStatisticsBillsGroup>
) : (Any?) -> Unit {
    /**
     * The incoming value is untyped here and is passed through untouched as the last argument.
     */
    override fun invoke(value: Any?) {
        applyItemSelection(
            queryParams,
            searchText,
            selectedList,
            refreshToken,
            scope,
            loading,
            showLoadingMask,
            listState,
            topData,
            costData,
            saleData,
            value
        )
    }
}
