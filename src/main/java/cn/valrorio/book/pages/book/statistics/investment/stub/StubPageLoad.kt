/*
 * Loads the stub page list by handing the logger and all eight state holders, in the same order,
 * to getList; being suspend, it must run inside a coroutine.
 */
package cn.valrorio.book.pages.book.statistics.investment.stub

import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

internal suspend fun loadStubPageList(
    logger: Logger,
    book: MutableState<StubInvestmentBook?>,
    detailList: MutableState<List<InvestmentStubItem?>?>,
    loading: MutableState<Boolean?>,
    account: MutableState<StubInvestmentAccount?>,
    type: MutableState<String?>,
    targetUserId: MutableState<Long?>,
    targetName: MutableState<String?>,
    isSort: MutableState<Boolean?>,
) {
    getList(logger, book, detailList, loading, account, type, targetUserId, targetName, isSort)
}
