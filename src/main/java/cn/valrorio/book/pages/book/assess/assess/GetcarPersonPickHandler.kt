/*
 * Builds the no-argument callback for a getcar person pick, which hands the screen's state
 * holders, coroutine scope, callbackRecords map and navigation State to onGetcarPersonPick.
 * Creating the callback does no work; everything happens each time the returned lambda runs. The
 * holders are passed as MutableState objects rather than plain values, so each run works with the
 * same shared state and sees whatever it holds at that moment, not what it held when the lambda
 * was built.
 */
package cn.valrorio.book.pages.book.assess.assess

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.book.services.StockCondition
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.PersonFilterRef
import cn.valrorio.common.models.StockFilterParams
import cn.valrorio.common.models.StockStatisticsData

import kotlinx.coroutines.CoroutineScope

/**
 * The lambda captures these references once, so every pick reuses the same holders.
 * latestOnNavigate is passed as a State rather than as a function, so the callee gets whichever
 * navigation function the State holds when it reads it, even if it changed after this lambda was
 * created.
 */
fun getcarPersonPickHandler(
    param: MutableState<StockFilterParams>,
    searchText: MutableState<String>,
    scope: CoroutineScope,
    smoothList: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    pendingLoadMode: MutableState<LoadMode?>,
    refreshing: MutableState<Boolean>,
    billList: MutableState<List<Bill>>,
    currentBookId: MutableState<Long?>,
    memberRole: MutableState<String>,
    canManagePermission: MutableState<Boolean>,
    createAssess: MutableState<Boolean>,
    pageNum: MutableIntState,
    getcarPersonOptions: MutableState<List<PersonFilterRef>>,
    condition: MutableState<StockCondition?>,
    noMore: MutableState<Boolean>,
    statLoading: MutableState<Boolean>,
    statistics: MutableState<StockStatisticsData>,
    callbackRecords: Map<String, Pair<String, String>>,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
): () -> Unit = {
    onGetcarPersonPick(
        param = param,
        searchText = searchText,
        scope = scope,
        smoothList = smoothList,
        loading = loading,
        loadingMore = loadingMore,
        pendingLoadMode = pendingLoadMode,
        refreshing = refreshing,
        billList = billList,
        currentBookId = currentBookId,
        memberRole = memberRole,
        canManagePermission = canManagePermission,
        createAssess = createAssess,
        pageNum = pageNum,
        getcarPersonOptions = getcarPersonOptions,
        condition = condition,
        noMore = noMore,
        statLoading = statLoading,
        statistics = statistics,
        callbackRecords = callbackRecords,
        latestOnNavigate = latestOnNavigate,
    )
}
