/*
 * Works out the page number after the current pageIndex and passes it, with all of the stock list
 * and paging state, to cashbookCustomerMutiBillsMutiBillsPageLoadStockPage with append set to
 * true.
 */
package cn.valrorio.book.pages.book.customer.muti_bills

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

internal suspend fun loadNextStockPage(
    logger: Logger,
    targetId: MutableLongState,
    stockList: MutableState<List<SelectableBill>>,
    stockBillsCount: MutableIntState,
    noMore: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    pageLoading: MutableState<Boolean>,
    pageIndex: MutableIntState
) {
    // 加载下一页库存
    val nextPage = pageIndex.intValue + 1
    // Example: with pageIndex at 2 this asks for page 3. Nothing here writes pageIndex; it goes to
    // the loader as state together with the separate page number.
    cashbookCustomerMutiBillsMutiBillsPageLoadStockPage(
        logger = logger,
        targetId = targetId,
        stockList = stockList,
        stockBillsCount = stockBillsCount,
        noMore = noMore,
        loadingMore = loadingMore,
        pageLoading = pageLoading,
        pageIndex = pageIndex,
        page = nextPage,
        append = true
    )
}
