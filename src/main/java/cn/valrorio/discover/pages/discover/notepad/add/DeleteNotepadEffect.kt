/*
 * Deletes the current notepad on the IO dispatcher. On a success code it refreshes menu counts,
 * shows a success toast and calls onBack after one second, while a failing code or a thrown error
 * only shows a failure toast.
 */
package cn.valrorio.discover.pages.discover.notepad.add

import androidx.compose.runtime.MutableState

import cn.valrorio.common.utils.Uni
import cn.valrorio.discover.services.asString
import cn.valrorio.discover.services.responseCode

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun deleteNotepadEffect(
    form: MutableState<NotepadFormState>,
    onBack: () -> Unit,
    scope: CoroutineScope,
) {
    runCatching {
        withContext(Dispatchers.IO) {
            deleteNotepadRequest(form)
        }
    }.onSuccess { response ->
        Uni.hideLoading()
        if (!isSuccessCode(responseCode(response))) {
            // A blank server msg falls back to the default text.
            Uni.showFailToast(asString(response["msg"]).ifBlank { "删除失败" })
            return@onSuccess
        }
        refreshBookMenuCounts(scope)
        Uni.showSuccessToast("删除成功")
        // Wait one second so the toast can be seen before the page is left.
        delay(1000)
        onBack()
    }.onFailure { error ->
        Uni.hideLoading()
        logger.error("[DiscoverNotepadAdd] delete error", error.message)
        Uni.showFailToast("网络异常，请稍候再试")
    }
}
