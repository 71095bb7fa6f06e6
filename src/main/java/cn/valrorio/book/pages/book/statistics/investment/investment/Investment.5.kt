package cn.valrorio.book.pages.book.statistics.investment.investment

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentFilterSelectedTagItem
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentListItem
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentStatSummaryData
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

private const val INVESTMENT_LOADING_TOAST = "加载中..."

// Reloads the first page of records and the summary; the summary is fetched in parallel
// and applied again once it arrives.
suspend fun reload(
    source: SmoothPagedListDataSource<InvestmentListItem>,
    logger: Logger,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    page: MutableIntState,
    total: MutableIntState,
    showMore: MutableState<Boolean>,
    book: MutableState<InvestmentBook?>,
    billType: MutableState<String>,
    dateType: MutableState<String>,
    startDate: MutableState<String?>,
    endDate: MutableState<String?>,
    account: MutableState<InvestmentAccount?>,
    selectedPayTypeAccountId: MutableState<Long>,
    checked: MutableState<String>,
    persons: MutableState<List<InvestmentPerson>>,
    payPersons: MutableState<List<InvestmentPerson>>,
    items: MutableState<List<String>>,
    list: MutableState<List<InvestmentListItem>>,
    summary: MutableState<InvestmentStatSummaryData?>,
    summaryVersion: MutableIntState,
    payTypes: MutableState<List<String>>,
    payTypeOptions: MutableState<List<InvestmentPayTypeOption>>,
    isLastPage: MutableState<Boolean>,
    selectedList: MutableState<List<InvestmentFilterSelectedTagItem>>,
    mode: String? = null
) {
    // A reload already in flight wins. A pull-to-refresh that arrives now still has to clear its
    // spinner, because nothing else will.
    if (isLoading(loading) || source.loading) {
        if (mode == "refresh") {
            setRefreshing(refreshing, false)
        }
        return
    }

    // Marks the source as loading before the first suspension point, so a second caller hits the
    // guard above instead of starting a parallel first page.
    source.beginFirstPage()
    setLoading(loading, true)
    if (mode == "refresh") {
        setRefreshing(refreshing, true)
    }

    val shouldShowDialog = mode == "dialog"
    if (shouldShowDialog) {
        Uni.showLoading(INVESTMENT_LOADING_TOAST)
    }

    try {
        setPage(page, 1)
        setTotal(total, 0)

        // If either the records or the summary request throws, the scope cancels the other one and
        // control goes to the catch below.
        coroutineScope {
            val summaryDeferred = async {
                loadSummary(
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
                )
            }

            val result = fetchRecords(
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
                items = items,
                page = 1
            )
            source.initialize(result.toSmoothPagedListPage())

            setList(list, result.list)
            result.summary?.let { setSummary(summary, summaryVersion, it) }
            setPayTypes(payTypes, result.payTypes)
            setPayTypeOptions(payTypeOptions, result.payTypeOptions)
            // Must run after the options are stored, since it reads the new payTypeOptions.
            syncSelectedPayTypeAccountId(account, selectedPayTypeAccountId, payTypeOptions)
            setLastPage(isLastPage, result.isLastPage)
            setTotal(total, result.total)
            rebuildSelectedList(persons, payPersons, items, checked, selectedList)

            // Awaited last so the list is shown without waiting on the summary. A non-null result
            // here replaces the summary that came with the records.
            summaryDeferred.await()?.let { setSummary(summary, summaryVersion, it) }
        }
    } catch (error: Exception) {
        // Falls back to logging the exception itself when it has no message.
        logger.error("[InvestmentFlow] reload failed", error.message ?: error)
    } finally {
        // Only the dialog mode showed the loading toast, so only it hides one.
        if (shouldShowDialog) {
            Uni.hideLoading()
        }
        // Cleared on every path; a flag left set would make every later reload return at the
        // guard.
        setLoading(loading, false)
        setRefreshing(refreshing, false)
    }
}
