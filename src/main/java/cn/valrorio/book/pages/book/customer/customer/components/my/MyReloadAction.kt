/*
 * Offers two ways to trigger the same reload of the customer list, and both forward sixteen pieces
 * of list, paging, loading and page state unchanged to reload. reloadAction receives them as
 * arguments on every call. MyReloadAction captures them once in its constructor and replays them
 * on each invoke, so a caller can hold a single callable object. Neither adds logic of its own.
 * reloadAction passes its arguments by position, so its parameter order must stay in step with
 * reload's parameter order.
 */
package cn.valrorio.book.pages.book.customer.customer.components.my

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.core.utils.Logger

/**
 * 客户列表刷新动作。
 * 以默认参数调用 reload 重新加载列表。
 */
internal suspend fun reloadAction(
    listState: LazyListState,
    dataListDelegate: MutableState<List<CustomerListItem>>,
    conditionDelegate: MutableState<MyCondition>,
    isLoadingDelegate: MutableState<Boolean>,
    pendingReloadDelegate: MutableState<Boolean>,
    needsReloadDelegate: MutableState<Boolean>,
    refreshingDelegate: MutableState<Boolean>,
    loadingMoreDelegate: MutableState<Boolean>,
    listUiState: CustomerListUiState,
    state: MyPageState,
    logger: Logger,
    bookDelegate: MutableState<MyBookInfo>,
    paramDelegate: MutableState<MyParam>,
    tipMode: String,
    firstLoadingDelegate: MutableState<Boolean>,
    errIndexDelegate: MutableIntState
) = reload(
    listState, dataListDelegate, conditionDelegate, isLoadingDelegate, pendingReloadDelegate,
    needsReloadDelegate, refreshingDelegate, loadingMoreDelegate, listUiState,
    state, logger, bookDelegate, paramDelegate, tipMode,
    firstLoadingDelegate, errIndexDelegate
)

/**
 * Holds every dependency reload needs, so a caller can start a reload with a bare call. The
 * MutableState and MutableIntState fields are the caller's own instances, not copies of their
 * values. Any change reload makes through them is therefore seen by whoever created this object.
 */
internal class MyReloadAction(
    private val listState: LazyListState,
    private val dataListState: MutableState<List<CustomerListItem>>,
    private val conditionState: MutableState<MyCondition>,
    private val isLoadingState: MutableState<Boolean>,
    private val pendingReloadState: MutableState<Boolean>,
    private val needsReloadState: MutableState<Boolean>,
    private val refreshingState: MutableState<Boolean>,
    private val loadingMoreState: MutableState<Boolean>,
    private val listUiState: CustomerListUiState,
    private val pageState: MyPageState,
    private val logger: Logger,
    private val bookState: MutableState<MyBookInfo>,
    private val paramState: MutableState<MyParam>,
    private val tipMode: String,
    private val firstLoadingState: MutableState<Boolean>,
    private val errIndexState: MutableIntState
) {
    // The operator form lets an instance be called like a function, as action(). It suspends for
    // as long as reload does, so it must run inside a coroutine.
    suspend operator fun invoke() {
        // Named arguments tie each stored property to reload's parameter of the same name, so
        // reordering the constructor cannot mismatch them. pageState here is the value that
        // reloadAction calls state.
        reload(
            listState = listState,
            dataListState = dataListState,
            conditionState = conditionState,
            isLoadingState = isLoadingState,
            pendingReloadState = pendingReloadState,
            needsReloadState = needsReloadState,
            refreshingState = refreshingState,
            loadingMoreState = loadingMoreState,
            listUiState = listUiState,
            pageState = pageState,
            logger = logger,
            bookState = bookState,
            paramState = paramState,
            tipMode = tipMode,
            firstLoadingState = firstLoadingState,
            errIndexState = errIndexState
        )
    }
}
