/*
 * Fetches the voucher dates for a user and book set, then reloads the voucher list through shared
 * Compose states. initialize resolves the book set with ensureContext and then calls loadDates.
 * Its callback narrows the query's sdate and edate to the last returned date before the reload
 * runs.
 */
package cn.valrorio.finance.pages.bookset.stat.vouchers

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.pages.bookset.stat.vouchers.components.item.VoucherItemData
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadDates(
    userId: Long,
    logger: Logger,
    bsIdState: MutableLongState,
    datesState: MutableState<List<String>>,
    scope: CoroutineScope,
    refreshingState: MutableState<Boolean>,
    pageIndexState: MutableIntState,
    itemsState: MutableState<List<VoucherItemData>>,
    pageInfoState: MutableState<VouchersPageInfo>,
    paramState: MutableState<VoucherParam>,
    hasMoreState: MutableState<Boolean>,
    onLoaded: ((List<String>) -> Unit)? = null
) {
    // Use the selected book set, or resolve it first when none is selected yet.
    val bsId = bsIdState.longValue.takeIf { it > 0L } ?: ensureContext(bsIdState)
    // Nothing is requested and no loading indicator appears when either id is zero or negative,
    // for example when no book set could be resolved.
    if (userId <= 0L || bsId <= 0L) return
    Uni.showLoading()
    try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>("finance/voucher/date/get", mapOf("uid" to userId, "bsId" to bsId))
        }
        Uni.hideLoading()
        if (responseCode(response) == 200) {
            val data = asMap(response["data"])
            val dates = asStringList(data?.get("dates"))
            datesState.value = dates
            onLoaded?.invoke(dates)
            // This runs after onLoaded, so a date range set by the callback is already in
            // paramState when the list reloads.
            reload(scope, refreshingState, pageIndexState, itemsState, userId, logger, bsIdState, pageInfoState, paramState, hasMoreState, true)
        } else {
            Uni.showToast(asString(response["msg"], "加载失败"))
        }
    } catch (error: CancellationException) {
        // Hides the indicator, then rethrows so coroutine cancellation still propagates instead of
        // reaching the generic handler below.
        Uni.hideLoading()
        throw error
    } catch (error: Exception) {
        logger.error("[StatVouchers] getDate failed", error.message ?: error)
        Uni.hideLoading()
        Uni.showToast("网络异常，请稍后再试")
    }
}

internal suspend fun initialize(
    bsIdState: MutableLongState,
    paramState: MutableState<VoucherParam>,
    userId: Long,
    logger: Logger,
    datesState: MutableState<List<String>>,
    scope: CoroutineScope,
    refreshingState: MutableState<Boolean>,
    pageIndexState: MutableIntState,
    itemsState: MutableState<List<VoucherItemData>>,
    pageInfoState: MutableState<VouchersPageInfo>,
    hasMoreState: MutableState<Boolean>
) {
    ensureContext(bsIdState)
    loadDates(userId, logger, bsIdState, datesState, scope, refreshingState, pageIndexState, itemsState, pageInfoState, paramState, hasMoreState) { loadedDates ->
        val latestDate = loadedDates.lastOrNull().orEmpty()
        if (latestDate.isNotBlank()) {
            paramState.value = paramState.value.copy(sdate = latestDate, edate = latestDate)
        }
    }
}
