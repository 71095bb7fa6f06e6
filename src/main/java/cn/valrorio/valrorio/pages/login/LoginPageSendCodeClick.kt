/*
 * Handles a send-code tap by showing a loader, sending the code on the IO dispatcher, and hiding
 * the loader. It then toasts the result message.
 */
package cn.valrorio.valrorio.pages.login

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.common.utils.Uni

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loginPageSendCodeClick(
    mobile: MutableState<String>,
    canClick: MutableState<Boolean>,
    totalTime: MutableIntState,
    btnText: MutableState<String>
) {
    Uni.showLoading("正在获取验证码")
    val result = withContext(Dispatchers.IO) {
        loginPageSendCode(mobile)
    }
    Uni.hideLoading()
    if (result.success) {
        Uni.showSuccessToast(result.message)
        // The countdown starts only after a successful send, so a failure leaves the button state
        // untouched here.
        loginPageStartClock(canClick, totalTime, btnText)
    } else {
        Uni.showFailToast(result.message)
    }
}
