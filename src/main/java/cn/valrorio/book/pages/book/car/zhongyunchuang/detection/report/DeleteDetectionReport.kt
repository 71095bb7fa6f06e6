/*
 * Sends the delete request for the current reportId on the IO dispatcher and reports the result
 * with toasts. Every outcome hides loading and clears deleteOperating before anything else.
 * Success leaves state untouched and fires no event, only a toast and a delayed onBack.
 */
package cn.valrorio.book.pages.book.car.zhongyunchuang.detection.report

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import cn.valrorio.book.services.messageText
import cn.valrorio.book.services.responseCode

/**
 * 触发删除流程，成功后稍后返回上一页
 */
internal suspend fun deleteDetectionReport(
    state: MutableState<ZhongyunchuangReportState>,
    deleteOperating: MutableState<Boolean>,
    onBack: State<() -> Unit>
) {
    Uni.showLoading()

    // Thrown exceptions reach onFailure instead of the caller.
    runCatching { withContext(Dispatchers.IO) { postDeleteDetectionReport(state) } }
        .onSuccess {
            Uni.hideLoading()
            deleteOperating.value = false
            if (responseCode(it) != 200) {
                Uni.showFailToast(messageText(it, "删除失败"))
                return@onSuccess
            }
            Uni.showSuccessToast("删除成功")
            delay(800)
            onBack.value()
        }
        .onFailure {
            Uni.hideLoading()
            deleteOperating.value = false
            Uni.showFailToast("网络异常，请稍后再试")
        }
}
