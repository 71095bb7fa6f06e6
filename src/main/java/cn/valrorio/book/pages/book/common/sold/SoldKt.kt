package cn.valrorio.book.pages.book.common.sold

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.services.SoldCondition
import cn.valrorio.book.services.bookSoldBillService
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.SoldFilterParams
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Starts the first-page load of the sold bill list, guarded by the loading flags, and applies the result.
// Results of a request that is no longer the latest one are dropped.
private fun loadFirstPage(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    requestSerial: MutableState<Long>,
    pageNum: MutableIntState,
    logger: Logger,
    soldParams: MutableState<SoldFilterParams>,
    billList: MutableState<List<Bill>>,
    noMore: MutableState<Boolean>,
    soldCondition: MutableState<SoldCondition>,
    initialTargetApplied: MutableState<Boolean>,
    selected: MutableState<Boolean>,
    wholesale: MutableState<Boolean>,
    targetId: MutableState<Long>,
    selectedBillIds: MutableState<List<Long>>,
    latestOnShareBillsChange: State<(SoldSoldShareBillsPayload) -> Unit>,
    latestOnBillsChange: State<(SoldBillsChangePayload) -> Unit>,
    latestOnSoldParamChange: State<(SoldFilterParams) -> Unit>,
    showGlobalLoading: Boolean,
    isRefresh: Boolean,
    force: Boolean
) {
    // Unless forced, skip while any load is running, and clear the refresh spinner so a
    // pull-to-refresh does not hang.
    if (!force && (isLoading(isLoading) || isLoadingMore(isLoadingMore))) {
        if (isRefresh) setRefreshing(isRefreshing, false)
        return
    }
    // Bumping the serial before launching makes any earlier request still in flight see a mismatch
    // and drop its result.
    val requestId = nextRequestSerial(requestSerial)
    setLoading(isLoading, true)
    setRefreshing(isRefreshing, isRefresh)
    setLoadingMore(isLoadingMore, false)
    setPageNum(pageNum, 1)
    if (showGlobalLoading) {
        Uni.showLoading()
    }
    scope.launch {
        try {
            bookSoldBillService.updateSoldParams { params ->
                params.applyCommonSoldParamsFrom(getSoldParams(soldParams))
            }

            // 展示层只负责把这一页的 SoldBillListResult 拆成列表、分页状态、列表条件和首批选中。
            val result = withContext(Dispatchers.IO) {
                loadFirstPageResult()
            }
            if (requestId != getRequestSerial(requestSerial)) return@launch

            val bills = result.list
            setBillList(billList, bills)
            setPageNum(pageNum, 1)
            // A short page also ends paging. For example, 12 bills with pageSize 20 sets noMore
            // even if lastPage is false.
            setNoMore(noMore, result.lastPage || bills.size < result.pageSize)
            setSoldCondition(soldCondition, result.condition)
            applyInitialTargetSelection(
                initialTargetApplied = initialTargetApplied,
                selected = selected,
                wholesale = wholesale,
                targetId = targetId,
                selectedBillIds = selectedBillIds,
                billList = billList,
                latestOnShareBillsChange = latestOnShareBillsChange,
                sourceBills = bills,
            )
            emitBillsChange(billList, latestOnBillsChange, bills.size)
            emitSoldParamChange(latestOnSoldParamChange, soldParams)
        } catch (e: Throwable) {
            // A superseded request's failure must not wipe the list a newer request is filling.
            if (requestId != getRequestSerial(requestSerial)) return@launch
            logger.error("[CommonSold] loadFirstPage error", e.message ?: "")
            setBillList(billList, emptyList<Bill>())
            // After an error the list is not marked exhausted.
            setNoMore(noMore, false)
            emitBillsChange(billList, latestOnBillsChange, 0)
        } finally {
            // Only the latest request clears the flags, because a newer request launched meanwhile
            // still owns them.
            if (requestId == getRequestSerial(requestSerial)) {
                setLoading(isLoading, false)
                setRefreshing(isRefreshing, false)
                setLoadingMore(isLoadingMore, false)
            }
            // This runs whatever the serial, so every showLoading made by this call is paired with
            // a hide.
            if (showGlobalLoading) {
                Uni.hideLoading()
            }
        }
    }
}
