package cn.valrorio.book.pages.book.statistics.investment.investment

import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentStatSummaryData
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Fetches only the investment summary for the current filters; returns null on a non-200 response
// or on any exception, logging either case.
private suspend fun fetchSummaryOnly(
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
): InvestmentStatSummaryData? {
    // runCatching catches every Throwable, including coroutine cancellation, so a cancelled fetch
    // also ends as a logged null.
    return runCatching {
        // Building the request and posting it run on the IO dispatcher; the response check and
        // mapping run back on the caller's context.
        val body = withContext(Dispatchers.IO) {
            requestBody(showMore, book, billType, dateType, startDate, endDate, account, selectedPayTypeAccountId, checked, persons, payPersons, items, null)
                .let { httpManager.post("accountBook/get/investment/data/v2", it) }
        }
        if (responseCode(body) == 200) {
            toInvestmentSummaryData(unwrapSummaryData(body["data"]))
        } else {
            logger.warn("[InvestmentFlow] fetch summary failed code=${responseCode(body)} msg=${responseMsg(body, "")}")
            null
        }
    }.getOrElse {
        // Logs the throwable itself when it has no message.
        logger.error("[InvestmentFlow] fetch summary exception", it.message ?: it)
        null
    }
}
