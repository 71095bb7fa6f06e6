/*
 * Has the same parameters and body as myReloadCoroutine11: it suspends on reload with every
 * argument forwarded by position and keeps no state of its own. It can only run inside a coroutine
 * or another suspend function.
 */
package cn.valrorio.book.pages.book.customer.customer.components.my

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.core.utils.Logger

/** Reloads the customer list, leaving the reload flags at their defaults. */
internal suspend fun myReloadCoroutine12(
    listState: LazyListState,
    dataList: MutableState<List<CustomerListItem>>,
    condition: MutableState<MyCondition>,
    isLoading: MutableState<Boolean>,
    pendingReload: MutableState<Boolean>,
    needsReload: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    listUiState: CustomerListUiState,
    state: MyPageState,
    logger: Logger,
    book: MutableState<MyBookInfo>,
    param: MutableState<MyParam>,
    tipMode: String,
    firstLoading: MutableState<Boolean>,
    errIndex: MutableIntState,
) {
    // Failures from reload are not caught here and go on to the caller. isLoading through
    // loadingMore share one type, so their positions must match reload's parameter list exactly.
    reload(listState, dataList, condition, isLoading, pendingReload, needsReload, refreshing, loadingMore, listUiState, state, logger, book, param, tipMode, firstLoading, errIndex)
}
