package cn.valrorio.book.pages.book.attendance.askoff.approval

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

const val ASKOFF_REASON_MAX_LENGTH = 500
const val SUBMIT_SUCCESS_CODE = 200

@Composable
fun BookAttendanceAskoffApprovalApprovalPage(textAlignCenter: String = "center", arguments: Map<String, Any?>? = null, navigation: UniNavigation = Uni.getCurrentPage()) {
    var askoff by remember { mutableStateOf(AskoffInfo()) }
    var managers by remember { mutableStateOf(emptyList<AskoffManager>()) }
    var submitting by remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()
    var currentOnBack by remember { mutableStateOf(navigation::onBack) }
    // The coroutine below always calls the most recent back handler
    val latestOnBack by rememberUpdatedState(currentOnBack)

    UniPage {
        currentOnBack = it::onBack

    }

    fun requestHandle(result: String) {
        // Drops taps that arrive while a request is in flight; the finally block clears the flag
        // whether the request succeeds, fails or throws.
        if (submitting) return
        if (askoff.id <= 0L) {
            Uni.showToast("请假记录不存在")
            return
        }
        if (getUserService().user.userId <= 0L) {
            Uni.showToast("用户信息异常，请重新登录")
            return
        }
        coroutineScope.launch {
            submitting = true
            Uni.showLoading()
            try {
                val response = withContext(Dispatchers.IO) {
                    approvalResponse(result, askoff)
                }
                if (response.responseCode() != SUBMIT_SUCCESS_CODE) {
                    Uni.showToast(response.messageText("处理失败"))
                    // Leaving the coroutine here still runs the finally block, so the loading
                    // indicator is hidden and submitting is reset.
                    return@launch
                }
                Uni.showToast("已" + result)
                // Keeps the success toast visible for a second before the page closes.
                delay(1000)
                latestOnBack()
            } catch (_: Exception) {
                Uni.showToast("网络异常，请稍后再试")
            } finally {
                Uni.hideLoading()
                submitting = false
            }
        }
    }

    fun onHandleClick(result: String) {
        if (askoff.id <= 0L) {
            Uni.showToast("请假记录不存在")
            return
        }
        // The confirm callback runs later, so requestHandle checks the record and user again at
        // that point.
        Uni.showModal(
            title = "提示",
            contentText = "确定" + result + "吗？",
            showCancel = true,
            confirmText = "确定",
            cancelText = "取消",
        ) {
            if (it.confirm) {
                requestHandle(result)
            }
        }
    }

    fun onReasonChanged(value: String) {
        // Pasted text longer than the limit is cut rather than rejected: 600 characters keep only
        // the first 500.
        askoff = askoff.copy(reason = value.take(ASKOFF_REASON_MAX_LENGTH))
    }

    fun onAgreeClick() {
        onHandleClick("同意")
    }

    fun onRejectClick() {
        onHandleClick("拒绝")
    }

}
