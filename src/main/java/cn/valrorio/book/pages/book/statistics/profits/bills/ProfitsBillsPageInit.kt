/*
 * Sets up the member's sold-bills page from route data, then either reuses cached results or
 * starts the first load. After checking the route and book id, it derives a scene key for the book
 * and member and picks filter parameters from the filter cache, then a saved snapshot, then
 * defaults. It then writes the shared Compose states and marks the route ready. Only when the
 * snapshot was loaded with an equal filter does it skip loadBills.
 */
package cn.valrorio.book.pages.book.statistics.profits.bills

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.book.services.SoldCondition
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.SoldData
import cn.valrorio.common.models.SoldFilterParams
import cn.valrorio.common.utils.Uni

internal suspend fun profitsBillsPageInit(
    initialRouteResult: RouteParamResult,
    initialPayload: ProfitsBillsRoutePayload,
    initialBookId: Long,
    latestOnBack: State<() -> Unit>,
    currentBookId: MutableState<Long>,
    memberRole: MutableState<String>,
    memberTarget: MutableState<MemberTarget>,
    filterSceneKey: MutableState<String>,
    pageTitle: MutableState<String>,
    filterParams: MutableState<SoldFilterParams>,
    routeReady: MutableState<Boolean>,
    initialLoaded: MutableState<Boolean>,
    lastPage: MutableState<Boolean>,
    smoothList: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    condition: MutableState<SoldCondition>,
    pageNum: MutableIntState,
    billList: MutableState<List<Bill>>,
    billData: MutableState<SoldData>
) {
    // On invalid route parameters it shows a toast, runs the latest back handler and returns
    // before any state is written.
    if (!initialRouteResult.valid) {
        Uni.showFailToast("页面参数错误")
        latestOnBack.value.invoke()
        return
    }

    val bookId = initialBookId
    // A book id of 0 or below is handled the same way, so no page state is ever built around a
    // non-positive id.
    if (bookId <= 0L) {
        Uni.showFailToast("账本信息异常")
        latestOnBack.value.invoke()
        return
    }

    val targetUserId = initialPayload.userId
    val targetDisplayName = initialPayload.displayName
    val memberTargetValue = MemberTarget(userId = targetUserId, name = targetDisplayName)
    val sceneKey = buildProfitsBillsFilterSceneKey(bookId = bookId, target = memberTargetValue)
    val snapshot = profitsBillsPageStateCache[sceneKey]
    // A blank start date becomes a placeholder and a blank end date becomes today's date string.
    val defaultStartYearMonth = initialPayload.startDate.ifBlank { "----/--/--" }
    val defaultEndYearMonth = initialPayload.endDate.ifBlank { todayString() }
    val defaultFilter = createDefaultSoldParams()
        .copy(
            pageIndex = 1,
            positive = "销售日期从近到远",
            dateType = initialPayload.dateType.ifBlank { "销售日期" },
            startDate = defaultStartYearMonth,
            endDate = defaultEndYearMonth
        )
    val cachedFilterParams = profitsBillsFilterParamsCache[sceneKey]?.deepCopyForProfitsBills()
    val normalizedCachedFilterParams = cachedFilterParams?.copy(pageIndex = 1)
    val snapshotFilterParams = snapshot?.filterParams?.deepCopyForProfitsBills()?.copy(pageIndex = 1)
    // The cached and snapshot variants both have pageIndex reset to 1, so the equality check below
    // ignores how far the previous list was paged.
    val restoredFilterParams = normalizedCachedFilterParams ?: snapshotFilterParams ?: defaultFilter
    // Cached results are reused only when they were loaded with the same filter
    val shouldRestoreResult = snapshot != null &&
        snapshot.initialLoaded &&
        snapshot.smoothList != null &&
        snapshot.filterParams.deepCopyForProfitsBills().copy(pageIndex = 1) == restoredFilterParams
    currentBookId.value = bookId
    memberRole.value = initialPayload.role.ifBlank { "成员" }
    memberTarget.value = memberTargetValue
    filterSceneKey.value = sceneKey
    pageTitle.value = if (targetDisplayName.isNotBlank()) {
        "${targetDisplayName}的手机端已售页面"
    } else {
        "成员已售页面"
    }
    filterParams.value = restoredFilterParams
    // routeReady is set only after every route-derived state above has been assigned.
    routeReady.value = true

    // When restoring, the existing list and paging state are left untouched and no request is
    // made.
    if (shouldRestoreResult) {
        initialLoaded.value = true
        return
    }

    // Reset both flags before loading so the page reads as not yet loaded and not at its last
    // page.
    initialLoaded.value = false
    lastPage.value = false
    // Loads page 1 as a non-refresh load, passing the filter, member and book id computed here as
    // explicit targets.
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
        isRefresh = false,
        targetFilterParams = restoredFilterParams,
        targetMemberValue = memberTargetValue,
        targetBookIdValue = bookId
    )
}
