/*
 * Renames one approval-flow level on the server, then mirrors the new name in local Compose state.
 * The post runs on the IO dispatcher behind a loading indicator. Only a 200 code renames the level
 * in the setting and fires the flow-changed notification. Other codes or a thrown exception show a
 * failure toast and change nothing.
 */
package cn.valrorio.book.pages.book.manage.appr.create

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun renameLevelFlow(
    index: Int,
    bookId: MutableLongState,
    finalName: String,
    setting: MutableState<CreateFlowSetting>,
    isUpdated: MutableState<Boolean>,
    flowChangedEvent: String,
    type: MutableIntState,
) {
    val userId = currentUserId()
    val currentBookId = bookIdValue(bookId)
    // With a non-positive user or book id, nothing is sent and no loader appears.
    if (userId <= 0 || currentBookId <= 0) return

    Uni.showLoading()
    try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "apprflow/uptFlowLevelName",
                mapOf(
                    "userId" to userId,
                    "bookId" to bookIdValue(bookId),
                    "id" to settingValue(setting).id,
                    "level" to index,
                    "name" to finalName,
                ),
            )
        }
        Uni.hideLoading()

        if (responseCode(response) == 200) {
            // Read before withLevel, which is given the flag, so the earlier value can be put back
            // below.
            val hadPendingEdits = isUpdated.value
            withLevel(setting, isUpdated, index) { it.copy(name = finalName) }
            // Only the name was saved, so the unsaved-changes flag keeps its earlier value.
            setIsUpdated(isUpdated, hadPendingEdits)
            notifyFlowChanged(flowChangedEvent, type)
            Uni.showSuccessToast("修改成功")
        } else {
            Uni.showFailToast(responseMessage(response, "修改失败"))
        }
    } catch (_: Exception) {
        Uni.hideLoading()
        Uni.showFailToast("网络异常，请稍后再试")
    }
}
