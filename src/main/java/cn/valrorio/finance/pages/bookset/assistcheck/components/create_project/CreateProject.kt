package cn.valrorio.finance.pages.bookset.assistcheck.components.create_project

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import cn.valrorio.common.components.DatePickerController
import cn.valrorio.common.components.LabelDatePicker
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.customKeyboardSafeAreaBottom
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ComponentsCreateProjectCreateProject(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
) {
    val logger = remember { Logger("AssistcheckCreateProject") }
    val scope = rememberCoroutineScope()
    val datePickerController = remember { DatePickerController() }
    val safeBottom = customKeyboardSafeAreaBottom()
    // Keyed on params, so new route params rebuild the state and discard unsaved edits.
    var formState by remember(params) { mutableStateOf(params.toCreateProjectFormState()) }

    /** 删除当前项目：已有项目则调用删除，新增页尚无项目时直接返回 */
    fun requestDelete() {
        val projectId = formState.id
        // With no id there is nothing on the server to delete, so no request is sent.
        if (projectId == null) {
            logger.i("[删除项目] 当前为新增页，尚无可删除项目")
            onBack()
            return
        }
        scope.launch {
            try {
                val deleteData = arrayOf("id=$projectId")
                Foundation.service<FinanceAssistcheckProjectInfoService>().financeAssistcheckProjectInfoDelete(
                    mapOf("deleteData" to deleteData)
                ) { response ->
                    val code = response.code?.toString()?.toIntOrNull()
                    // 1111 means the deletion awaits review and 1 means it is done; both leave the
                    // page. Any other code stays on the page with a warning.
                    when (code) {
                        1111 -> {
                            logger.s(response.header ?: "已申请，请等待审核")
                            onBack()
                        }
                        1 -> {
                            logger.s(response.header ?: "删除成功")
                            onBack()
                        }
                        else -> logger.w(response.header ?: "删除失败（code=${code ?: -1}）")
                    }
                }
            } catch (e: Exception) {
                logger.e(e.message ?: "删除失败")
            }
        }
    }

    // Resets the form again after composition whenever params change.
    LaunchedEffect(params) {
        formState = params.toCreateProjectFormState()
    }

    Box(modifier = Modifier.customKeyboardPan().fillMaxSize()) {
        CreateProjectScreen(
            state = formState,
            safeAreaBottom = safeBottom,
            onBack = onBack,
            onProjectNameChange = { formState = formState.copy(项目名称 = it, validationError = null) },
            onLegalRepresentativeChange = { formState = formState.copy(法定代表人 = it, validationError = null) },
            onContactPhoneChange = { formState = formState.copy(联系方式 = it, validationError = null) },
            onAddressChange = { formState = formState.copy(通讯地址 = it, validationError = null) },
            onRemarkChange = { formState = formState.copy(备注 = it, validationError = null) },
            onClear = { formState = formState.clearValidation() },
            onTaskStartClick = {
                datePickerController.show(formState.任务开始时间, "任务开始时间") {
                    formState = formState.copy(任务开始时间 = it, validationError = null)
                }
            },
            onTaskEndClick = {
                datePickerController.show(formState.任务结束时间, "任务结束时间") {
                    formState = formState.copy(任务结束时间 = it, validationError = null)
                }
            },
            onNoteTemplateChange = { formState = formState.copy(备注模板 = it, validationError = null) },
            onReset = { formState = formState.clearValidation() },
            onSave = {
                val error = formState.validate()
                if (error != null) { formState = formState.copy(validationError = error) }
                else {
                    scope.launch {
                        try {
                            withContext(Dispatchers.IO) { formState.save() }
                            // The refresh event fires only after save returns without throwing,
                            // and before leaving the page.
                            Foundation.service<FinanceService>().financeEmitPageEvent("refresh_assist_check_event")
                            onBack()
                        } catch (e: Exception) {
                            logger.e(e.message ?: "保存失败")
                            // The failure text is shown in the form so the user can retry.
                            formState = formState.copy(
                                validationError = e.message ?: "保存失败"
                            )
                        }
                    }
                }
            },
            onDelete = ::requestDelete
        )
        // 日期选择器浮层：点击任务开始/结束时间后展示
        LabelDatePicker(controller = datePickerController)
    }
}

/** 由路由传入的 `params` 解析表单状态；新增/编辑模式均在此初始化 */
private fun Map<String, Any?>.toCreateProjectFormState(): CreateProjectFormState {
    return CreateProjectFormState(
        id = this["id"]?.toString()?.toIntOrNull(),
        项目名称 = this["项目名称"]?.toString().orEmpty(),
        法定代表人 = this["法定代表人"]?.toString().orEmpty(),
        联系方式 = this["联系方式"]?.toString().orEmpty(),
        通讯地址 = this["通讯地址"]?.toString().orEmpty(),
        备注 = this["备注"]?.toString().orEmpty(),
        任务开始时间 = this["任务开始时间"]?.toString().orEmpty(),
        任务结束时间 = this["任务结束时间"]?.toString().orEmpty(),
        备注模板 = this["备注模板"]?.toString().orEmpty(),
    )
}

private val PHONE_REGEX = Regex("^1[3-9][0-9]{9}$")

/** 校验项目信息表单，通过返回 null，否则返回首个错误提示文案 */
private fun CreateProjectFormState.validate(): String? {
    if (项目名称.isNullOrBlank()) return "项目名称不能为空"
    // Phone is optional. When filled it must be 11 digits starting with 1 and then 3–9, so
    // 13812345678 passes and 12812345678 fails.
    if (!联系方式.isNullOrBlank() && !PHONE_REGEX.matches(联系方式)) return "联系方式格式不对"
    return null
}

/** 保存项目信息：id 为空新增，有值更新 */
private suspend fun CreateProjectFormState.save() {
    val service: FinanceAssistcheckProjectInfoService = Foundation.service()
    // An id of zero or below counts as new: no "id=" entry is sent and the create call is used.
    val requestId = id?.takeIf { it > 0 }
    // Blank optional fields are left out rather than sent empty. Dates are converted from display
    // form before sending.
    val parts = listOfNotNull(
        requestId?.let { "id=$it" },
        "项目名称=$项目名称",
        法定代表人.takeIf { it.isNotBlank() }?.let { "法定代表人=$it" },
        联系方式.takeIf { it.isNotBlank() }?.let { "联系方式=$it" },
        通讯地址.takeIf { it.isNotBlank() }?.let { "通讯地址=$it" },
        备注.takeIf { it.isNotBlank() }?.let { "备注=$it" },
        任务开始时间.takeIf { it.isNotBlank() }?.let { "任务开始时间=${it.fromDisplayDate()}" },
        任务结束时间.takeIf { it.isNotBlank() }?.let { "任务结束时间=${it.fromDisplayDate()}" },
        备注模板.takeIf { it.isNotBlank() }?.let { "备注模板=$it" },
    )
    // Entries are joined with "|", e.g. id 5, name A and phone 13812345678 give
    // "id=5|项目名称=A|联系方式=13812345678".
    val params: MutableMap<String, Any?> =
        parts.joinToString("|").ifEmpty { "VALUE" }.toString().to3DimensionsMap()
    val response = requestId?.let { service.financeAssistcheckProjectInfoUpdate(params) }
        ?: service.financeAssistcheckProjectInfoCreate(params)
    // A missing code counts as success. Any code other than 1 or 200 throws with the server
    // header, which onSave catches and shows as validationError.
    response.code?.let { code ->
        require(code == 1 || code == 200) { response.header ?: "保存失败" }
    }
}
