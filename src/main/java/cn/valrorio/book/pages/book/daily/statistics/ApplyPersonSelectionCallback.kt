/*
 * Wraps person selection as a reusable (Any?) -> Unit object. It stores the same set of page
 * states, list state and coroutine scope that the item-selection callback stores. Each call hands
 * all of them, followed by the chosen value, to applyPersonSelection. The MutableState objects are
 * shared, not copied, so later changes to those states are visible when the callback fires.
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
 * 应用人员选择的回调
 */
private class ApplyPersonSelectionCallback(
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
     * The arguments go out in the same order as the constructor lists them, with the chosen value
     * appended last.
     */
    override fun invoke(value: Any?) {
        applyPersonSelection(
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
