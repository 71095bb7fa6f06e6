/*
 * Runs an approval reply for a daily bill, then updates the shared bill list, fires refresh events
 * and navigates back. handleDailyApproval runs on the IO dispatcher, and any exception it throws
 * becomes a DailyActionResult carrying a network-error message. An unsuccessful result only shows
 * a toast and returns, before any state is touched. On success the derived status goes through
 * dailyBillRefreshService, sticky events follow, and navBackByScene runs last.
 */
package cn.valrorio.book.pages.book.daily.create

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.daily.create.components.CostRefundDailyBillDetail
import cn.valrorio.book.services.dailyBillRefreshService
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun dailyApprovalFlow(
    bill: CostRefundDailyBillDetail,
    reply: String,
    bookDelegate: MutableState<DailyCreateBookState>,
    startDateDelegate: MutableState<String>,
    endDateDelegate: MutableState<String>,
    cacheKey: String,
    parentStateCacheKey: String,
    costAmountKeyboardController: KeyboardCustomController,
    saleAmountKeyboardController: KeyboardCustomController,
    refundDelegate: MutableState<Boolean>,
    latestOnBackDelegate: State<() -> Unit>
) {
    Uni.showLoading("审批中...")
    val actionResult = withContext(Dispatchers.IO) {
        runCatching {
            handleDailyApproval(
                bookId = bookDelegate.value.bookId,
                bill = bill,
                reply = reply,
                startDate = startDateDelegate.value,
                endDate = endDateDelegate.value
            )
        }.getOrElse {
            DailyActionResult(msg = "网络异常，请稍后再试")
        }
    }
    // Hiding the loader before the success check closes it on both the failure and success paths.
    Uni.hideLoading()
    if (!actionResult.success) {
        Uni.showFailToast(actionResult.msg.ifBlank { "审批失败" })
        return
    }
    // Falls back to the bill passed in when the result carries no updated bill.
    val finalBill = actionResult.bill ?: bill
    val approvalStatus = finalBill.approval.status.trim()
    // Server status wins unless the reply is "拒绝", for example a blank status with recheck true
    // gives "待审批".
    val statusText = when {
        reply != "拒绝" && approvalStatus.isNotBlank() -> approvalStatus
        reply == "拒绝" -> "已拒绝"
        finalBill.approval.recheck -> "待审批"
        else -> "已同意"
    }
    val changedBill = finalBill.copy(
        approval = finalBill.approval.copy(status = statusText),
        lastApproval = if (statusText == "待审批") finalBill.lastApproval else statusText
    )
    dailyBillRefreshService.uptBill(changedBill.toDailyListItem())
    notifyChanged()
    EventUtil.fireSticky(
        if (bill.saleStatus == "收入") "refreshUnreceived" else "refreshUnpaid",
        emptyMap()
    )
    if (reply == "同意") {
        Uni.showSuccessToast("审批成功")
    } else {
        Uni.showToast("已拒绝审批")
    }
    // The two half-second pauses space out the toast, the approval-list refresh and leaving the
    // screen.
    delay(500)
    EventUtil.fireSticky(
        "refreshShenpi",
        mapOf("force" to true, "refresh" to true)
    )
    delay(500)
    navBackByScene(
        cacheKey = cacheKey,
        parentStateCacheKey = parentStateCacheKey,
        costAmountKeyboardController = costAmountKeyboardController,
        saleAmountKeyboardController = saleAmountKeyboardController,
        isRefundMode = refundDelegate,
        currentOnBack = latestOnBackDelegate
    )
}
