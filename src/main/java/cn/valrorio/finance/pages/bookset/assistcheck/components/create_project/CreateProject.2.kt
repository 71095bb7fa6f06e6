package cn.valrorio.finance.pages.bookset.assistcheck.components.create_project

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ComponentsCreateProjectCreateProject(
    logger: Logger,
    edit: Boolean = false,
    initialData: AssistcheckProjectItem? = null,
    dataset: String? = null,
    event: String = "",
    onClose: () -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    // Keyed only on initialData and edit, so a change to dataset or event alone keeps the current
    // form.
    var formState by remember(initialData, edit) {
        mutableStateOf(
            if (edit && initialData != null) {
                CreateProjectFormState(
                    no = initialData.no,
                    name = initialData.name,
                    address = initialData.address,
                    contact = initialData.contact,
                    connect = initialData.connect,
                    id = if (initialData.id > 0L) initialData.id else getAssistcheckCurrentProjectId(),
                    edit = true,
                    event = if (dataset.isNullOrBlank()) event else dataset,
                    readonly = edit,
                )
            } else {
                CreateProjectFormState(
                    event = if (dataset.isNullOrBlank()) event else dataset,
                )
            },
        )
    }

    fun updateForm(transform: (CreateProjectFormState) -> CreateProjectFormState) {
        formState = transform(formState)
    }

    fun emitModifyEvent() {
        // With no event name, nothing is fired; listeners read the form under target.data.
        if (formState.event.isBlank()) return
        EventUtil.fire(
            formState.event,
            mapOf(
                "target" to mapOf(
                    "data" to formState.toModifyEventData(),
                ),
            ),
        )
    }

    suspend fun closeAfterSuccess() {
        // The modify event and onClose wait one second after the success toast.
        delay(1_000)
        emitModifyEvent()
        onClose()
    }

    suspend fun deleteProject() {
        val userId = userService.getRuntimeUserId()
        // Falls back to the current bookset when the form carries none
        val bsId = formState.bsId.takeIf { it > 0L } ?: booksetManagerService.getCurrentBsId()
        // Returns silently, with no toast or loading, when any of the three ids is missing.
        if (userId <= 0L || bsId <= 0L || formState.id <= 0L) return

        try {
            Uni.showLoading()
            val response = withContext(Dispatchers.IO) {
                httpManager.post(
                    "finance/assistcheck/del",
                    mapOf(
                        "uid" to userId,
                        "bsId" to bsId,
                        "id" to formState.id,
                    ),
                )
            }
            if (response.responseCode() == 200) {
                Uni.showToast("删除成功")
                closeAfterSuccess()
            } else {
                Uni.showToast(response["msg"].asString("删除失败"))
            }
        } catch (error: Exception) {
            logger.error("[AssistcheckCreateProject] delete failed", error.message ?: "")
            Uni.showToast("网络异常，请稍后再试")
        } finally {
            // Runs after closeAfterSuccess returns, so the loading indicator stays up through the
            // delay and onClose.
            Uni.hideLoading()
        }
    }

    fun requestDelete() {
        Uni.hideKeyboard()
        // An unsaved project has no id, so no confirmation is shown.
        if (formState.id <= 0L) return
        Uni.showModal(
            title = "提示",
            content = "确定删除吗？",
            showCancel = true,
            cancelText = "取消",
            confirmText = "确定",
        ) { result: UniShowModalResult ->
            if (result.confirm) {
                // The modal callback is not suspending, so deletion runs in the composition's
                // scope.
                scope.launch {
                    deleteProject()
                }
            }
        }
    }
}
