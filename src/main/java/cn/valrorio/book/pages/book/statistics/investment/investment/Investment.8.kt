package cn.valrorio.book.pages.book.statistics.investment.investment

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentFilterSelectedTagItem
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentListItem
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentStatSummaryData
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Dates are written back in this pattern, so an adjusted end date keeps the same text format as
 * the other date states.
 */
private val DateFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")

// Show-more toggle for the investment page: reloads the list, or, when the date range is
// longer than allowed, opens a dialog that offers to shorten the end date before reloading.
private fun onToggleShowMore(
    scope: CoroutineScope,
    showMore: MutableState<Boolean>,
    source: SmoothPagedListDataSource<InvestmentListItem>,
    logger: Logger,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageIndex: MutableIntState,
    total: MutableIntState,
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
    summary: MutableState<InvestmentStatSummaryData>,
    summaryVersion: MutableIntState,
    payTypes: MutableState<List<String>>,
    payTypeOptions: MutableState<List<InvestmentPayTypeOption>>,
    isLastPage: MutableState<Boolean>,
    selectedList: MutableState<List<InvestmentFilterSelectedTagItem>>
) {
    // Collapsing skips the range check and always reloads, because the shorter view is never
    // limited by the date range.
    if (showMore.value) {
        showMore.value = false
        scope.launch {
            reload(
                source, logger, loading, refreshing, pageIndex, total,
                showMore, book, billType, dateType, startDate, endDate,
                account, selectedPayTypeAccountId, checked, persons, payPersons,
                items, list, summary, summaryVersion,
                payTypes, payTypeOptions, isLastPage, selectedList, "dialog"
            )
        }
    } else {
        if (checkDays(startDate, endDate)) {
            // The flag is set before the launch so that reload, which gets the same state, already
            // sees the expanded view.
            showMore.value = true
            scope.launch {
                reload(
                    source, logger, loading, refreshing, pageIndex, total,
                    showMore, book, billType, dateType, startDate, endDate,
                    account, selectedPayTypeAccountId, checked, persons, payPersons,
                    items, list, summary, summaryVersion,
                    payTypes, payTypeOptions, isLastPage, selectedList, "dialog"
                )
            }
        } else {
            // The range exceeds one year: on confirm, the end date becomes 364 days after the start date.
            Uni.showModal(
                title = "提示",
                content = "细分项目的流水统计最大筛选一年日期范围",
                cancelText = "取消",
                confirmText = "确定",
            ) { res ->
                if (res.confirm) {
                    // If the start date cannot be parsed, today is used as the base instead, so
                    // confirming still yields a valid end date.
                    val start = startDate.value.parseDateOrNull()
                    // With 364 days added, start and end together cover 365 days, counting both
                    // ends.
                    val adjustedEnd = (start ?: LocalDate.now()).plusDays(364).format(DateFormatter)
                    // The end date is replaced before reload so the new query uses the shortened
                    // range; on cancel nothing changes and no reload runs.
                    endDate.value = adjustedEnd
                    showMore.value = true
                    scope.launch {
                        reload(
                            source, logger, loading, refreshing, pageIndex, total,
                            showMore, book, billType, dateType, startDate, endDate,
                            account, selectedPayTypeAccountId, checked, persons, payPersons,
                            items, list, summary, summaryVersion,
                            payTypes, payTypeOptions, isLastPage, selectedList, "dialog"
                        )
                    }
                }
            }
        }
    }
}
