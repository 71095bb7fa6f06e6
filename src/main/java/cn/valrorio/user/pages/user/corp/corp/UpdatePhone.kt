/*
 * Submits a new phone on the IO dispatcher behind a loading indicator, then either stores it in
 * the shared corp state or shows a failure toast.
 */
package cn.valrorio.user.pages.user.corp.corp

import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni
import cn.valrorio.user.pages.user.userResponseCode
import cn.valrorio.user.pages.user.userResponseMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 提交新的手机号；成功后把 [corp] 中的 phone 更新为新值并提示，失败时提示错误信息。
 */
suspend fun updatePhone(
    userId: Long,
    typeId: Long,
    phone: String,
    corp: MutableState<Map<String, Any>>
) {
    Uni.showLoading()
    try {
        val res = withContext(Dispatchers.IO) {
            showPhoneEditorResponse(userId, typeId, phone)
        }
        Uni.hideLoading()
        if (userResponseCode(res) == 200) {
            // The held map is read-only, so a copy gets the new phone and replaces the state
            // value, which notifies its readers.
            val updated = corp.value.toMutableMap()
            updated["phone"] = phone
            corp.value = updated
            Uni.showSuccessToast("修改成功")
        } else {
            Uni.showFailToast(userResponseMessage(res, "修改失败"))
        }
    } catch (e: Exception) {
        // Any exception from the request also hides the loading indicator.
        Uni.hideLoading()
        logger.error("[CorpPage] modify phone failed", e.message)
        Uni.showFailToast("网络异常，请稍后再试")
    }
}
