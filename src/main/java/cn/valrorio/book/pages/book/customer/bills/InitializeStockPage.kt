/*
 * Prepares the stock page in two sequential suspend steps: it resolves the book name for the
 * current target, then loads stock from page 1 into the shared list, paging, loading and selection
 * states.
 */
package cn.valrorio.book.pages.book.customer.bills

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

internal suspend fun initializeStockPage(
    targetType: MutableState<String>,
    currentBookName: MutableState<String>,
    targetId: MutableLongState,
    logger: Logger,
    stockList: MutableState<List<SelectableBill>>,
    noMore: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    pageLoading: MutableState<Boolean>,
    pageIndex: MutableIntState,
    selectedBillId: MutableLongState,
    selectedRaw: MutableState<Map<String, Any?>?>,
) {
    // Fills currentBookName from targetType and targetId; it finishes before the stock request
    // starts.
    loadBookName(targetType, currentBookName, targetId)
    // 从第一页重新加载库存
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
        1,
    )
}
