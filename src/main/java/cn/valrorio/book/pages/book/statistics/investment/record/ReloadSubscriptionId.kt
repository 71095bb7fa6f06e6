/*
 * Suspending helper that hands its logger and all seven state holders to getList by name and
 * unchanged, and has no logic of its own, so any reload behavior comes from getList.
 */
package cn.valrorio.book.pages.book.statistics.investment.record

import androidx.compose.runtime.MutableState
import cn.valrorio.core.utils.Logger

private suspend fun reloadSubscriptionId(
    logger: Logger,
    book: MutableState<RecordInvestmentBook>,
    detailList: MutableState<List<InvestmentRecordItem>>,
    loading: MutableState<Boolean>,
    account: MutableState<RecordInvestmentAccount>,
    type: MutableState<String>,
    userId: MutableState<Long>,
    name: MutableState<String>,
) {
    getList(
        logger = logger,
        book = book,
        detailList = detailList,
        loading = loading,
        account = account,
        type = type,
        userId = userId,
        name = name,
    )
}
