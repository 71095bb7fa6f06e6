/*
 * Suspending entry point for the customer approve action. It forwards page state unchanged to
 * approve: loading flag, customer, book id, the delete and fail lists, current tab, storage key
 * and back handler.
 */
package cn.valrorio.book.pages.book.customer.create

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CoroutineScope

suspend fun customerApprove(
    actionLoading: MutableState<Boolean>,
    customer: MutableState<Map<String, Any>?>,
    bookId: MutableState<Long>,
    scope: CoroutineScope,
    logger: Logger,
    isCreate: MutableState<Boolean>,
    delList: MutableState<List<Map<String, Any>?>?>,
    failList: MutableState<List<Map<String, Any>?>?>,
    currentTab: MutableIntState,
    storage: StorageUtil,
    pageStateKey: String,
    finishingPage: MutableState<Boolean>,
    latestOnBack: State<() -> Unit>,
) {
    // All thirteen parameters pass through in declaration order. The trailing true is the only
    // value this function supplies itself, so callers of customerApprove cannot choose it.
    approve(
        actionLoading,
        customer,
        bookId,
        scope,
        logger,
        isCreate,
        delList,
        failList,
        currentTab,
        storage,
        pageStateKey,
        finishingPage,
        latestOnBack,
        true
    )
}
