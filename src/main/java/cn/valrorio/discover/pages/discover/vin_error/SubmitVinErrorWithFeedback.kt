/*
 * Submits the VIN error report while marking submission in progress. On success it shows a toast
 * and calls onBack one second later; on failure it logs and shows a network-error toast.
 */
package cn.valrorio.discover.pages.discover.vin_error

import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

internal suspend fun submitVinErrorWithFeedback(
    submitting: MutableState<Boolean>,
    currentState: VinErrorUiState,
    onBack: () -> Unit,
) {
    submitting.value = true
    Uni.showLoading("正在提交")
    runCatching {
        submitVinError(currentState)
        // A nonzero errId fires a reload event for other listeners.
        if (currentState.errId != 0) {
            EventUtil.fire("error.reload", mapOf("reload" to true))
        }
        Uni.hideLoading()
        Uni.showSuccessToast("提交成功")
        delay(1000)
        onBack()
    }.onFailure {
        // Cancellation is rethrown after hiding the loader so the coroutine still cancels, which
        // skips resetting submitting below.
        if (it is CancellationException) {
            Uni.hideLoading()
            throw it
        }
        logger.error("[DiscoverVinError] Submit failed", it.message ?: "")
        Uni.hideLoading()
        Uni.showFailToast("网络异常，请稍后再试")
    }
    submitting.value = false
}
