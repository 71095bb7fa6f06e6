/*
 * Bundles the screen's filter, search, selection, loading, scroll and result state holders with a
 * coroutine scope into a no-argument callable, and each invocation hands them all to
 * clearSelected. The holders are captured as objects rather than as their values, so every call
 * passes whatever they contain at that moment.
 */
package cn.valrorio.book.pages.book.daily.statistics

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.services.DailyStatisticsBillsGroup
import cn.valrorio.book.services.DailyStatisticsBillsTopData
import cn.valrorio.common.models.DailyFilterParams

import kotlinx.coroutines.CoroutineScope

internal class ClearSelected(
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
) : () -> Unit {
    override fun invoke() {
        // loading and showLoadingMask share a type, and so do costData and saleData, so swapping
        // either pair in this call would still compile.
        clearSelected(queryParams, searchText, selectedList, refreshToken, scope, loading, showLoadingMask, listState, topData, costData, saleData)
    }
}
