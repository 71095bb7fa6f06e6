/*
 * Renames the current approval flow on the server and, on success, updates the matching entry in
 * local flow state. It posts the user, book, flow id and new name on the IO dispatcher, then shows
 * a toast chosen by the response code.
 */
package cn.valrorio.book.pages.book.manage.appr.approval

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun renameFlow(
    finalName: String,
    bookId: MutableLongState,
    currentFlowId: MutableLongState,
    flows: MutableState<List<ApprovalFlowSetting>>
) {
    val userId = getUserId()
    // With no positive user id it returns silently, before any loading indicator is shown.
    if (userId <= 0L) return
    Uni.showLoading()
    try {
        val map = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "apprflow/uptFlowName",
                mapOf(
                    "userId" to userId,
                    "bookId" to getBookId(bookId),
                    "id" to getCurrentFlowId(currentFlowId),
                    "name" to finalName
                )
            )
        }
        Uni.hideLoading()
        // Only code 200 changes local state, and the list is replaced with a mapped copy rather
        // than edited in place.
        if (responseCode(map) == 200) {
            setFlows(
                flows,
                getFlows(flows).map { item ->
                    if (item.id == getCurrentFlowId(currentFlowId)) {
                        item.copy(name = finalName)
                    } else {
                        item
                    }
                }
            )
            Uni.showSuccessToast("修改成功")
        } else {
            Uni.showFailToast(responseMessage(map, "修改失败"))
        }
    } catch (_: Exception) {
        // Failures from the request or the state update land here; the loader is hidden again
        // because the earlier hide call may not have run.
        Uni.hideLoading()
        Uni.showFailToast("网络异常，请稍后再试")
    }
}
