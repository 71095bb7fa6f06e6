/*
 * Runs the account-deletion request: it marks the page as processing, shows a loading indicator,
 * posts the user id, verification code and reason off the main thread, and then shows an alert. On
 * success it resets the code state, and from the alert callback it reports the action and logs
 * out. The processing flag is cleared on every exit.
 */
package cn.valrorio.user.pages.user.uinfo.logout.delete

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.common.services.getSystemService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.user.pages.user.userResponseCode
import cn.valrorio.user.pages.user.userResponseMessage

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.deleteAccountFlow(
    processing: MutableState<Boolean>,
    reason: String,
    code: MutableState<String>,
    codeText: MutableState<String>,
    canClick: MutableState<Boolean>,
    timerKey: MutableIntState
) {
    // Set before any suspension so the caller can see the flow running; the finally block clears
    // it whatever the outcome.
    processing.value = true
    Uni.showLoading("请稍后")
    try {
        // Only the network call runs on the IO dispatcher; everything after it resumes on the
        // caller's context.
        val response = withContext(Dispatchers.IO) {
            getHttpManager().post(
                url = "user/delete/account?",
                body = mapOf(
                    "userId" to getUserService().user.userId,
                    "code" to code.value,
                    "reason" to reason
                )
            )
        }
        // Only a response code of 200 counts as success; any other code shows the server's message
        // instead.
        if (userResponseCode(response) == 200) {
            // Clears the entered code, its button text, the click flag and the timer key once the
            // account is deleted.
            resetCodeStatus(code, codeText, canClick, timerKey)
            showAlertAfterHideLoading("您已成功注销此账号") {
                // Report the deletion, then log out on the page's scope.
                launch {
                    withContext(Dispatchers.IO) {
                        getSystemService().reportBehaviorLog("注销", "车商记账号")
                    }
                    logoutAccount(this@deleteAccountFlow)
                }
            }
        } else {
            val message = userResponseMessage(response, "注销失败")
            // A blank server message falls back to the same default failure text.
            showAlertAfterHideLoading(if (message.isBlank()) "注销失败" else message)
        }
    } catch (e: CancellationException) {
        hideLoadingSafely()
        throw e
    } catch (e: Exception) {
        logger.error("[LogoutDelete] delete failed", e.message)
        showAlertAfterHideLoading(resolveDeleteErrorMessage(e, "网络异常，请稍后再试"))
        hideLoadingSafely()
    } finally {
        processing.value = false
    }
}
