/*
 * Sends the bind or unbind request for a detection report on the IO dispatcher, then reports the
 * outcome to the user. Both outcomes hide the loading indicator and clear bindingOperating first,
 * so the flag resets even when the server rejects the call. Only a response code of 200 updates
 * state, fires the event and navigates back.
 */
package cn.valrorio.book.pages.book.car.zhongyunchuang.detection.report

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import cn.valrorio.book.services.messageText
import cn.valrorio.book.services.responseCode

/**
 * 触发绑定 / 解绑流程
 *
 * - 成功：更新 reportId、发出 car-create.updateDetectionReport 事件、弹出成功 toast，稍后返回上一页
 * - 失败：弹出错误 toast
 */
internal suspend fun bindDetectionReport(
    bind: Boolean,
    state: MutableState<ZhongyunchuangReportState>,
    bindingOperating: MutableState<Boolean>,
    onBack: State<() -> Unit>
) {
    Uni.showLoading()

    runCatching { withContext(Dispatchers.IO) { postBindDetectionReport(bind, state) } }
        .onSuccess {
            Uni.hideLoading()
            bindingOperating.value = false
            if (responseCode(it) != 200) {
                Uni.showFailToast(messageText(it, "操作失败"))
                return@onSuccess
            }
            // Unbinding sets reportId to -1, the same value sent in the request; binding keeps it
            // as is.
            state.value = state.value.copy(
                reportId = if (bind) state.value.reportId else -1L
            )
            EventUtil.fire(
                "car-create.updateDetectionReport",
                mapOf("billId" to state.value.billId, "reportId" to if (bind) state.value.reportId else -1L)
            )
            Uni.showSuccessToast(if (bind) "绑定成功" else "取消绑定成功")
            // The pause lets the success toast show before the page is left.
            delay(800)
            onBack.value()
        }
        .onFailure {
            Uni.hideLoading()
            bindingOperating.value = false
            Uni.showFailToast("网络异常，请稍后再试")
        }
}
