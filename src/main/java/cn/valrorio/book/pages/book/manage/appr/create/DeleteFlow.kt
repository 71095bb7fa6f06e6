/*
 * Deletes the approval flow held in settingState on the server. Nothing happens unless the user,
 * book and flow ids are all positive. The request runs on the IO dispatcher behind a loading
 * indicator, and a non-200 reply shows a modal with the server's message or a delete-failed
 * fallback. On success it shows a toast, reports the change and exits the page.
 */
package cn.valrorio.book.pages.book.manage.appr.create

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun deleteFlow(
    bookIdState: MutableLongState,
    settingState: MutableState<CreateFlowSetting>,
    flowChangedEvent: String,
    typeState: MutableIntState,
    pageStateKey: String,
    onBack: () -> Unit
) {
    val userId = currentUserId()
    if (userId <= 0L || bookIdState.longValue <= 0L || settingState.value.id <= 0L) {
        return
    }
    Uni.showLoading()
    try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>("apprflow/delFlow", mapOf("userId" to userId, "bookId" to bookIdState.longValue, "id" to settingState.value.id))
        }
        Uni.hideLoading()
        if (responseCode(response) != 200) {
            Uni.showModal(
                "提示",
                responseMessage(response, "删除失败"),
                false,
                false
            )
            return
        }
        Uni.showSuccessToast("删除成功")
        notifyFlowChanged(flowChangedEvent, typeState)
        // Gives the success toast a second to show before the page exits.
        delay(1000)
        exitPage(pageStateKey, onBack)
    } catch (e: CancellationException) {
        Uni.hideLoading()
        throw e
    } catch (e: Exception) {
        Uni.hideLoading()
        Uni.showFailToast("网络异常，请稍后再试")
    }
}
