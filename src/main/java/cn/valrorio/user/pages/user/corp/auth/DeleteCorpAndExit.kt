/*
 * Deletes the current corp record on the server, reports the outcome with toasts and, on success,
 * leaves the page after a one-second pause.
 */
package cn.valrorio.user.pages.user.corp.auth

import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni
import cn.valrorio.user.pages.user.userResponseCode
import cn.valrorio.user.pages.user.userResponseMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun deleteCorpAndExit(corpDelegate: MutableState<CorpAuthInfo>, onBack: () -> Unit) {
    Uni.showLoading()
    try {
        val payload = withContext(Dispatchers.IO) { deleteCorpResponse(corpDelegate) }
        Uni.hideLoading()
        // Any code other than 200 shows the server message, with 删除失败 as the fallback text.
        if (userResponseCode(payload) != 200) {
            Uni.showFailToast(userResponseMessage(payload, "删除失败"))
            return
        }
        Uni.showSuccessToast("删除成功")
        delay(1000L)
        exitPage(onBack)
    } catch (e: Exception) {
        // The loading indicator is hidden here as well, because a thrown request skips the earlier
        // hideLoading.
        Uni.hideLoading()
        logger.error("[CorpAuthPage] delete corp failed", e.message)
        Uni.showFailToast("网络异常，请稍后再试")
    }
}
