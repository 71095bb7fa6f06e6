package cn.valrorio.book.pages.book.statistics.investment.investment

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentListItem
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentStatSummaryData
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/*
 * Check-item flow: sends the check request for one item, updates the list and
 * summary from the answer, and reports any failure to the user.
 */
private fun investmentPageContentOnCheckItem(
    scope: CoroutineScope,
    logger: Logger,
    showMore: MutableState<Boolean>,
    book: MutableState<InvestmentBook>,
    billType: MutableState<String>,
    dateType: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    account: MutableState<InvestmentAccount>,
    selectedPayTypeAccountId: MutableState<Long>,
    checked: MutableState<String>,
    persons: MutableState<List<InvestmentPerson>>,
    payPersons: MutableState<List<InvestmentPerson>>,
    items: MutableState<List<String>>,
    list: MutableState<List<InvestmentListItem>>,
    smoothList: SmoothPagedListDataSource<InvestmentListItem>,
    total: MutableIntState,
    pageIndex: MutableIntState,
    isLastPage: MutableState<Boolean>,
    summary: MutableState<InvestmentStatSummaryData>,
    summaryVersion: MutableIntState,
    item: InvestmentListItem
) {
    scope.launch {
        Uni.showLoading("加载中...")
        try {
            val param = investmentPageContentRequestBody(
                showMore,
                book,
                billType,
                dateType,
                startDate,
                endDate,
                account,
                selectedPayTypeAccountId,
                checked,
                persons,
                payPersons,
                items,
                null,
                false
            ).toMutableMap().apply {
                // The shared filter body carries item-list keys; they are dropped so the request
                // names only this one item by its id.
                remove("items")
                remove("getItems")
                put("id", item.id)
            }
            // Only the request runs on the IO dispatcher; the state writes below resume on the
            // scope's own context.
            val resp = withContext(Dispatchers.IO) { onCheckItemRequest(param) }
            // On a non-200 answer the list and summary stay untouched, and loading is hidden
            // before the toast.
            if (resp.responseCode() != 200) {
                Uni.hideLoading()
                Uni.showToast(resp.responseMsg("核对失败"))
                return@launch
            }
            // The list is rebuilt locally from the returned checked value and the active checked
            // filter rather than refetched.
            val checkedValue = resp["data"].asBoolean()
            investmentPageContentReplaceInvestmentItems(
                source = smoothList,
                list = list,
                total = total,
                pageIndex = pageIndex,
                isLastPage = isLastPage,
                items = applySingleCheckedResult(
                    source = currentItemsOf(list),
                    itemId = item.id,
                    checkedValue = checkedValue,
                    checkedFilter = checkedFilterOf(checked)
                )
            )
            // Loading is hidden before the summary refresh, so that fetch runs without the
            // spinner.
            Uni.hideLoading()
            Uni.showToast(if (checkedValue) "已核对" else "未核对")

            // A null summary leaves the previous one and its version in place.
            investmentPageContentFetchSummaryOnly(
                logger = logger,
                showMore = showMore,
                book = book,
                billType = billType,
                dateType = dateType,
                startDate = startDate,
                endDate = endDate,
                account = account,
                selectedPayTypeAccountId = selectedPayTypeAccountId,
                checked = checked,
                persons = persons,
                payPersons = payPersons,
                items = items
            )?.let { latestSummary ->
                investmentPageContentSetSummary(summary, summaryVersion, latestSummary)
            }
        } catch (e: Exception) {
            // Falls back to the exception itself when it has no message.
            logger.error("[InvestmentFlow] check item failed", e.message ?: e)
            Uni.hideLoading()
            Uni.showToast("网络异常，请稍后再试")
        }
    }
}
