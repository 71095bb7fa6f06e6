package cn.valrorio.valrorio.pages.login

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import cn.valrorio.common.services.authService
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private fun isValidMobile(mobile: String): Boolean {
    // Matches 11 digits: a leading 1, then 3 to 9, then nine more, e.g. 13812345678.
    val regex = """^[1][3,4,5,6,7,8,9][0-9]{9}$""".toRegex()
    return regex.matches(mobile)
}

private fun hideKeyboard(focusManager: FocusManager, phoneFocusRequester: FocusRequester) {
    focusManager.clearFocus(force = true)
    // runCatching absorbs the exception thrown when the requester is not attached.
    runCatching { phoneFocusRequester.requestFocus() }
    Uni.hideKeyboard()
}

/**
 * Returns true when login may continue; returns false after handing off to onNeedSafetyVerify.
 */
private suspend fun continueAfterLoginIfNeedVerify(
    onNeedSafetyVerify: (Long, String) -> Unit,
    safetyVerifyLevelGoActive: MutableState<Boolean>,
    lastLevel0SafetyVerifyUserId: MutableState<Long>,
    phone: MutableState<String>,
    userId: Long,
    token: String,
): Boolean {
    // 如果刚完成安全验证，直接继续
    if (safetyVerifyLevelGoActive.value) {
        // Both flags are reset before the check, so a finished verification is used at most once.
        safetyVerifyLevelGoActive.value = false
        // Only a positive stored id that equals this userId skips the verify check.
        val isLastLevel0Verify = lastLevel0SafetyVerifyUserId.value > 0 && lastLevel0SafetyVerifyUserId.value == userId
        lastLevel0SafetyVerifyUserId.value = 0L
        if (isLastLevel0Verify) {
            // 获取安全验证配置
            withContext(Dispatchers.IO) {
                authService.resolveLoginSafetyVerifyConfig(token, userId, mobile = phone.value)
            }
            authService.markSafetyVerifySuccess(userId)
            return true
        }
    }

    val needVerify = withContext(Dispatchers.IO) {
        authService.needLoginSafetyVerify(token, userId)
    }
    if (!needVerify) return true

    onNeedSafetyVerify(userId, token)
    return false
}

internal fun startClock(clockActive: MutableState<Boolean>, countdown: MutableIntState, sendBtnText: MutableState<String>) {
    clockActive.value = false
    countdown.value = 60
    sendBtnText.value = "已发送"
}
