package cn.valrorio.book.pages.book.car.share.share

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.services.billRefreshService
import cn.valrorio.common.services.systemService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val shareLogger = Logger("SharePage")

/**
 * Posts userId, billId and bookId to url. A non-200 code shows the server message, or a fallback,
 * and stops. Any exception shows the network toast instead.
 */
private suspend fun submitExit(
    scope: CoroutineScope,
    billState: MutableState<ShareBill>,
    bookState: MutableState<ShareBookItem>,
    reloadState: State<() -> Unit>,
    url: String,
    exitStatus: Boolean,
) {
    val actionText = if (exitStatus) "退库" else "还原"
    val actionResultText = if (exitStatus) "退库" else "还原"
    Uni.showLoading(title = "正在${actionResultText}")
    try {
        val data = withContext(Dispatchers.IO) {
            httpManager.post(
                url, mapOf(
                    "userId" to userService.getUser().userId,
                    "billId" to billState.value.billId,
                    "bookId" to bookState.value.bookId,
                )
            )
        }
        // Dismissed before the code check so both outcomes close the loader. The catch hides it
        // again for exceptions.
        Uni.hideLoading()
        if (responseCode(data) != 200) {
            Uni.showFailToast(
                responseMsg(data, "${actionResultText}失败")
            )
            return
        }
        Uni.showToast(title = "${actionResultText}成功")
        // Logged in its own coroutine so the toast and reload don't wait on it, and its errors
        // never reach this catch.
        scope.launch(Dispatchers.IO) {
            systemService.reportBehaviorLog("退库", "车辆$actionText")
        }
        if (exitStatus) {
            emitUpdateBillStatus(billState)
            billRefreshService.delBillStock(billState.value.billId)
            billRefreshService.delBillSold(billState.value.billId)
        } else {
            emitExitReload()
        }
        // reloadState.value is read on each call, so the latest callback runs both times.
        delay(1000)
        repeat(2) {
            reloadState.value()
        }
    } catch (e: Exception) {
        shareLogger.error("[SharePage] submitExit error", e.message)
        Uni.hideLoading()
        Uni.showFailToast(title = "网络异常，请稍后再试")
    }
}

/**
 * exitStatus is true when the bill's exitStatus is 0, meaning this click exits the car. False
 * means it restores the car.
 */
internal fun onExit(
    scope: CoroutineScope,
    billState: MutableState<ShareBill>,
    bookState: MutableState<ShareBookItem>,
    reloadState: State<() -> Unit>,
) {
    // 区分车辆出库和车辆还原
    val exitStatus = billState.value.exitStatus == 0
    // 权限校验
    if (!exitStatus && !bookState.value.carCreate) {
        // Only restoring needs carCreate. Exiting is not checked here.
        Uni.showModal(
            content = "您暂无权限还原到账本里！如有需要，请联系账本管理员给您开通上架车辆权限即可。",
            showCancel = false,
            confirmText = "确定",
        )
        return
    }
    scope.launch(Dispatchers.IO) {
        systemService.reportBehaviorLog("点击", if (exitStatus) "退库" else "还原")
    }
    // 还原弹窗
    if (!exitStatus) {
        // A blank saleStatus is shown as 库存.
        val saleStatus = billState.value.saleStatus.ifBlank { "库存" }
        Uni.showModal(
            content = "确定还原成${saleStatus}吗？",
            showCancel = true,
            cancelText = "取消",
            confirmText = "确定",
        ) {
            if (!it.confirm) {
                return@showModal
            }
            val url = "bill/update/status_target"
            scope.launch {
                submitExit(scope, billState, bookState, reloadState, url, exitStatus)
            }
        }
        return
    } else {
        // 退库弹窗
        val content = if (billState.value.saleStatus == "已售") {
            "“退库”≠“改成库存”车辆，退库的车辆统一在账本首页右上角“更多”→“退库车辆”里，如需改成库存车辆，请选择“改成库存”；确定退库吗？"
        } else {
            "退库的车辆统一在账本首页右上角“更多”→“退库车辆”里，确定退库吗？"
        }
        // Exiting needs two confirmations, and cancelling either one aborts. content is fixed from
        // saleStatus at click time.
        Uni.showModal(
            content = "确定发送到退库车辆里吗？",
            showCancel = true,
            cancelText = "取消",
            confirmText = "确定",
        ) { firstResult ->
            if (!firstResult.confirm) {
                return@showModal
            }
            // 第一次确认后再展示具体说明
            Uni.showModal(
                content = content,
                showCancel = true,
                cancelText = "取消",
                confirmText = "确定",
            ) {
                if (!it.confirm) {
                    return@showModal
                }
                val url = "bill/update/exit_bill"
                scope.launch {
                    submitExit(scope, billState, bookState, reloadState, url, exitStatus)
                }
            }
        }
        return
    }
}
