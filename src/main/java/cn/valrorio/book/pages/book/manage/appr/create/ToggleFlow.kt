/*
 * Turns a flow on or off on the server for the current user and book, then announces the change
 * and closes the page. The request runs on the IO dispatcher while a loading indicator shows. A
 * non-200 code shows a modal with the server's message, and any other failure shows a network
 * toast.
 */
package cn.valrorio.book.pages.book.manage.appr.create

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import cn.valrorio.common.utils.Uni

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun toggleFlow(
    nextEnable: Boolean,
    bookIdState: MutableLongState,
    settingState: MutableState<CreateFlowSetting>,
    flowChangedEvent: String,
    typeState: MutableIntState,
    pageStateKey: String,
    onBack: () -> Unit
) {
    val currentUserId = currentUserId()
    // A non-positive user, book or setting id ends the call silently, before any loading indicator
    // appears.
    if (currentUserId <= 0L || bookIdState.longValue <= 0L || settingState.value.id <= 0L) return
    Uni.showLoading()
    try {
        val response = withContext(Dispatchers.IO) {
            toggleFlowRequest(currentUserId, nextEnable, bookIdState, settingState)
        }
        Uni.hideLoading()
        if (responseCode(response) != 200) {
            Uni.showModal("提示", responseMessage(response, "操作失败"), showCancel = false)
            return
        }
        Uni.showSuccessToast(if (nextEnable) "启用成功" else "关闭成功")
        notifyFlowChanged(flowChangedEvent, typeState)
        // Leave the success toast visible briefly before closing the page
        delay(1000)
        exitPage(pageStateKey, onBack)
    } catch (e: CancellationException) {
        Uni.hideLoading()
        throw e
    } catch (_: Exception) {
        Uni.hideLoading()
        Uni.showFailToast("网络异常，请稍后再试")
    }
}
