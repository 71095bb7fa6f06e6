package cn.valrorio.book.pages.book.statistics.investment.investment

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentFilterSelectedTagItem
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentListItem
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentStatSummaryData
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Deletes the pending balance record on the server and reloads the list on success;
// the pending record is cleared once the request has finished, whatever its outcome.
private fun deleteBalanceRecord(
    scope: CoroutineScope,
    pendingDeleteRecord: MutableState<PendingDeleteRecord>,
    logger: Logger,
    book: MutableState<InvestmentBook>,
    smoothList: SmoothPagedListDataSource<InvestmentListItem>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageIndex: MutableIntState,
    total: MutableIntState,
    hasMore: MutableState<Boolean>,
    billType: MutableState<String>,
    dateType: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    account: MutableState<InvestmentAccount>,
    selectedPayTypeAccountId: MutableState<Long>,
    selectedInvestor: MutableState<String>,
    investors: MutableState<List<InvestmentPerson>>,
    payPersons: MutableState<List<InvestmentPerson>>,
    topper: MutableState<List<String>>,
    list: MutableState<List<InvestmentListItem>>,
    statSummary: MutableState<InvestmentStatSummaryData>,
    lastLoadedStatSummaryVersion: MutableIntState,
    payTypes: MutableState<List<String>>,
    payTypeOptions: MutableState<List<InvestmentPayTypeOption>>,
    lastPage: MutableState<Boolean>,
    filterSelectedList: MutableState<List<InvestmentFilterSelectedTagItem>>
) {
    val current = pendingDeleteRecord(pendingDeleteRecord)
    // A non-positive id means nothing is pending, so no request is sent, no loading indicator is
    // shown and the pending record is left as it is.
    if (current.id <= 0L) return
    scope.launch {
        Uni.showLoading("加载中...")
        try {
            // The request runs on the IO dispatcher, while the loading, toast and list-reload
            // calls stay on the scope's own dispatcher. The request reads the pending record from
            // the state holder when it runs, not from the snapshot checked above.
            val response = withContext(Dispatchers.IO) {
                deleteBalanceRecordResponse(
                    pendingDeleteRecord = pendingDeleteRecord,
                    book = book
                )
            }
            // Any response code other than 200 counts as a failure. The server message is shown,
            // or the fallback text when there is none.
            if (responseCode(response) != 200) {
                Uni.hideLoading()
                Uni.showToast(responseMsg(response, "删除失败"))
            } else {
                Uni.hideLoading()
                Uni.showToast("删除成功")
                // The list is reloaded only after a successful delete, so the list and its stat
                // summary reflect the removed record.
                reloadList(
                    smoothList = smoothList,
                    logger = logger,
                    loading = loading,
                    refreshing = refreshing,
                    pageIndex = pageIndex,
                    total = total,
                    hasMore = hasMore,
                    book = book,
                    billType = billType,
                    dateType = dateType,
                    startDate = startDate,
                    endDate = endDate,
                    account = account,
                    selectedPayTypeAccountId = selectedPayTypeAccountId,
                    selectedInvestor = selectedInvestor,
                    investors = investors,
                    payPersons = payPersons,
                    topper = topper,
                    list = list,
                    statSummary = statSummary,
                    lastLoadedStatSummaryVersion = lastLoadedStatSummaryVersion,
                    payTypes = payTypes,
                    payTypeOptions = payTypeOptions,
                    lastPage = lastPage,
                    filterSelectedList = filterSelectedList,
                    reason = "normal"
                )
            }
        } catch (e: Exception) {
            // Falls back to the exception itself when it has no message. The loading indicator is
            // hidden here too, because the success and failure branches are skipped when the
            // request throws.
            logger.error("[InvestmentFlow] delete balance failed", e.message ?: e)
            Uni.hideLoading()
            Uni.showToast("网络异常，请稍后再试")
        } finally {
            // Clearing in finally resets the pending record after success, server failure or an
            // exception alike.
            setPendingDeleteRecord(pendingDeleteRecord, PendingDeleteRecord())
        }
    }
}

/**
 * Second confirmation step. It warns how the account balance will change, and only a confirm sends
 * the delete.
 */
private fun showDeleteBalanceStep2(
    pendingDeleteRecord: MutableState<PendingDeleteRecord>,
    scope: CoroutineScope,
    logger: Logger,
    book: MutableState<InvestmentBook>,
    smoothList: SmoothPagedListDataSource<InvestmentListItem>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageIndex: MutableIntState,
    total: MutableIntState,
    hasMore: MutableState<Boolean>,
    billType: MutableState<String>,
    dateType: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    account: MutableState<InvestmentAccount>,
    selectedPayTypeAccountId: MutableState<Long>,
    selectedInvestor: MutableState<String>,
    investors: MutableState<List<InvestmentPerson>>,
    payPersons: MutableState<List<InvestmentPerson>>,
    topper: MutableState<List<String>>,
    list: MutableState<List<InvestmentListItem>>,
    statSummary: MutableState<InvestmentStatSummaryData>,
    lastLoadedStatSummaryVersion: MutableIntState,
    payTypes: MutableState<List<String>>,
    payTypeOptions: MutableState<List<InvestmentPayTypeOption>>,
    lastPage: MutableState<Boolean>,
    filterSelectedList: MutableState<List<InvestmentFilterSelectedTagItem>>
) {
    val current = pendingDeleteRecord(pendingDeleteRecord)
    // Deleting a "支出" record raises the balance. Every other status is worded as lowering it.
    val content = if (current.saleStatus == "支出") {
        "确定删除吗？删除之后此账户余额将增加${current.moneyStr}元。"
    } else {
        "确定删除吗？删除之后此账户余额将减少${current.moneyStr}元。"
    }
    Uni.showModal(
        title = "提示",
        content = content,
        cancelText = "取消",
        confirmText = "确定",
        complete = { result ->
            if (result.confirm) {
                deleteBalanceRecord(
                    scope = scope,
                    pendingDeleteRecord = pendingDeleteRecord,
                    logger = logger,
                    book = book,
                    smoothList = smoothList,
                    loading = loading,
                    refreshing = refreshing,
                    pageIndex = pageIndex,
                    total = total,
                    hasMore = hasMore,
                    billType = billType,
                    dateType = dateType,
                    startDate = startDate,
                    endDate = endDate,
                    account = account,
                    selectedPayTypeAccountId = selectedPayTypeAccountId,
                    selectedInvestor = selectedInvestor,
                    investors = investors,
                    payPersons = payPersons,
                    topper = topper,
                    list = list,
                    statSummary = statSummary,
                    lastLoadedStatSummaryVersion = lastLoadedStatSummaryVersion,
                    payTypes = payTypes,
                    payTypeOptions = payTypeOptions,
                    lastPage = lastPage,
                    filterSelectedList = filterSelectedList
                )
            } else {
                // On cancel the pending record is cleared, so a later confirmation cannot act on
                // this record.
                setPendingDeleteRecord(pendingDeleteRecord, PendingDeleteRecord())
            }
        }
    )
}
