package cn.valrorio.finance.pages.bookset.assistcheck.components.create_department

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun ComponentsCreateDepartmentCreateDepartment(
    props: Map<String, Any?>?,
    modifier: Modifier = Modifier,
) {
    val logger: Logger = remember { createLogger() }
    val scope = rememberCoroutineScope()
    val formState = remember { mutableStateOf(CreateDepartmentFormState()) }

    fun updateForm(transform: (CreateDepartmentFormState) -> CreateDepartmentFormState) {
        formState.value = transform(formState.value)
    }

    fun emitModifyEvent() {
        // A blank event name means no listener is notified, but closing still goes ahead.
        if (formState.value.event.isBlank()) return
        EventUtil.fire(
            formState.value.event,
            mapOf(
                "target" to mapOf(
                    "data" to formState.value.toModifyEventData()
                )
            )
        )
    }

    suspend fun closeAfterSuccess(onClose: () -> Unit) {
        // Holds the success toast for one second before notifying listeners and closing.
        delay(1000)
        emitModifyEvent()
        onClose()
    }

    suspend fun deleteDepartment(onClose: () -> Unit) {
        val uid = userService.getRuntimeUserId()
        // Fall back to the current bookset when the form carries none
        val bsId = formState.value.bsId
            .takeIf { it > 0L }
            ?: booksetManagerService.getCurrentBsId()
        // Returns silently, with no toast and no request, unless uid, bookset id and record id are
        // all positive.
        if (uid <= 0L || bsId <= 0L || formState.value.id <= 0L) return
        try {
            Uni.showLoading()
            val response = withContext(Dispatchers.IO) {
                httpManager.post(
                    "finance/assistcheck/del",
                    mapOf(
                        "uid" to uid,
                        "bsId" to bsId,
                        "id" to formState.value.id
                    )
                )
            }
            if (response.responseCode() == 200) {
                Uni.showToast("删除成功")
                closeAfterSuccess(onClose)
            } else {
                // Uses the server's msg when present, else a generic failure text.
                Uni.showToast(response["msg"].asString("删除失败"))
            }
        } catch (e: Exception) {
            logger.error("[AssistcheckCreateDepartment] delete failed", e.message ?: "")
            Uni.showToast("网络异常，请稍后再试")
        } finally {
            // Runs on every outcome; on success it only runs after the one-second wait and the
            // close, so the loading indicator stays up until then.
            Uni.hideLoading()
        }
    }

    fun requestDelete(onClose: () -> Unit) {
        Uni.hideKeyboard()
        // Without a saved id there is nothing to delete, so no confirmation is shown.
        if (formState.value.id <= 0L) return
        Uni.showModal(
            title = "提示",
            content = "确定删除吗？",
            showCancel = true,
            cancelText = "取消",
            confirmText = "确定",
            success = { res ->
                if (res.confirm) {
                    // Runs in the composition's scope, so leaving the screen cancels it.
                    scope.launch { deleteDepartment(onClose) }
                }
            }
        )
    }

}
