package cn.valrorio.book.pages.book.statistics.investment.investment

import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentStatSummaryData
import cn.valrorio.core.utils.Logger

// Fetches only the summary for the current filters.
internal suspend fun reloadSummaryDeferred(
    logger: Logger,
    showMore: MutableState<Boolean>,
    book: MutableState<InvestmentBook>,
    billType: MutableState<String>,
    dateType: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    account: MutableState<InvestmentAccount>,
    selectedPayTypeAccountId: MutableState<Long?>,
    checked: MutableState<String>,
    persons: MutableState<List<InvestmentPerson>>,
    payPersons: MutableState<List<InvestmentPerson>>,
    items: MutableState<List<String>>,
): InvestmentStatSummaryData =
    investmentPageContentFetchSummaryOnly(
        logger,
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
        items
    )
