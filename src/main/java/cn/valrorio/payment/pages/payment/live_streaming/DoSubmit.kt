/*
 * Submits a live-streaming account application to paymentService. There is one overload per form
 * type: applyDyAccount for DyInfoForm and applyKsAccount for KsInfoForm. Each sets a submitting
 * flag and a loading dialog, then calls the service on Dispatchers.IO. The dialog is hidden in
 * finally, so it closes even when the call throws. On success each shows a toast, waits one second
 * and calls onBack; otherwise it shows the server message.
 */
package cn.valrorio.payment.pages.payment.live_streaming

import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni
import cn.valrorio.payment.models.DyInfoForm
import cn.valrorio.payment.services.paymentService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import cn.valrorio.payment.models.KsInfoForm

internal suspend fun doSubmit(
    onBack: () -> Unit,
    isSubmitting: MutableState<Boolean>,
    info: MutableState<DyInfoForm>
) {
    setSubmitting(isSubmitting, true)
    Uni.showLoading("提交中...")

    val result = try {
        withContext(Dispatchers.IO) {
            paymentService.applyDyAccount(getInfo(info))
        }
    } finally {
        Uni.hideLoading()
        setSubmitting(isSubmitting, false)
    }

    if (result.success) {
        Uni.showSuccessToast("提交成功")
        delay(1000)
        onBack()
    } else {
        // This exact message gets a plain toast rather than a failure toast. Any other message is
        // shown as a failure, with a generic text when it is blank.
        if (result.message == "用户信息异常，请重新登录") {
            Uni.showToast(result.message)
        } else {
            Uni.showFailToast(result.message.ifBlank { "提交失败" })
        }
    }
}

/**
 * 执行表单提交
 * 调用申请接口成功后滞后 1 秒返回上一页
 */
@JvmName("doSubmitKs")
internal suspend fun doSubmit(
    onBack: () -> Unit,
    isSubmitting: MutableState<Boolean>,
    info: MutableState<KsInfoForm>
) {
    // Unlike the Dy overload, this flag is cleared in the outer finally, so it resets only after
    // the toast, the delay and onBack have run.
    isSubmitting.value = true
    Uni.showLoading("提交中...")

    try {
        val res = try {
            withContext(Dispatchers.IO) {
                paymentService.applyKsAccount(info.value)
            }
        } finally {
            Uni.hideLoading()
        }

        if (res.success) {
            Uni.showSuccessToast("提交成功")
            delay(1000)
            onBack()
        } else {
            if (res.message == "用户信息异常，请重新登录") {
                Uni.showToast(res.message)
            } else {
                Uni.showFailToast(res.message.ifBlank { "提交失败" })
            }
        }
    } finally {
        isSubmitting.value = false
    }
}
