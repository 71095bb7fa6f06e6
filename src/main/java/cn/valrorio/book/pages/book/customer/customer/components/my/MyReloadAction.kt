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
