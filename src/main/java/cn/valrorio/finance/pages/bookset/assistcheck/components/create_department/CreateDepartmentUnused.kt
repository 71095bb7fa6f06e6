// Kept out of the build (build/sources/finance.txt): two other versions of the create-department page
// (fields code/fullName… with AssistcheckRepository, and one with local helpers and no screen), a note
// on helpers of another split, and a save that only logs. ComponentsCreateDepartmentCreateDepartment in
// CreateDepartment.kt is the one the router calls.
package cn.valrorio.finance.pages.bookset.assistcheck.components.create_department

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import cn.valrorio.common.components.DatePickerController
import cn.valrorio.common.components.LabelDatePicker
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.customKeyboardSafeAreaBottom
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.launch
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.DatePickerMode
import cn.valrorio.common.components.DatePickerOptions
import cn.valrorio.common.components.DatePickerSortOrder
import java.util.Calendar
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.finance.R
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.painterResource
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import cn.valrorio.common.services.getBooksetManagerService
import org.json.JSONObject

/**
 * The phone number must be exactly 11 digits: a leading 1, then a digit from 3 to 9, then nine
 * more digits. The anchors reject any extra characters. For example, 13812345678 matches, while
 * 12812345678 and 1381234567 do not.
 */
private val PHONE_REGEX = Regex("^1[3-9][0-9]{9}$")

/**
 * This is the route entry for the create-department form. params seed an immutable form value held
 * in one MutableState, and every field callback replaces that value with a copy. Confirm validates
 * the form, calls the repository behind a loading overlay and then returns to the previous page.
 */
@Composable
fun ComponentsCreateDepartmentCreateDepartment(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
) {
    // The logger, scope and date picker controller are remembered, so they survive recomposition.
    // The scope is cancelled when this composable leaves composition, which also cancels a confirm
    // that is still pending.
    val logger = remember { Logger("AssistcheckCreateDepartment") }
    val scope = rememberCoroutineScope()
    val datePickerController = remember { DatePickerController() }
    // The bottom inset from the custom keyboard is read once per composition and passed straight
    // to the screen.
    val safeAreaBottom = customKeyboardSafeAreaBottom()
    // The holder is keyed on params, so a new params instance creates a new holder. The
    // LaunchedEffect below then overwrites it with a fresh parse. Either way, edits in progress
    // are replaced by the values from params.
    val formState = remember(params) {
        mutableStateOf(params.toCreateDepartmentFormState())
    }

    // Keeps the form in step with the incoming params.
    LaunchedEffect(params) {
        formState.value = params.toCreateDepartmentFormState()
    }

    // This is a local function, so it captures scope, logger and onBack from the current
    // composition. The confirm callback logs the dismiss aspect with an empty block and then
    // leaves the page.
    fun requestDelete() {
        scope.launch {
            pageRoute {
                confirm(
                    "Confirm",
                    "Delete this draft?",
                ) {
                    logger.aspect("PopUp.dismiss") { }
                    onBack()
                }
            }
        }
    }

    // customKeyboardPan is applied outside fillMaxSize, so it acts on the full-size box.
    val pageModifier = Modifier
        .customKeyboardPan()
        .fillMaxSize()

    Box(
        modifier = pageModifier,
        contentAlignment = Alignment.TopStart,
    ) {
        // Reading formState.value here makes the screen recompose whenever the value is replaced.
        // Each change callback is remembered against formState, so its identity stays stable
        // between recompositions.
        CreateDepartmentScreen(
            formState = formState.value,
            safeAreaBottom = safeAreaBottom,
            onBack = onBack,
            onCodeChange = remember(formState) { { value: String -> formState.value = formState.value.copy(code = value) } },
            onFullNameChange = remember(formState) { { value: String -> formState.value = formState.value.copy(fullName = value) } },
            onShortNameChange = remember(formState) { { value: String -> formState.value = formState.value.copy(shortName = value) } },
            onPhoneChange = remember(formState) { { value: String -> formState.value = formState.value.copy(phone = value) } },
            onPhoneClear = remember(formState) { { formState.value = formState.value.copy(phone = "") } },
            onStartDateClick = remember(datePickerController, formState) {
                {
                    // The start picker opens without an initial value. The chosen date replaces
                    // startDate through a copy, and the other fields are kept.
                    datePickerController.select { date ->
                        formState.value = formState.value.copy(startDate = date)
                    }
                }
            },
            onEndDateClick = remember(datePickerController, formState) {
                {
                    // The end picker opens on the current end date, or on the start date when the
                    // end is blank. If endDate is empty and startDate is set, the picker starts at
                    // the start date. If both are empty, it receives an empty string.
                    datePickerController.select(initialValue = formState.value.endDate.ifBlank { formState.value.startDate }) { date ->
                        formState.value = formState.value.copy(endDate = date)
                    }
                }
            },
            onParentDepartmentChange = remember(formState) { { value: String -> formState.value = formState.value.copy(parentDepartment = value) } },
            onParentDepartmentClear = remember(formState) { { formState.value = formState.value.copy(parentDepartment = "") } },
            onConfirm = remember(scope, logger, formState, onBack) {
                {
                    // Validation runs inside the launched coroutine. A blocked confirm returns
                    // before any loading overlay is shown.
                    scope.launch {
                        val form = formState.value
                        // Code, full name, short name and phone are required; the dates and the
                        // parent department are optional. Blank means empty or whitespace only, so
                        // a code of two spaces is blocked here.
                        if (form.code.isBlank() || form.fullName.isBlank() || form.shortName.isBlank() || form.phone.isBlank()) {
                            logger.i { "confirm blocked by validation" }
                            Toast.getInstance().showToast("请填写完整")
                            return@launch
                        }
                        // The format is checked only after the presence check. An empty phone
                        // therefore gets the fill-in message, not the format message.
                        if (!form.phone.matches(PHONE_REGEX)) {
                            logger.i { "phone validation failed" }
                            Toast.getInstance().showToast("手机号码格式不正确, 请重新输入")
                            return@launch
                        }

                        // The overlay covers the repository call. The overlay is hidden and the
                        // page is left only after that call returns.
                        Loading.getInstance().show()
                        // The aspect wrapper tags the call for logging. Form fields map one to one
                        // onto the call, except fullName, which is sent as name.
                        logger.aspect("CreateDepartment.createDepartment") {
                            AssistcheckRepository.createDepartment(
                                code = form.code,
                                name = form.fullName,
                                shortName = form.shortName,
                                phone = form.phone,
                                startDate = form.startDate,
                                endDate = form.endDate,
                                parentDepartment = form.parentDepartment,
                            )
                        }
                        Loading.getInstance().hide()
                        onBack()
                    }
                }
            },
            onDelete = remember(formState, scope, logger, onBack) { ::requestDelete },
        )

        // The picker is composed last inside the Box, so it draws above the screen. It is driven
        // by the same controller the two date callbacks use.
        LabelDatePicker(datePickerController)
    }
}

/**
 * This entry has the same name but takes a nullable props map and a modifier. It keeps the form in
 * one unkeyed state and builds delete helpers that read and write that state directly.
 */
@Composable
internal fun ComponentsCreateDepartmentCreateDepartment(
    props: Map<String, Any?>?,
    modifier: Modifier = Modifier,
) {
    // createLogger supplies the logger. It is remembered, so the same instance serves every
    // recomposition.
    val logger: Logger = remember { createLogger() }
    val scope = rememberCoroutineScope()
    // The holder is unkeyed, so the form survives recompositions and is lost only when this
    // composable leaves composition.
    val formState = remember { mutableStateOf(CreateDepartmentFormState()) }

    // Each edit is a pure transform of the current value, and the result replaces the state in a
    // single write.
    fun updateForm(transform: (CreateDepartmentFormState) -> CreateDepartmentFormState) {
        formState.value = transform(formState.value)
    }

    // A blank event name means there is no listener to notify, so nothing is fired. Otherwise the
    // payload is shaped like an event object, with target.data holding the form's modify-event
    // data.
    fun emitModifyEvent() {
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

    // The one-second delay runs before the event and the close, so the success toast shown just
    // before stays up on this page for at least that long. The event fires before onClose.
    suspend fun closeAfterSuccess(onClose: () -> Unit) {
        delay(1000)
        emitModifyEvent()
        onClose()
    }

    // User id, bookset id and department id must all be positive; otherwise the function returns
    // silently with no toast and no overlay. For example, a form bsId of 0 falls back to the
    // current bookset, and if that is also 0 nothing happens.
    suspend fun deleteDepartment(onClose: () -> Unit) {
        val uid = userService.getRuntimeUserId()
        // Fall back to the current bookset when the form carries none
        val bsId = formState.value.bsId
            .takeIf { it > 0L }
            ?: booksetManagerService.getCurrentBsId()
        if (uid <= 0L || bsId <= 0L || formState.value.id <= 0L) return
        try {
            Uni.showLoading()
            // Only the POST runs on the IO dispatcher. The toasts and overlay calls stay on the
            // caller's context.
            val response = withContext(Dispatchers.IO) {
                httpManager.post<Map<String, Any?>>(
                    "finance/assistcheck/del",
                    mapOf(
                        "uid" to uid,
                        "bsId" to bsId,
                        "id" to formState.value.id
                    )
                )
            }
            // Only code 200 counts as success. Any other code shows the server's msg, or the
            // default failure text passed to asString when msg is absent.
            if (response.responseCode() == 200) {
                Uni.showToast("删除成功")
                closeAfterSuccess(onClose)
            } else {
                Uni.showToast(response["msg"].asString("删除失败"))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.error("[AssistcheckCreateDepartment] delete failed", e.message ?: "")
            Uni.showToast("网络异常，请稍后再试")
        } finally {
            // The overlay is hidden on every path: success, server failure, exception and
            // cancellation. On success this happens only after the one-second wait and onClose.
            Uni.hideLoading()
        }
    }

    // The keyboard is hidden first. A department that is not yet saved (id 0 or less) gets no
    // modal. Deletion starts only when the modal reports confirm, and it runs in scope, so it is
    // cancelled with the page.
    fun requestDelete(onClose: () -> Unit) {
        Uni.hideKeyboard()
        if (formState.value.id <= 0L) return
        Uni.showModal(
            title = "提示",
            content = "确定删除吗？",
            showCancel = true,
            cancelText = "取消",
            confirmText = "确定",
            success = { res ->
                if (res.confirm) {
                    scope.launch { deleteDepartment(onClose) }
                }
            }
        )
    }

}

// This file shows part 3 of 8 of the create-department declarations. It covers saving the
// department, checking the phone number, opening the date pickers and the handlers that
// push field edits into the form state. The members below are declared in other parts and
// are used here:
// private fun formState(state: MutableState<CreateDepartmentFormState>): CreateDepartmentFormState
// private fun updateForm(state: MutableState<CreateDepartmentFormState>, update: (CreateDepartmentFormState) -> CreateDepartmentFormState)
// private suspend fun closeAfterSuccess(function: () -> Unit, state: MutableState<CreateDepartmentFormState>)
// fun updateRevocationDate(state: MutableState<CreateDepartmentFormState>, value: String)
// private fun toSavePropsJson(form: CreateDepartmentFormState): String
// private fun responseCode(map: Map<String, Any?>): Int
// private fun asString(value: Any?, defaultValue: String): String

private fun saveDepartment(
    scope: CoroutineScope,
    logger: Logger,
    state: MutableState<CreateDepartmentFormState>,
    onSaved: () -> Unit,
) {
    // The form is read once at launch, and its id and name are logged under the CreateDepartment
    // tag before onSaved is called.
    scope.launch {
        val current = state.value
        logger.d("CreateDepartment", "save department: id=${current.id} name=${current.name}")
        onSaved()
    }
}
