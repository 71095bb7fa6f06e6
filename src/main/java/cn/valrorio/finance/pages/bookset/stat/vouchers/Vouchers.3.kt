package cn.valrorio.finance.pages.bookset.stat.vouchers

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.pages.bookset.stat.vouchers.components.item.VoucherItemData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Helpers for the voucher statistics page. They reload and load the voucher list, tracking
// loading flags, page info and an error retry counter, and launch the fetches in the given scope.

private fun reload(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    errIndex: MutableIntState,
    dataList: MutableState<List<VoucherItemData>>,
    userId: Long,
    logger: Logger,
    bsId: MutableLongState,
    pageInfo: MutableState<VouchersPageInfo>,
    param: MutableState<VoucherParam>,
    loadingMore: MutableState<Boolean>,
    showLoading: Boolean
) {
    if (loading.value) return

    // During a retry errIndex is above zero, so loading is not set again here.
    if (errIndex.intValue == 0) loading.value = true
    // The blocking indicator appears only when items are already shown and the caller asks for it.
    if (dataList.value.isNotEmpty() && showLoading) Uni.showLoading()
    scope.launch {
        val res = getList(userId, logger, bsId, dataList, pageInfo, param, "reload")
        // The flags are cleared before any retry, so the recursive call gets past the busy check.
        loading.value = false
        loadingMore.value = false
        Uni.hideLoading()
        if (res) {
            // Success resets the counter, so a later failure gets the full number of retries
            // again.
            errIndex.intValue = 0
        } else {
            // The stored "errIndex" value caps how many times a failed fetch is retried
            val max = runCatching { asInt(StorageUtil.getInstance().getSync("errIndex", 0)) }.getOrDefault(0)
            // The retry cap is read from storage on every failure. If it is missing or unreadable
            // it counts as 0, so there is no retry. With a cap of 2 there are at most three
            // attempts, 500 ms apart.
            if (errIndex.intValue < max) {
                errIndex.intValue = errIndex.intValue + 1
                delay(500)
                reload(
                    scope,
                    loading,
                    errIndex,
                    dataList,
                    userId,
                    logger,
                    bsId,
                    pageInfo,
                    param,
                    loadingMore,
                    showLoading
                )
            }
        }
    }
}

private fun loadData(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    pageInfo: MutableState<VouchersPageInfo>,
    errIndex: MutableIntState,
    refreshing: MutableState<Boolean>,
    listState: LazyListState,
    loadingMore: MutableState<Boolean>,
    userId: Long,
    logger: Logger,
    bsId: MutableLongState,
    dataList: MutableState<List<VoucherItemData>>,
    param: MutableState<VoucherParam>,
    refresh: Boolean
) {
    // A refresh ignores lastPage. Only appending stops once the last page has arrived.
    if (loading.value || (!refresh && pageInfo.value.lastPage)) return

    if (errIndex.intValue == 0) loading.value = true
    if (refresh) {
        // A refresh restarts at page 1. Scrolling to the top runs in its own coroutine, so the
        // fetch does not wait for it.
        pageInfo.value = pageInfo.value.copy(page = 1)
        refreshing.value = true
        scope.launch {
            listState.scrollToItem(0)
        }
    } else {
        loadingMore.value = true
    }
    scope.launch {
        val res = getList(userId, logger, bsId, dataList, pageInfo, param, if (refresh) "refresh" else "load")
        loading.value = false
        refreshing.value = false
        loadingMore.value = false
        if (res) {
            errIndex.intValue = 0
        } else {
            // The stored "errIndex" value caps how many times a failed fetch is retried
            val max = runCatching { asInt(StorageUtil.getInstance().getSync("errIndex", 0)) }.getOrDefault(0)
            if (errIndex.intValue < max) {
                errIndex.intValue = errIndex.intValue + 1
                delay(500)
                loadData(
                    scope,
                    loading,
                    pageInfo,
                    errIndex,
                    refreshing,
                    listState,
                    loadingMore,
                    userId,
                    logger,
                    bsId,
                    dataList,
                    param,
                    refresh
                )
            }
        }
    }
}
