/*
 * Hands the chosen bills to cashbookCustomerMutiBillsMutiBillsPageSubmitSelected, passing along
 * the selection, the target, the callback and the navigation state without changing them.
 */
package cn.valrorio.book.pages.book.customer.muti_bills

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.core.utils.Logger

/**
 * Navigation and back callbacks come in as State holders, so the delegate reads whichever lambda
 * is current when it runs. submitting, selectedIds and the target values are mutable state, which
 * leaves the callee free to change them.
 */
internal suspend fun submitSelectedBills(
    selectedList: List<SelectableBill>,
    pageStateKey: String,
    logger: Logger,
    callbackId: MutableState<String?>,
    stockBillsCount: MutableIntState,
    targetType: MutableState<String?>,
    targetId: MutableLongState,
    latestOnNavigate: State<(String, Map<String, Any?>?) -> Unit>,
    selectedIds: MutableState<Set<Long>>,
    submitting: MutableState<Boolean>,
    latestOnBack: State<() -> Unit>
) {
    // 提交已选单据
    cashbookCustomerMutiBillsMutiBillsPageSubmitSelected(
        selectedList = selectedList,
        pageStateKey = pageStateKey,
        logger = logger,
        callbackId = callbackId,
        stockBillsCount = stockBillsCount,
        targetType = targetType,
        targetId = targetId,
        latestOnNavigate = latestOnNavigate,
        selectedIds = selectedIds,
        submitting = submitting,
        latestOnBack = latestOnBack
    )
}
