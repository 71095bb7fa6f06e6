/*
 * Packages search submission as a no-argument callback. It holds the search text, filters,
 * selected tags, refresh counter, scope, loading flags, list state and derived statistics holders,
 * and each call passes them to onSearchSubmit. Because the holders are kept rather than copied, a
 * submit works on the values current at call time.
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
 * 搜索提交
 */
private class OnSearchSubmitCallback(
    private val searchText: MutableState<String>,
    private val queryParams: MutableState<DailyFilterParams>,
    private val selectedList: MutableState<List<StatisticsDailySelectedTag>>,
    private val refreshToken: MutableIntState,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val showLoadingMask: MutableState<Boolean>,
    private val listState: LazyListState,
    private val topData: MutableState<DailyStatisticsBillsTopData>,
    private val costData: MutableState<DailyStatisticsBillsGroup>,
    private val saleData: MutableState<DailyStatisticsBillsGroup>
) : () -> Unit {
    /**
     * Unlike the selection callbacks, no value is passed in, so only the captured holders reach
     * onSearchSubmit.
     */
    override fun invoke() {
        onSearchSubmit(
            searchText,
            queryParams,
            selectedList,
            refreshToken,
            scope,
            loading,
            showLoadingMask,
            listState,
            topData,
            costData,
            saleData
        )
    }
}
