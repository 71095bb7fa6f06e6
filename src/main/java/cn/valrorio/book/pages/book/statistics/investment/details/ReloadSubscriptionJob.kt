/*
 * Runs one full reload for the details page. It reads the current book and account from their
 * States, then loadAllDataSafely loads the data. The results come back through callbacks, each of
 * which writes one State.
 */
package cn.valrorio.book.pages.book.statistics.investment.details

import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

/**
 * 重新加载任务：从 State 读取 book/account，加载全部数据并通过各写入回调写回 State。
 */
internal class ReloadSubscriptionJob(
    private val logger: Logger,
    private val bookState: MutableState<DetailsInvestmentBook>,
    private val accountState: MutableState<DetailsInvestmentAccount>,
    private val allMoneyState: MutableState<Double>,
    private val ratioRowsState: MutableState<List<InvestmentRatioRow>>,
    private val detailListState: MutableState<List<InvestmentUserStat>>,
    private val showInvestFlowState: MutableState<Boolean>,
    private val loadingState: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // Book and account are read before loading starts, so later changes to their States do not
        // affect this call. The final argument is always false.
        loadAllDataSafely(
            logger,
            readBook(bookState),
            readAccount(accountState),
            makeRatioUpdater(allMoneyState, ratioRowsState),
            { setDetailList(detailListState, it) },
            { setShowInvestFlow(showInvestFlowState, it) },
            { setLoading(loadingState, it) },
            false,
        )
    }
}
