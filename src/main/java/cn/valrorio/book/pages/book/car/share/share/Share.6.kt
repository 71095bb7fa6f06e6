package cn.valrorio.book.pages.book.car.share.share

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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

private suspend fun submitBook(
    billState: MutableState<ShareBill>,
    onBackState: State<() -> Unit>,
    targetBookId: Long
) {
    Uni.showLoading(title = "正在复制车辆")
    try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post(
                "bill/share/staff?", mapOf(
                    "bookId" to targetBookId,
                    "billId" to billState.value.billId,
                    "userId" to userService.user.userId
                )
            )
        }

        // Closes the loading indicator before any toast or modal so they don't overlap.
        Uni.hideLoading()

        if (response.responseCode() == 200) {
            Uni.showSuccessToast("复制成功")
            // Waits one second so the success toast is visible before leaving the page.
            delay(1000)
            // Reads the state when the call runs, so the latest back callback is used.
            onBackState.value()
        } else {
            val msg = response.responseMsg("复制失败")
            Uni.showModal(content = msg, showCancel = false, confirmText = "确定")
        }
    } catch (e: Exception) {
        shareLogger.error("[SharePage] submitBook error", e.message)
        // The exception can come from the post, which skips the hideLoading call above, so the
        // loading indicator must be closed here too.
        Uni.hideLoading()
        Uni.showFailToast("网络异常，请稍后再试")
    }
}

/**
 * 点击账本：
 * 1. 非管理员且非车辆创建者 → 弹出权限提示，不可选
 * 2. 否则校验车架号，未通过则结束
 * 3. 校验通过 → 确认后复制到该账本
 */
private fun onBookClick(
    scope: CoroutineScope,
    billState: MutableState<ShareBill>,
    onNavigateState: State<(String, Map<String, Any?>) -> Unit>,
    onBackState: State<() -> Unit>,
    item: ShareBookItem,
) {
    scope.launch {
        // ✅ 非管理员且非车辆创建者 → 直接弹权限提示
        if (item.bookRole != "管理员" && !item.carCreate) {
            showBookPermissionDialog(item)
            return@launch
        }

        // ✅ 校验车架号
        val passed = checkVin(billState, onNavigateState, item.bookId)
        if (!passed) return@launch

        // ✅ 车架号校验通过 → 确认后再执行复制
        Uni.showModal(
            content = "确定复制到【${item.bookName}】吗？",
            showCancel = true,
            cancelText = "取消",
            confirmText = "确定",
            success = { modalResult ->
                if (modalResult.confirm) {
                    // The modal's success callback is not a suspend function, so the submit runs
                    // in a new coroutine on the same scope.
                    scope.launch {
                        submitBook(
                            billState = billState,
                            onBackState = onBackState,
                            targetBookId = item.bookId
                        )
                    }
                }
            }
        )
    }
}
