/*
 * Takes an event payload and passes it to
 * cashbookCustomerMutiBillsMutiBillsPageApplySelectedTarget, together with the page's coroutine
 * scope, target, selection, stock list and paging state. Because all that state is kept as fields,
 * one instance can be handed out as a plain (Any?) -> Unit listener.
 */
package cn.valrorio.book.pages.book.customer.muti_bills

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CoroutineScope

/**
 * The fields hold state objects rather than plain values, so the callee writes to the same
 * MutableState instances the creator passed in.
 */
internal class SubscriptionIdFunction(
    private val scope: CoroutineScope,
    private val targetType: MutableState<String?>,
    private val targetId: MutableLongState,
    private val currentBookName: MutableState<String?>,
    private val pageStateKey: String,
    private val targetCarId: MutableLongState,
    private val selectedIds: MutableState<Set<Long>>,
    private val stockList: MutableState<List<SelectableBill>>,
    private val stockBillsCount: MutableIntState,
    private val stockReloadSignal: MutableIntState,
    private val logger: Logger,
    private val noMore: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val pageLoading: MutableState<Boolean>,
    private val pageIndex: MutableIntState
) : (Any?) -> Unit {
    /**
     * The payload arrives as Any? and invoke does no check or cast on it. It only forwards it as
     * payload.
     */
    override fun invoke(p1: Any?) {
        cashbookCustomerMutiBillsMutiBillsPageApplySelectedTarget(
            scope = scope,
            targetType = targetType,
            targetId = targetId,
            currentBookName = currentBookName,
            pageStateKey = pageStateKey,
            targetCarId = targetCarId,
            selectedIds = selectedIds,
            stockList = stockList,
            stockBillsCount = stockBillsCount,
            stockReloadSignal = stockReloadSignal,
            logger = logger,
            noMore = noMore,
            loadingMore = loadingMore,
            pageLoading = pageLoading,
            pageIndex = pageIndex,
            payload = p1
        )
    }
}
