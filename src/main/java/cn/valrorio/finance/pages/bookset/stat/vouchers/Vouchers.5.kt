package cn.valrorio.finance.pages.bookset.stat.vouchers

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.pages.bookset.stat.vouchers.components.item.VoucherItemData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Closes gaps in the voucher numbering on the server, then reloads the date list.
private fun statVouchersPageSortNum(scope: CoroutineScope, userId: Long, logger: Logger, bsIdState: MutableLongState, paramState: MutableState<VoucherParam>, dateListState: MutableState<List<String>?>, isLoadingState: MutableState<Boolean>, errIndexState: MutableIntState, dataListState: MutableState<List<VoucherItemData>>, pageInfoState: MutableState<VouchersPageInfo>, isLoadingMoreState: MutableState<Boolean>) {
    scope.launch {
        // Uses the id already in bsIdState when it is positive, and otherwise falls back to
        // statVouchersPageEnsureContext.
        val bsId = statVouchersPageLambda9(bsIdState).let { if (it > 0L) it else statVouchersPageEnsureContext(bsIdState) }
        // A non-positive user or book-set id stops here, before the loading indicator is shown, so
        // nothing needs hiding.
        if (userId <= 0L || bsId <= 0L) { Uni.showToast("账套信息获取失败，请稍后再试"); return@launch }
        try {
            Uni.showLoading()
            val resp = withContext(Dispatchers.IO) { statVouchersSortNumResponse(userId, bsId, paramState) }
            // Hidden before the code check so the indicator is dismissed on both the success and
            // the error-message paths. An exception from the IO call skips this line, so the catch
            // block hides it instead.
            Uni.hideLoading()
            // On a non-200 code the server's msg is shown, with a fallback text, and the dates are
            // not reloaded.
            if (responseCode(resp) != 200) { Uni.showToast(asString(resp["msg"], "整理失败")); return@launch }
            // Dates are reloaded only after the server accepted the change, so the list reflects
            // the new numbering.
            loadDates(userId, logger, bsIdState, dateListState, scope, isLoadingState, errIndexState, dataListState, pageInfoState, paramState, isLoadingMoreState)
            Uni.showToast("已修改")
        } catch (e: Exception) {
            // Logs the exception itself when it has no message.
            logger.error("[StatVouchers] sortNum failed", e.message ?: e)
            Uni.hideLoading()
            Uni.showToast("网络异常，请稍后再试")
        }
    }
}

private fun statVouchersPageOpenSortAlert(scope: CoroutineScope, userId: Long, logger: Logger, bsIdState: MutableLongState, paramState: MutableState<VoucherParam>, dateListState: MutableState<List<String>?>, isLoadingState: MutableState<Boolean>, errIndexState: MutableIntState, dataListState: MutableState<List<VoucherItemData>>, pageInfoState: MutableState<VouchersPageInfo>, isLoadingMoreState: MutableState<Boolean>) {
    // The numbering change runs only when the user confirms. Cancelling does nothing.
    Uni.showModal("提示", "确定一键整理断号吗?", showCancel = true, cancelText = "取消", confirmText = "确定") { res ->
        if (res.confirm) statVouchersPageSortNum(scope, userId, logger, bsIdState, paramState, dateListState, isLoadingState, errIndexState, dataListState, pageInfoState, isLoadingMoreState)
    }
}

// Subscribes to voucher update events while the page is shown.
private fun statVouchersPageLambda58Lambda57(scope: CoroutineScope, userId: Long, logger: Logger, bsIdState: MutableLongState, dateListState: MutableState<List<String>?>, isLoadingState: MutableState<Boolean>, disposableEffectScope: DisposableEffectScope): DisposableEffectResult {
    // Each event launches its own coroutine in the page scope. The handle is kept so that exactly
    // this listener can be removed.
    val handle = EventUtil.on("vouchers.upt") { data: Any? -> scope.launch { subscriptionIdUpdate(data, userId, logger, bsIdState, dateListState, isLoadingState) } }
    // Unsubscribes when the effect leaves, so later events no longer touch this page's state.
    return disposableEffectScope.onDispose { EventUtil.off(handle) }
}

private fun statVouchersPageLambda61Lambda60(datePickerController: LabelPickerController, paramState: MutableState<VoucherParam>, dateListState: MutableState<List<String>?>, pageInfoState: MutableState<VouchersPageInfo>, scope: CoroutineScope, dataListState: MutableState<List<VoucherItemData>>, errIndexState: MutableIntState, isLoadingState: MutableState<Boolean>, userId: Long, logger: Logger, bsIdState: MutableLongState, isLoadingMoreState: MutableState<Boolean>, isRefreshingState: MutableState<Boolean>) {
    // Same picker as the "edate" handler. Only the key passed differs.
    openDatePicker(datePickerController, paramState, dateListState, pageInfoState, scope, dataListState, errIndexState, isLoadingState, userId, logger, bsIdState, isLoadingMoreState, isRefreshingState, "sdate")
}

private fun statVouchersPageLambda63Lambda62(datePickerController: LabelPickerController, paramState: MutableState<VoucherParam>, dateListState: MutableState<List<String>?>, pageInfoState: MutableState<VouchersPageInfo>, scope: CoroutineScope, dataListState: MutableState<List<VoucherItemData>>, errIndexState: MutableIntState, isLoadingState: MutableState<Boolean>, userId: Long, logger: Logger, bsIdState: MutableLongState, isLoadingMoreState: MutableState<Boolean>, isRefreshingState: MutableState<Boolean>) {
    openDatePicker(datePickerController, paramState, dateListState, pageInfoState, scope, dataListState, errIndexState, isLoadingState, userId, logger, bsIdState, isLoadingMoreState, isRefreshingState, "edate")
}

/**
 * Replaces only keywords and keeps the other params. Nothing is reloaded here.
 */
private fun statVouchersPageLambda67Lambda66(paramState: MutableState<VoucherParam>, value: String) { statVouchersPageLambda17(paramState, statVouchersPageLambda16(paramState).copy(keywords = value)) }

private fun statVouchersPageLambda70Lambda69(scope: CoroutineScope, paramState: MutableState<VoucherParam>, dateListState: MutableState<List<String>?>, errIndexState: MutableIntState, dataListState: MutableState<List<VoucherItemData>>, listState: LazyListState, pageInfoState: MutableState<VouchersPageInfo>, userId: Long, logger: Logger, bsIdState: MutableLongState, isLoadingState: MutableState<Boolean>, isLoadingMoreState: MutableState<Boolean>) {
    // isRefresh = true marks a refresh. The handler below passes false.
    loadData(scope, paramState, dateListState, errIndexState, dataListState, listState, pageInfoState, userId, logger, bsIdState, isLoadingState, isLoadingMoreState, isRefresh = true)
}

private fun statVouchersPageLambda72Lambda71(scope: CoroutineScope, paramState: MutableState<VoucherParam>, dateListState: MutableState<List<String>?>, errIndexState: MutableIntState, dataListState: MutableState<List<VoucherItemData>>, listState: LazyListState, pageInfoState: MutableState<VouchersPageInfo>, userId: Long, logger: Logger, bsIdState: MutableLongState, isLoadingState: MutableState<Boolean>, isLoadingMoreState: MutableState<Boolean>) {
    loadData(scope, paramState, dateListState, errIndexState, dataListState, listState, pageInfoState, userId, logger, bsIdState, isLoadingState, isLoadingMoreState, isRefresh = false)
}
