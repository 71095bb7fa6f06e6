package cn.valrorio.book.pages.book.car.share.share

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

private val shareLogger = Logger("SharePage")

private suspend fun syncStoreRequest(item: ShareStoreItem, book: MutableState<ShareBookItem>): Any? {
    val params = mutableMapOf<String, Any>("storeId" to item.storeId, "bookId" to book.value.bookId)
    // switch carries the requested new state: 0 turns syncing off for a store that currently
    // syncs, 1 turns it on.
    params["switch"] = if (item.sync) 0 else 1
    return httpManager.post("book/sync/write", params)
}

internal fun onSyncStore(scope: CoroutineScope, book: MutableState<ShareBookItem>, stores: MutableState<List<ShareStoreItem>>, item: ShareStoreItem) {
    if (!canAddStore(item)) { showStorePermissionDialog(item); return }
    Uni.showLoading("请稍后")
    scope.launch {
        try {
            val resp = withContext(Dispatchers.IO) { syncStoreRequest(item, book) } as Map<String, *>
            Uni.hideLoading()
            if (responseCode(resp) == 200) {
                // The list only changes after a 200 response. Only entries with a matching storeId
                // flip; the rest are kept as they are.
                setStores(stores, getStores(stores).map { if (it.storeId == item.storeId) it.copy(sync = !it.sync) else it })
                // item is the snapshot from before the toggle, so item.sync true means syncing was
                // just closed.
                Uni.showToast(if (item.sync) "已关闭同步" else "已开启同步")
            } else {
                Uni.showFailToast(responseMsg(resp, "操作失败"))
            }
        } catch (e: Exception) {
            shareLogger.error("[SharePage] onSyncStore error", e.message)
            // An exception skips the earlier hideLoading, so the spinner is dismissed here too.
            Uni.hideLoading()
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

private suspend fun checkVin(state: MutableState<ShareBill>, navigate: State<(String, Map<String, *>) -> Unit>, bookId: Long): Boolean {
    val vin = getBill(state).carVIN.trim()
    // A blank VIN skips the server check entirely.
    if (vin.isEmpty()) return true
    Uni.showLoading("请稍后")
    try {
        val resp = withContext(Dispatchers.IO) {
            httpManager.post("bill/check/vin/v2", mapOf<String, Any>(
                "bookId" to bookId,
                "billId" to getBill(state).billId,
                "carVIN" to vin
            ))
        } as Map<String, *>
        Uni.hideLoading()
        val data = asShareMap(resp["data"]) ?: emptyMap()
        val billId = asShareLong(data["billId"])
        // A missing or non-positive billId means no other car has this VIN, so entry continues.
        if (billId <= 0) return true
        val status = asShareString(data["status"])
        // Confirm keeps entering this car; cancel opens the car that already has this VIN.
        return suspendCoroutine { c ->
            Uni.showModal(null, "该车架号已在${status}车辆里，确定继续录入吗？", false, true, "去查看", "继续复制") { res ->
                if (res.confirm) c.resume(true)
                else { c.resume(false); latestOnNavigate(navigate)("pages/book/car/create/create", mapOf("title" to "修改车辆", "bill" to mapOf("billId" to billId, "bookId" to bookId), "isAssess" to (status == "评估"))) }
            }
        }
    } catch (e: Exception) {
        shareLogger.error("[SharePage] checkVin error", e.message)
        Uni.hideLoading()
    }
    // A failed check returns true and does not block entry.
    return true
}
