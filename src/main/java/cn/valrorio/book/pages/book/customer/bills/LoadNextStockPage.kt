/*
 * Loads the page after the current pageIndex and adds it to the stock list, using the same state
 * objects that initializeStockPage passes to loadStockPage.
 */
package cn.valrorio.book.pages.book.customer.bills

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

/**
 * The page number comes from pageIndex, e.g. page 3 is requested after page 2 has loaded; the
 * trailing true flag is what sets this call apart from the page-1 load.
 */
internal suspend fun loadNextStockPage(
    logger: Logger,
    targetId: MutableLongState,
    stockList: MutableState<List<SelectableBill>>,
    noMore: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    pageLoading: MutableState<Boolean>,
    pageIndex: MutableIntState,
    selectedBillId: MutableLongState,
    selectedRaw: MutableState<Map<String, Any?>?>,
) {
    // 追加加载下一页
    loadStockPage(
        logger,
        targetId,
        stockList,
        noMore,
        loadingMore,
        pageLoading,
        pageIndex,
        selectedBillId,
        selectedRaw,
        pageIndex.intValue + 1,
        true,
    )
}
