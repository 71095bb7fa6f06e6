/*
 * Wraps the shared approve routine for the customer creation page, passing every piece of page
 * state through unchanged and turning off its success toast.
 */
package cn.valrorio.book.pages.book.customer.create

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CoroutineScope

/**
 * Being a suspend function, it must be called from a coroutine; the separate scope argument is not
 * used here but handed on to approve.
 */
internal suspend fun approveCustomerAction(
    actionLoading: MutableState<Boolean>,
    customer: MutableState<Map<String, Any?>>,
    bookId: MutableState<Long>,
    scope: CoroutineScope,
    logger: Logger,
    isCreate: MutableState<Boolean>,
    delList: MutableState<List<Map<String, Any?>>>,
    failList: MutableState<List<Map<String, Any?>>>,
    currentTab: MutableIntState,
    storage: StorageUtil,
    pageStateKey: String,
    finishingPage: MutableState<Boolean>,
    latestOnBack: State<() -> Unit>
) {
    // Only showSuccessToast is fixed here; every other argument is passed by name, so reordering
    // approve's parameters would not silently swap values.
    approve(
        actionLoading = actionLoading,
        customer = customer,
        bookId = bookId,
        scope = scope,
        logger = logger,
        isCreate = isCreate,
        delList = delList,
        failList = failList,
        currentTab = currentTab,
        storage = storage,
        pageStateKey = pageStateKey,
        finishingPage = finishingPage,
        latestOnBack = latestOnBack,
        showSuccessToast = false
    )
}
