/*
 * Submits an unbind request for the account in the given state behind a loading indicator. It then
 * either reports the service's failure message or shows a success toast and calls onBack after a
 * one-second pause.
 */
package cn.valrorio.payment.pages.payment.live_streaming

import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni
import cn.valrorio.payment.models.DyAccount
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import cn.valrorio.payment.models.KsAccount
import cn.valrorio.payment.services.paymentService

internal suspend fun confirmUnbind(
    info: MutableState<DyAccount>,
    onBack: () -> Unit
) {
    Uni.showLoading()

    val result = try {
        withContext(Dispatchers.IO) {
            unbindDyAccountAction(info)
        }
    } finally {
        // Because this runs in finally, the loader is hidden even when the service call throws.
        Uni.hideLoading()
    }

    if (!result.success) {
        showMessage(result.message, "解绑失败")
        return
    }

    Uni.showSuccessToast("已提交解绑申请")
    // The pause keeps the toast on screen for a second before onBack runs.
    delay(1000)
    onBack()
}

private suspend fun confirmUnbind(onBack: () -> Unit, info: MutableState<KsAccount>) {
    Uni.showLoading()
    val result = withContext(Dispatchers.IO) {
        paymentService.unbindKsAccount(info.value.id)
    }
    Uni.hideLoading()
    if (!result.success) {
        showMessage(result.message, "解绑失败")
        return
    }

    Uni.showSuccessToast("已提交解绑申请")
    delay(1000)
    onBack()
}
