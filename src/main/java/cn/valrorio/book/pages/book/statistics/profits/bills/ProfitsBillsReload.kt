/*
 * Reloads the member's sold bills from the first page using the current filter, as a refresh. It
 * takes the same shared state holders as the initial load and passes them all to loadBills.
 */
package cn.valrorio.book.pages.book.statistics.profits.bills

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.services.SoldCondition
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.SoldData
import cn.valrorio.common.models.SoldFilterParams

internal suspend fun reloadProfitsBills(
    filterParams: MutableState<SoldFilterParams>,
    smoothList: SmoothPagedListDataSource<Bill>,
    memberTarget: MutableState<MemberTarget>,
    currentBookId: MutableState<Long>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    condition: MutableState<SoldCondition>,
    pageNum: MutableIntState,
    lastPage: MutableState<Boolean>,
    billList: MutableState<List<Bill>>,
    billData: MutableState<SoldData>,
    initialLoaded: MutableState<Boolean>
) {
    // The target filter is the current filter with pageIndex forced to 1, so a reload never
    // resumes from a later page; filterParams itself is not changed here.
    val targetFilterParams = filterParams.value.copy(pageIndex = 1)
    // Unlike the initial load, isRefresh is true and no member or book id targets are passed.
    loadBills(
        smoothList = smoothList,
        filterParams = filterParams,
        memberTarget = memberTarget,
        currentBookId = currentBookId,
        loading = loading,
        refreshing = refreshing,
        loadingMore = loadingMore,
        condition = condition,
        pageNum = pageNum,
        lastPage = lastPage,
        billList = billList,
        billData = billData,
        initialLoaded = initialLoaded,
        pageNumValue = 1,
        isRefresh = true,
        targetFilterParams = targetFilterParams
    )
}
