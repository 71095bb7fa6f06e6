package cn.valrorio.finance.pages.bookset.assistcheck.components.create_staff

import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun readForm(formState: MutableState<CreateStaffFormState>): CreateStaffFormState {
    return formState.value
}

private fun updateForm(
    formState: MutableState<CreateStaffFormState>,
    transform: (CreateStaffFormState) -> CreateStaffFormState,
) {
    setForm(formState, transform(readForm(formState)))
}

private fun emitModifyEvent(formState: MutableState<CreateStaffFormState>) {
    val eventName = readForm(formState).event
    // A blank event name means no modify event is fired.
    if (eventName.isBlank()) return
    EventUtil.fire(eventName, mapOf(
        "target" to mapOf(
            "data" to toModifyEventData(readForm(formState)),
        ),
    ))
}

private suspend fun closeAfterSuccess(
    closeSheet: () -> Unit,
    formState: MutableState<CreateStaffFormState>,
) {
    // The one-second pause lets the success toast show before the sheet closes.
    delay(1000)
    // The modify event is fired before the sheet closes.
    emitModifyEvent(formState)
    closeSheet()
}

private suspend fun deleteStaff(
    logger: Logger,
    formState: MutableState<CreateStaffFormState>,
    closeSheet: () -> Unit,
) {
    val userId = userService.getRuntimeUserId()
    // Fall back to the current bookset when the form carries none
    val bsId = readForm(formState).bsId.takeIf { it > 0 } ?: booksetManagerService.getCurrentBsId()
    // Any non-positive id skips the request without a toast; this returns before the loading
    // indicator is shown, so the finally block never hides one that was not opened.
    if (userId <= 0 || bsId <= 0 || readForm(formState).id <= 0) return
    try {
        Uni.showLoading()
        val response = withContext(Dispatchers.IO) {
            httpManager.post("finance/assistcheck/del", mapOf(
                "uid" to userId,
                "bsId" to bsId,
                "id" to readForm(formState).id,
            ))
        }
        if (responseCode(response) == 200) {
            Uni.showToast("删除成功")
            closeAfterSuccess(closeSheet, formState)
        } else {
            Uni.showToast(asString(response["msg"], "删除失败"))
        }
    } catch (error: Exception) {
        logger.error("[AssistcheckCreateStaff] delete failed", error.message ?: "")
        Uni.showToast("网络异常，请稍后再试")
    } finally {
        // Runs on success, error response and exception alike.
        Uni.hideLoading()
    }
}

private fun requestDelete(
    formState: MutableState<CreateStaffFormState>,
    scope: CoroutineScope,
    logger: Logger,
    closeSheet: () -> Unit,
) {
    Uni.hideKeyboard()
    // With no positive id there is nothing to delete, so the confirmation modal is not shown.
    if (readForm(formState).id <= 0) return
    Uni.showModal(
        title = "提示",
        content = "确定删除吗？",
        confirmText = "确定",
        showCancel = true,
        cancelText = "取消",
    ) { result ->
        if (result.confirm) {
            // The modal callback is not a suspend function, so the deletion is launched in the
            // caller's scope.
            scope.launch {
                deleteStaff(logger, formState, closeSheet)
            }
        }
    }
}
