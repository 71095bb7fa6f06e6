/*
 * Packages the select-all action as a no-argument callback object that forwards its captured
 * scope, query parameters, bill list, paged data source and loading, paging, condition and summary
 * state to onSelectAllClick each time it is invoked.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.all

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.statistics.statistics.components.all.components.StatStatisticsSummaryData
import cn.valrorio.book.services.AllCondition
import cn.valrorio.book.services.AllQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill

import kotlinx.coroutines.CoroutineScope

/**
 * Unlike the sibling handlers, billList sits third here; arguments are positional, so keep this
 * order matching onSelectAllClick's parameters.
 */
internal class OnSelectAllClick(
    private val scope: CoroutineScope,
    private val param: MutableState<AllQueryParams>,
    private val billList: MutableState<List<Bill>>,
    private val smoothList: SmoothPagedListDataSource<Bill>,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val pageNum: MutableIntState,
    private val condition: MutableState<AllCondition>,
    private val summaryData: MutableState<StatStatisticsSummaryData>,
    private val lastPage: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        onSelectAllClick(
            scope,
            param,
            billList,
            smoothList,
            loading,
            loadingMore,
            refreshing,
            pageNum,
            condition,
            summaryData,
            lastPage,
        )
    }
}
