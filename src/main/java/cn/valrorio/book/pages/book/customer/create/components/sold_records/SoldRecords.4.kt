package cn.valrorio.book.pages.book.customer.create.components.sold_records

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// This file holds part of the sold-records helpers: opening a bill from the list,
// opening a bill fetched from the server, and unbinding a bill from a customer.

private suspend fun unbindBill(customerId: Long, logger: Logger, itemsState: MutableState<List<Map<String, Any?>>>, authId: Long, pos: Int) {
    val bindItem = soldRecordsLambda13(itemsState).getOrNull(pos) ?: return

    // Permission is checked before the confirmation dialog opens.
    if (!soldRecordsCheckOverviewAuth(authId)) return

    if (!showConfirmAwait(content = "确定解绑此车辆吗？", confirmText = "确定")) return

    val billId = asLong(bindItem["billId"], 0L)
    if (customerId <= 0L || billId <= 0L) {
        Uni.showFailToast("车辆信息异常")
        return
    }

    Uni.showLoading("正在解绑...")
    try {
        val body = mapOf(
            "id" to customerId,
            "billId" to billId,
        )
        val resp = withContext(Dispatchers.IO) { httpManager.post("customer/unbind/bill", body) }
        if (responseCode(resp) == 200) {
            // Removes the entry at pos and keeps the others in order.
            val nextList = soldRecordsLambda13(itemsState).filterIndexed { i, _ -> i != pos }
            soldRecordsLambda14(itemsState, nextList)
            Uni.showSuccessToast("解绑成功")
        } else {
            Uni.showFailToast(responseMsg(resp, "解绑失败"))
        }
    } catch (e: Throwable) {
        logger.error("[CustomerSoldRecords] unbindBill error", e.message ?: "")
        Uni.showFailToast("网络异常，请稍后再试")
    } finally {
        Uni.hideLoading()
    }
}

private suspend fun openRemoteBill(logger: Logger, navigateState: State<(String, Map<String, Any?>) -> Unit>, bindItem: Map<String, Any?>) {
    val billId = asLong(bindItem["billId"], 0L)
    if (billId <= 0L) {
        Uni.showFailToast("车辆信息异常")
        return
    }

    Uni.showLoading("加载中...")
    try {
        val body = mapOf("id" to billId)
        val resp = withContext(Dispatchers.IO) { httpManager.post("customer/get/billCar", body) }
        // Loading is closed before the code check, so the failure toast and the navigation both
        // happen with the indicator already gone.
        Uni.hideLoading()
        if (responseCode(resp) != 200) {
            Uni.showFailToast(responseMsg(resp, "打开车辆失败"))
            return
        }
        val loadedBill = asMap(resp["data"]) ?: emptyMap()
        val billMap = buildRemoteDetailsBill(bindItem, loadedBill)
        val storeId = asLong(billMap["storeId"], 0L)
        val sbId = asLong(billMap["sbId"], 0L)
        val navBillId = asLong(billMap["billId"], billId)
        // Status comes from the merged bill, then the list entry, and falls back to "库存" when both
        // are blank.
        val saleStatus = asString(billMap["saleStatus"], asString(bindItem["saleStatus"])).ifBlank { "库存" }
        // An absent or empty uinfo falls back to the current user's.
        val uinfo = asMap(billMap["uinfo"])?.takeIf { it.isNotEmpty() } ?: currentUserUinfo()

        soldRecordsLambda3(navigateState)(
            "pages/shop/stores/details/details",
            mapOf(
                "shop" to mapOf(
                    "storeId" to storeId,
                    "uinfo" to uinfo,
                ),
                "bill" to billMap,
                "billId" to navBillId,
                "storeId" to storeId,
                "sbId" to sbId,
                "saleStatus" to saleStatus,
                "isBids" to true,
            ),
        )
    } catch (e: Throwable) {
        logger.error("[CustomerSoldRecords] openRemoteBill error", e.message ?: "")
        // The request can throw before the earlier hideLoading runs, so it is called again here.
        Uni.hideLoading()
        Uni.showFailToast("网络异常，请稍后再试")
    }
}

private fun openByBill(billId: Long, scope: CoroutineScope, itemsState: MutableState<List<Map<String, Any?>>>, navigateState: State<(String, Map<String, Any?>) -> Unit>, logger: Logger, pos: Int) {
    val item = soldRecordsLambda13(itemsState).getOrNull(pos) ?: return
    val bookId = asLong(item["bookId"], 0L)
    // A positive bookId equal to the requested bill opens from the list entry with no request; a
    // bookId of zero never matches.
    if (bookId > 0L && bookId == billId) {
        soldRecordsOpenLocalBill(navigateState, item)
        return
    }

    // The fetch runs in the caller's scope, so this function returns before the bill opens.
    scope.launch { openRemoteBill(logger, navigateState, item) }
}
