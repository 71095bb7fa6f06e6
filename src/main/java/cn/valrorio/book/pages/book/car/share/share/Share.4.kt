package cn.valrorio.book.pages.book.car.share.share

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val shareLogger = Logger("SharePage")

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBill(state: MutableState<ShareBill>): ShareBill = state.value

// ==================== 顶层函数（缩进=0，供 Composable 调用）====================

private fun readStoreItems(state: MutableState<List<ShareStoreItem>>): List<ShareStoreItem> = state.value

/**
 * Any one of the three grants suffices: the car-add flag or either manager role.
 */
private fun canAddStore(item: ShareStoreItem): Boolean =
    item.carAdd == "是" || item.storeRole == "管理员" || item.storeRole == "管理者"

private fun callPhone(phone: String) {
    val target = phone.trim()
    // A blank or whitespace-only number shows a toast instead of dialing.
    if (target.isEmpty()) return Uni.showToast("暂无联系电话")
    // A dialer failure only shows a toast; it is not rethrown.
    runCatching { Uni.makePhoneCall(target) }.onFailure {
        Uni.showFailToast("拨打失败")
    }
}

private fun showStorePermissionDialog(item: ShareStoreItem) {
    Uni.showModal(
        content = "您暂无权限添加车辆到此店铺，请联系【${item.storeName}】店铺创建人开通您在此店铺的添加车辆权限。",
        showCancel = true,
        cancelText = "取消",
        confirmText = "联系店铺创建人",
        onConfirm = { res -> if (res.confirm) callPhone(item.owner.phone) }
    )
}

private fun readBookItem(state: MutableState<ShareBookItem>): ShareBookItem = state.value

private fun readBookItems(state: MutableState<List<ShareBookItem>>): List<ShareBookItem> = state.value

private fun showBookPermissionDialog(item: ShareBookItem) {
    Uni.showModal(
        content = "您在此账本内没有上车权限，不能复制车辆到此账本内。",
        showCancel = true,
        cancelText = "取消",
        confirmText = "联系创建人",
        onConfirm = { res -> if (res.confirm) callPhone(item.owner.phone) }
    )
}

private fun emitUpdateBillStatus(state: MutableState<ShareBill>) {
    // Bills marked "已售" switch the book page to tab 3; any other status, including blank, goes to
    // tab 2.
    val index = if (readBill(state).saleStatus == "已售") 3 else 2
    EventUtil.fire("book.tabIndex", mapOf("index" to index))
}

private fun emitExitReload() {
    EventUtil.fire("exit.reload", mapOf("source" to "share"))
}

// ==================== onStoreClick 拆分（顶层函数）====================

private suspend fun submitStore(
    billState: MutableState<ShareBill>,
    onStoreClickRef: State<() -> Unit>,
    item: ShareStoreItem
) {
    val uid = userService.user.userId
    Uni.showLoading("正在同步...")
    try {
        // The post runs on the IO dispatcher; the UI calls after it run back in the caller's
        // context.
        val res = withContext(Dispatchers.IO) {
            httpManager.post(
                path = "stores/share/book/bill?",
                data = mapOf(
                    "userId" to uid,
                    "list" to listOf(readBill(billState).billId),
                    "saleStatus" to (readBill(billState).saleStatus.takeIf { it.isNotBlank() } ?: "库存"),
                    "storeId" to item.storeId,
                )
            )
        }
        // Loading is hidden before the response check, and again in the catch, so no path leaves
        // it showing.
        Uni.hideLoading()
        if (res.responseCode() == 200) {
            // A non-empty "data" list means the car is already in this store
            if (res["data"].asShareList().isEmpty()) {
                Uni.showSuccessToast("同步成功")
                // One-second pause so the success toast is seen before the callback from
                // onStoreClickRef runs.
                kotlinx.coroutines.delay(1000)
                readAction(onStoreClickRef)()
            } else {
                Uni.showModal(content = "此车已在“${item.storeName}”店铺了，不能重复添加。", showCancel = false, confirmText = "确定")
            }
        } else {
            Uni.showModal(content = res.responseMsg("同步失败"), showCancel = false, confirmText = "确定")
        }
    } catch (e: Exception) {
        shareLogger.error("[SharePage] submitStore error", e.message)
        Uni.hideLoading()
        Uni.showFailToast("网络异常，请稍后再试")
    }
}

// ==================== 主业务：点击关联店铺 ====================

private fun onStoreClick(
    billState: MutableState<ShareBill>,
    scope: kotlinx.coroutines.CoroutineScope,
    onStoreClickRef: State<() -> Unit>,
    item: ShareStoreItem
) {
    if (!canAddStore(item)) {
        showStorePermissionDialog(item)
        return
    }
    // A price that reads as zero stops here, before the confirm dialog and any request.
    if (readBill(billState).externalBiddingPrice.asShareDouble() == 0.0) {
        Uni.showToast("请填写线上店铺标价")
        return
    }
    Uni.showModal(
        content = "确定将车辆同步到\"${item.storeName}\"吗？",
        showCancel = true, cancelText = "取消", confirmText = "确定",
        onConfirm = { res -> if (res.confirm) scope.launch { submitStore(billState, onStoreClickRef, item) } }
    )
}
