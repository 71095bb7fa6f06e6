package cn.valrorio.book.pages.book.car.share.share

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.services.billRefreshService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val shareLogger = Logger("SharePage")

// Sends the exit ("bill/exit?") or re-entry ("bill/rein?") request in a new coroutine.
private fun pageBuilderOnExitDoSubmit(
    scope: CoroutineScope,
    exitBill: Boolean,
    bill: MutableState<ShareBill>,
    book: MutableState<ShareBookItem>,
    latestOnBack: State<() -> Unit>,
) {
    scope.launch {
        val path = if (exitBill) "bill/exit?" else "bill/rein?"
        pageBuilderSubmitExit(scope, bill, book, latestOnBack, path, exitBill)
    }
}

/**
 * Single-confirmation variant: cancelling sends nothing.
 */
internal fun pageBuilderOnExitConfirmed(
    scope: CoroutineScope,
    exitBill: Boolean,
    bill: MutableState<ShareBill>,
    book: MutableState<ShareBookItem>,
    latestOnBack: State<() -> Unit>,
    result: UniShowModalResult,
) {
    if (result.confirm) {
        pageBuilderOnExitDoSubmit(scope, exitBill, bill, book, latestOnBack)
    }
}

// After the first confirmation, asks a second time with the given content before submitting.
internal fun pageBuilderOnExitFirstConfirmed(
    secondContent: String,
    scope: CoroutineScope,
    exitBill: Boolean,
    bill: MutableState<ShareBill>,
    book: MutableState<ShareBookItem>,
    latestOnBack: State<() -> Unit>,
    firstResult: UniShowModalResult,
) {
    // Cancelling the first dialog skips the second one, so nothing is sent.
    if (!firstResult.confirm) return
    Uni.showModal(
        content = secondContent,
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定"
    ) { secondResult ->
        if (secondResult.confirm) {
            pageBuilderOnExitDoSubmit(scope, exitBill, bill, book, latestOnBack)
        }
    }
}

/**
 * 提交评估车辆：调用 bill/toAssess。
 */
internal suspend fun pageBuilderSubmitAssess(
    bill: MutableState<ShareBill>,
    book: MutableState<ShareBookItem>,
    latestOnBack: State<() -> Unit>,
) {
    Uni.showLoading("正在发送")
    try {
        val requestData = mapOf(
            "userId" to userService.user.userId,
            "billId" to bill.value.billId,
            "bookId" to book.value.bookId
        )
        val responseMap: Map<String, Any?> = withContext(Dispatchers.IO) {
            httpManager.post("bill/toAssess?", requestData)
        }
        // Loading is closed before the status check, so both the failure and success paths start
        // without it.
        Uni.hideLoading()
        // On a non-200 reply the bill state and the stock and sold caches stay unchanged, and the
        // page stays open.
        if (responseMap.responseCode() != 200) {
            Uni.showFailToast(responseMap.responseMsg("发送失败"))
            return
        }
        Uni.showSuccessToast("发送成功")
        pageBuilderEmitUpdateBillStatus(bill)
        // 从库存和已售缓存中移除该账单
        billRefreshService.delBillStock(bill.value.billId)
        billRefreshService.delBillSold(bill.value.billId)
        delay(1000)
        // The one-second delay leaves the success toast visible before going back two screens;
        // calls run through latestOnBack so the newest callback is used.
        repeat(2) { latestOnBack.value.invoke() }
    } catch (e: Exception) {
        shareLogger.error("[SharePage] submitAssess error", e.message)
        // Loading is hidden here as well, because the request can throw before the hideLoading
        // call after it.
        Uni.hideLoading()
        Uni.showFailToast("网络异常，请稍后再试")
    }
}

/**
 * 点击"评估车辆"：无权限则弹框告知；有权限则二次确认后发送。
 */
internal fun pageBuilderOnAssess(scope: CoroutineScope, book: MutableState<ShareBookItem>, bill: MutableState<ShareBill>, latestOnBack: State<() -> Unit>) {
    scope.launch {
        // The permission check runs on the IO dispatcher and must finish before any dialog is
        // shown.
        val hasAuth = withContext(Dispatchers.IO) {
            hasAssessAuth(book)
        }
        if (!hasAuth) {
            Uni.showModal(
                content = "您暂无权限发送到评估车辆，请联系账本管理员开通权限",
                showCancel = false,
                confirmText = "确定"
            )
            return@launch
        }
        Uni.showModal(
            content = "确定发送到评估车辆里吗？",
            showCancel = true,
            cancelText = "取消",
            confirmText = "确定"
        ) { confirmResult ->
            if (!confirmResult.confirm) return@showModal
            Uni.showModal(
                content = "评估车辆统一在账本首页右上角“更多”→“评估车辆”里，确定发送吗？",
                showCancel = true,
                cancelText = "取消",
                confirmText = "确定"
            ) { confirmResult2 ->
                if (!confirmResult2.confirm) return@showModal
                // The modal callback is not a suspend function, so the request runs in a new
                // coroutine in the same scope.
                scope.launch {
                    pageBuilderSubmitAssess(bill, book, latestOnBack)
                }
            }
        }
    }
}
