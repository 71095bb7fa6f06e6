/*
 * Bundles a sale-type label picker controller with the screen's filter, selection, loading and
 * result state into a no-argument callable, and each invocation forwards them to onSaleTypePick.
 * Unlike the other pick callables, it takes no navigation inputs or callback records.
 */
package cn.valrorio.book.pages.book.daily.statistics

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.services.DailyStatisticsBillsGroup
import cn.valrorio.book.services.DailyStatisticsBillsTopData
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.models.DailyFilterParams

import kotlinx.coroutines.CoroutineScope

/**
 * The controller is captured once at construction, and the state holders are read live on each
 * call.
 */
internal class OnSaleTypePick(
    private val saleTypePickerController: LabelPickerController,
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
        // The controller must stay first; costData and saleData share a type, so swapping them
        // would compile unnoticed.
        onSaleTypePick(saleTypePickerController, queryParams, searchText, selectedList, refreshToken, scope, loading, showLoadingMask, listState, topData, costData, saleData)
    }
}
