// Kept out of the build (build/sources/finance.txt): two other versions of the create-project page
// (fields 项目名称…, and one built from AssistcheckProjectItem) and helpers for fields the form has not
// (endDate, remark, isSaving). ComponentsCreateProjectCreateProject in CreateProject.kt is the one the router calls.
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
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.delay
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.DatePickerMode
import cn.valrorio.common.components.DatePickerOptions
import cn.valrorio.common.components.DatePickerSortOrder
import cn.valrorio.common.services.getBooksetManagerService
import cn.valrorio.common.services.getUserService
import cn.valrorio.core.services.getHttpManager
import java.util.Calendar
import kotlin.text.Regex
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.finance.R
import kotlin.text.take
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.size
import androidx.compose.ui.res.painterResource
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import org.json.JSONObject

/**
 * This is the route entry for the project form. params seed a delegated state variable, and every
 * field edit copies the form and clears validationError. Save validates locally, persists on IO,
 * emits a refresh event and then returns to the previous page.
 */
@Composable
fun ComponentsCreateProjectCreateProject(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
) {
    // The logger, scope and picker controller are remembered across recompositions. The scope is
    // cancelled when the page leaves composition.
    val logger = remember { Logger("AssistcheckCreateProject") }
    val scope = rememberCoroutineScope()
    val datePickerController = remember { DatePickerController() }
    val safeBottom = customKeyboardSafeAreaBottom()
    // The form is keyed on params, so a different params instance rebuilds it. The LaunchedEffect
    // below reapplies the same parse after composition.
    var formState by remember(params) { mutableStateOf(params.toCreateProjectFormState()) }

    /** 删除当前项目：已有项目则调用删除，新增页尚无项目时直接返回 */
    fun requestDelete() {
        // A null id means the form was never saved. For example, params without "id", or with a
        // non-numeric id, parse to null, and delete just leaves the page.
        val projectId = formState.id
        if (projectId == null) {
            logger.i("[删除项目] 当前为新增页，尚无可删除项目")
            onBack()
            return
        }
        scope.launch {
            try {
                // deleteData carries a single "id=<n>" string; for example, id 7 gives id=7.
                val deleteData = arrayOf("id=$projectId")
                Foundation.service<FinanceAssistcheckProjectInfoService>().financeAssistcheckProjectInfoDelete(
                    mapOf("deleteData" to deleteData)
                ) { response ->
                    val code = response.code?.toString()?.toIntOrNull()
                    // The code may arrive as any type. It is turned into a string and then parsed,
                    // so a non-numeric or missing code becomes null, falls to the else branch and
                    // is logged as -1. Codes 1111 and 1 both leave the page. In every branch the
                    // response header is preferred over the fixed message.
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
                // Exceptions that reach this catch are logged, and the page stays open.
                logger.e(e.message ?: "删除失败")
            }
        }
    }

    LaunchedEffect(params) {
        formState = params.toCreateProjectFormState()
    }

    // The box fills the page and pans with the custom keyboard. The date picker is its last child,
    // so it draws over the screen.
    Box(modifier = Modifier.customKeyboardPan().fillMaxSize()) {
        // Each change lambda also sets validationError to null, so an error on screen disappears
        // with the next edit. onClear and onReset both go through clearValidation.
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
                    // The picker receives the current value and the field name. The chosen value
                    // replaces only that field and clears any validation error.
                    formState = formState.copy(任务开始时间 = it, validationError = null)
                }
            },
            onTaskEndClick = {
                datePickerController.show(formState.任务结束时间, "任务结束时间") {
                    // This works the same way as the start picker, but on the end field.
                    formState = formState.copy(任务结束时间 = it, validationError = null)
                }
            },
            onNoteTemplateChange = { formState = formState.copy(备注模板 = it, validationError = null) },
            onReset = { formState = formState.clearValidation() },
            onSave = {
                val error = formState.validate()
                if (error != null) { formState = formState.copy(validationError = error) }
                else {
                    // Validation has passed, so saving runs on the IO dispatcher, then the refresh
                    // event is emitted and the page closes. Any exception, including a require
                    // failure inside save, becomes the validationError shown on the form, and the
                    // page stays open.
                    scope.launch {
                        try {
                            withContext(Dispatchers.IO) { formState.save() }
                            Foundation.service<FinanceService>().financeEmitPageEvent("refresh_assist_check_event")
                            onBack()
                        } catch (e: Exception) {
                            logger.e(e.message ?: "保存失败")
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
    // Every text field falls back to an empty string when its key is missing. id is parsed from
    // its string form, so 12 and "12" both give 12, while "x" gives null.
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

/**
 * The pattern is the same as the department form's: an 11-digit number starting with 1 and then 3
 * to 9.
 */
private val PHONE_REGEX = Regex("^1[3-9][0-9]{9}$")

/** 校验项目信息表单，通过返回 null，否则返回首个错误提示文案 */
private fun CreateProjectFormState.validate(): String? {
    // The name is required. The phone is optional but must match the pattern when given. The first
    // failing check wins: a blank name with a bad phone reports only the name.
    if (项目名称.isNullOrBlank()) return "项目名称不能为空"
    if (!联系方式.isNullOrBlank() && !PHONE_REGEX.matches(联系方式)) return "联系方式格式不对"
    return null
}

/** 保存项目信息：id 为空新增，有值更新 */
private suspend fun CreateProjectFormState.save() {
    // A positive id selects update; a null id, 0 or a negative id is treated as a new project.
    val service: FinanceAssistcheckProjectInfoService = Foundation.service()
    val requestId = id?.takeIf { it > 0 }
    // The name is always sent. Every other field is sent only when non-blank, as name=value. Dates
    // are converted with fromDisplayDate before being sent.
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
    // The parts are joined with |; for example, id 3 and name A give "id=3|项目名称=A". The joined
    // string is then turned into the request map by to3DimensionsMap.
    val params: MutableMap<String, Any?> =
        parts.joinToString("|").ifEmpty { "VALUE" }.toString().to3DimensionsMap()
    // The elvis operator falls through to create when requestId is null.
    val response = requestId?.let { service.financeAssistcheckProjectInfoUpdate(params) }
        ?: service.financeAssistcheckProjectInfoCreate(params)
    // Codes 1 and 200 pass; any other code makes require throw with the header or the default
    // text. A null code skips the check.
    response.code?.let { code ->
        require(code == 1 || code == 200) { response.header ?: "保存失败" }
    }
}

/**
 * This is an alternate entry built from an AssistcheckProjectItem. Edit mode copies the item's
 * fields; otherwise the form starts blank. Both cases carry the event name used to notify
 * listeners after a change.
 */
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
    // The form is keyed on initialData and edit. A non-blank dataset overrides event; for example,
    // a null dataset with event "e" keeps "e". The item's id is used when positive, otherwise the
    // current project id. readonly mirrors edit, which is true on this branch.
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

    // Edits are pure transforms of the current value, written back through the delegated state in
    // one assignment.
    fun updateForm(transform: (CreateProjectFormState) -> CreateProjectFormState) {
        formState = transform(formState)
    }

    // A blank event means nothing is fired. Otherwise the payload nests the modify-event data
    // under target.data, the same shape the department form sends.
    fun emitModifyEvent() {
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

    // The method waits one second, then notifies, then closes, in that order. The success toast
    // shown just before therefore stays visible on this page during the wait.
    suspend fun closeAfterSuccess() {
        delay(1_000)
        emitModifyEvent()
        onClose()
    }

    // The method returns silently unless the user, bookset and project ids are all positive. The
    // form's bsId is used when positive, otherwise the current bookset.
    suspend fun deleteProject() {
        val userId = userService.getRuntimeUserId()
        // Falls back to the current bookset when the form carries none
        val bsId = formState.bsId.takeIf { it > 0L } ?: booksetManagerService.getCurrentBsId()
        if (userId <= 0L || bsId <= 0L || formState.id <= 0L) return

        try {
            Uni.showLoading()
            val response = withContext(Dispatchers.IO) {
                httpManager.post<Map<String, Any?>>(
                    "finance/assistcheck/del",
                    mapOf(
                        "uid" to userId,
                        "bsId" to bsId,
                        "id" to formState.id,
                    ),
                )
            }
            // Only code 200 counts as success; otherwise the server's msg is shown, or the default
            // text.
            if (response.responseCode() == 200) {
                Uni.showToast("删除成功")
                closeAfterSuccess()
            } else {
                Uni.showToast(response["msg"].asString("删除失败"))
            }
        } catch (error: Exception) {
            // Errors are logged under the project tag and a generic network toast is shown. The
            // finally block hides the overlay on every path, after the close on success.
            logger.error("[AssistcheckCreateProject] delete failed", error.message ?: "")
            Uni.showToast("网络异常，请稍后再试")
        } finally {
            Uni.hideLoading()
        }
    }

    fun requestDelete() {
        // The keyboard is hidden first. A project that is not yet saved (id 0 or less) gets no
        // modal. Only a confirm result launches deleteProject in the composable's scope.
        Uni.hideKeyboard()
        if (formState.id <= 0L) return
        Uni.showModal(
            title = "提示",
            content = "确定删除吗？",
            showCancel = true,
            cancelText = "取消",
            confirmText = "确定",
        ) { result: UniShowModalResult ->
            if (result.confirm) {
                scope.launch {
                    deleteProject()
                }
            }
        }
    }
}

/**
 * The end date is cut to its first 10 characters, so a longer date-time value keeps only its
 * leading 10 characters. Shorter input is kept as it is.
 */
fun onEndDateChanged(state: MutableState<CreateProjectFormState>, value: String) {
    updateForm(state) { it.copy(endDate = value.take(10)) }
}

/**
 * The remark is capped at 9 characters; for example, 12 typed characters keep the first 9.
 */
fun onRemarkChanged(state: MutableState<CreateProjectFormState>, value: String) {
    updateForm(state) { it.copy(remark = value.take(9)) }
}

/**
 * block runs inside a launch in the given scope. Any Throwable sets isSaving back to false and is
 * logged, so a failed attempt does not leave the form marked as saving. On success, isSaving stays
 * at whatever block set.
 */
private fun launchWithLogger(
    scope: kotlinx.coroutines.CoroutineScope,
    logger: Logger,
    state: MutableState<CreateProjectFormState>,
    block: () -> Unit
) {
    scope.launch {
        try {
            block()
        } catch (t: Throwable) {
            state.value = state.value.copy(isSaving = false)
            logger.e("录入核算项目异常", t)
        }
    }
}
