/*
 * Deletes the shown corp on Dispatchers.IO through deleteCorpResponse and reports the outcome with
 * a toast. On success, it waits one second and then calls onBack.
 */
package cn.valrorio.user.pages.user.corp.corp

import androidx.compose.runtime.MutableState

import cn.valrorio.common.utils.Uni
import cn.valrorio.user.pages.user.userResponseCode
import cn.valrorio.user.pages.user.userResponseMessage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun deleteCorpAndBack(
    onBack: () -> Unit,
    userId: Long,
    corpDelegate: MutableState<Map<String, Any?>>
) {
    Uni.showLoading()
    try {
        val result = withContext(Dispatchers.IO) { deleteCorpResponse(userId, corpDelegate) }
        Uni.hideLoading()
        // Any code other than 200 shows the response message, with "删除失败" as the fallback, and the
        // page stays open.
        if (result.userResponseCode() != 200) return Uni.showFailToast(result.userResponseMessage("删除失败"))
        Uni.showSuccessToast("删除成功")
        delay(1000)
        onBack()
    } catch (e: Exception) {
        // Loading must also be hidden here, because an exception skips the earlier hideLoading
        // call.
        Uni.hideLoading()
        logger.error("[CorpPage] delete corp failed", e.message)
        Uni.showFailToast("网络异常，请稍后再试")
    }
}
