/*
 * Wraps the assess page's clear-selection handling in an object that can stand in for a
 * no-argument lambda. Each call forwards the captured state holders, scope and list source to
 * assessPageOnClearSelectedClick. Unlike the brand-pick, filter and sort actions, it takes no
 * callbackRecords or latestOnNavigate, so this path gives the handler nothing to navigate with.
 */
package cn.valrorio.book.pages.book.assess.assess

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.services.StockCondition
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.PersonFilterRef
import cn.valrorio.common.models.StockFilterParams
import cn.valrorio.common.models.StockStatisticsData

import kotlinx.coroutines.CoroutineScope

// Callable reference to the assess page's clear-selection handler, bound to the page state.
internal class AssessClearSelectedAction(
    private val scope: CoroutineScope,
    private val param: MutableState<StockFilterParams>,
    private val searchText: MutableState<String>,
    private val smoothList: SmoothPagedListDataSource<Bill>,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val pendingLoadMode: MutableState<LoadMode>,
    private val refreshing: MutableState<Boolean>,
    private val billList: MutableState<List<Bill>>,
    private val currentBookId: MutableState<Long>,
    private val memberRole: MutableState<String>,
    private val canManagePermission: MutableState<Boolean>,
    private val createAssess: MutableState<Boolean>,
    private val pageNum: MutableIntState,
    private val getcarPersonOptions: MutableState<List<PersonFilterRef>>,
    private val condition: MutableState<StockCondition>,
    private val noMore: MutableState<Boolean>,
    private val statLoading: MutableState<Boolean>,
    private val statistics: MutableState<StockStatisticsData>
) : () -> Unit {
    /**
     * Calling the instance as a function runs this body. Nothing is checked or cached here.
     */
    override fun invoke() {
        // Here scope comes first, matching this constructor rather than the sibling actions where
        // param leads. Several arguments share a type, so a swapped position still compiles but
        // passes the wrong state.
        assessPageOnClearSelectedClick(scope, param, searchText, smoothList, loading, loadingMore, pendingLoadMode, refreshing, billList, currentBookId, memberRole, canManagePermission, createAssess, pageNum, getcarPersonOptions, condition, noMore, statLoading, statistics)
    }
}
