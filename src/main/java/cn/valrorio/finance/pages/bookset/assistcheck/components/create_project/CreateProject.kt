/*
 * Runs a form screen for creating or editing one project record in an assist-check bookset,
 * keeping every field in a single MutableState<CreateProjectFormState> built from the route
 * params. Each field callback goes through updateForm, which swaps in a copied state object, so
 * the stateless screen recomposes from formState.value. Save and delete run in the composable's
 * coroutine scope, post to HTTP endpoints on Dispatchers.IO behind a loading overlay, and on
 * success wait, fire the event named in the params, then call onBack. The untyped helpers at the
 * end coerce map, JSON and string values, so param parsing and response-code checks tolerate
 * missing or mistyped entries.
 */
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
import kotlinx.coroutines.CancellationException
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
 * Entry composable that owns the logger, the coroutine scope, the date picker controller and the
 * form state, and routes each screen callback to a top-level handler that mutates formState.
 */
@Composable
fun ComponentsCreateProjectCreateProject(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
) {
    val logger = remember { Logger("AssistcheckCreateProject") }
    // The scope is tied to this composition, so leaving the screen cancels a save or delete in
    // flight; both rethrow CancellationException so the cancellation is not reported as a network
    // error.
    val scope = rememberCoroutineScope()
    // One remembered controller is shared by openDatePicker, which opens the picker, and
    // LabelDatePicker, which draws it.
    val datePickerController = remember { DatePickerController() }
    // Keyed on params, so new route params rebuild the form and discard unsaved edits.
    val formState = remember(params) { mutableStateOf(params.toCreateProjectFormState()) }

    Box(modifier = Modifier.customKeyboardPan().fillMaxSize()) {
        // Delete asks for confirmation only when the form has a positive id; for a form without a
        // saved id the tap just hides the keyboard and shows no modal.
        CreateProjectScreen(
            state = formState.value,
            safeAreaBottom = customKeyboardSafeAreaBottom(),
            onBack = onBack,
            onNumChange = { onNumChanged(formState, it) },
            onNameChange = { onNameChanged(formState, it) },
            onDepartmentChange = { value -> updateForm(formState) { it.copy(department = value.take(9)) } },
            onUsernameChange = { value -> updateForm(formState) { it.copy(username = value.take(9)) } },
            onPhoneChange = { onPhoneChanged(formState, it) },
            onPhoneBlur = { onPhoneDone(formState) },
            onStartDateClick = { onStartDateClick(formState, datePickerController) },
            onCheckDateClick = { onCheckDateClick(formState, datePickerController) },
            onCommentChange = { limitedTextChange(formState, it) },
            onStatusClick = { onToggleUsingClick(formState) },
            onSave = { scope.launch { saveProject(logger, formState, onBack) } },
            onDelete = {
                Uni.hideKeyboard()
                if (formState.value.id > 0L) Uni.showModal(
                    title = "提示",
                    content = "确定删除吗？",
                    showCancel = true,
                    cancelText = "取消",
                    confirmText = "确定",
                    success = { result ->
                        if (result.confirm) scope.launch { deleteProject(logger, formState, onBack) }
                    },
                )
            },
        )
        // Declared after the screen in the same Box, so the picker is drawn on top of the form.
        LabelDatePicker(controller = datePickerController)
    }
}

/**
 * Handlers call this each time they need a field rather than keeping a copy, so they read the
 * newest value even after edits made while a coroutine was suspended.
 */
private fun formStateOf(state: MutableState<CreateProjectFormState>): CreateProjectFormState = state.value

/**
 * Read-transform-write on the shared state; transform must return a new instance (via copy),
 * because assigning the result is what triggers recomposition.
 */
private fun updateForm(
    state: MutableState<CreateProjectFormState>,
    transform: (CreateProjectFormState) -> CreateProjectFormState
) {
    state.value = transform(state.value)
}

private suspend fun closeAfterSuccess(function: () -> Unit, state: MutableState<CreateProjectFormState>) {
    // The modify event and the close wait one second after the success toast.
    delay(1_000)
    // The state is read after the delay, so the event carries whatever the form holds at that
    // moment.
    val form = state.value
    if (form.event.isNotBlank()) {
        // Listeners receive the fields nested as target.data, the same keys that toSavePropsJson
        // sends.
        EventUtil.fire(form.event, mapOf("target" to mapOf("data" to form.toModifyEventData())))
    }
    function()
}

/**
 * Deletes the record, resolving the user id and bookset id first; on success it shows a toast and
 * hands off to closeAfterSuccess, otherwise it shows the server message or a default.
 */
suspend fun deleteProject(
    logger: Logger,
    form: MutableState<CreateProjectFormState>,
    onBack: () -> Unit
) {
    val userId = userService.getRuntimeUserId()
    // Falls back to the current bookset when the form carries none
    val bsId = form.value.bsId.takeIf { it > 0L } ?: booksetManagerService.getCurrentBsId()
    // Returns silently, with no toast, when any id is missing; this happens before showLoading, so
    // there is no overlay to hide.
    if (userId <= 0L || bsId <= 0L || form.value.id <= 0L) return
    try {
        Uni.showLoading()
        // Only the HTTP call runs on the IO dispatcher; toasts and the later state reads resume on
        // the caller's dispatcher.
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "finance/assistcheck/del",
                mapOf("uid" to userId, "bsId" to bsId, "id" to form.value.id),
            )
        }
        // responseCode accepts "code" or "status", e.g. {"code":"200"} or {"status":200} both
        // count as success.
        if (response.responseCode() == 200) {
            Uni.showToast("删除成功")
            // This runs inside the try, so hideLoading in finally runs only after the one-second
            // wait, the event and onBack have finished.
            closeAfterSuccess(onBack, form)
        } else {
            // A missing or blank "msg" falls back to the default failure text.
            Uni.showToast(response["msg"].asString("删除失败"))
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        logger.error("[AssistcheckCreateProject] delete failed", error.message ?: "")
        Uni.showToast("网络异常，请稍后再试")
    } finally {
        Uni.hideLoading()
    }
}

/**
 * Eleven digits, starting with 1 and then a digit from 3 to 9: "13812345678" matches, while
 * "12812345678" or a ten-digit number does not.
 */
private val PHONE_REGEX = Regex("^1[3-9][0-9]{9}$")

/**
 * Validates the code and name in that order, stopping at the first blank one with a toast, then
 * posts the whole form; the phone is not rechecked here.
 */
suspend fun saveProject(
    logger: Logger,
    state: MutableState<CreateProjectFormState>,
    function: () -> Unit
) {
    Uni.hideKeyboard()
    if (formStateOf(state).num.trim().isBlank()) {
        Uni.showToast("请填写编码")
        return
    }
    if (formStateOf(state).name.trim().isBlank()) {
        Uni.showToast("请填写名称")
        return
    }
    val userId = getUserService().getRuntimeUserId()
    // Falls back to the current bookset when the form carries none.
    val bsId = formStateOf(state).bsId.takeIf { it > 0L }
        ?: getBooksetManagerService().getCurrentBsId()
    // typeId comes from params["itemObj"]["id"]; when it is absent it is 0 and the save stops here
    // without any message.
    if (userId <= 0L || bsId <= 0L || formStateOf(state).typeId <= 0L) {
        return
    }
    try {
        Uni.showLoading("正在保存...")
        // The fields are sent as one JSON string under "props", while uid, bsId, typeId and id are
        // separate top-level entries.
        val body = withContext(Dispatchers.IO) {
            getHttpManager().post<Map<String, Any?>>(
                "finance/assistcheck/edit",
                mapOf(
                    "uid" to userId,
                    "bsId" to bsId,
                    "typeId" to formStateOf(state).typeId,
                    "id" to formStateOf(state).id,
                    "props" to formStateOf(state).toSavePropsJson(),
                )
            )
        }
        if (body.responseCode() == 200) {
            Uni.showToast("保存成功")
            closeAfterSuccess(function, state)
        } else {
            Uni.showToast(body["msg"].asString("保存失败"))
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        logger.error("[AssistcheckCreateProject] save failed", error.message ?: "")
        Uni.showToast("网络异常，请稍后再试")
    } finally {
        Uni.hideLoading()
    }
}

/**
 * A blank number passes; any other mismatch only shows a toast, with no return value and no change
 * to the form.
 */
private fun validatePhone(s: String) {
    val sequence: CharSequence = s
    if (!sequence.isBlank() && !PHONE_REGEX.matches(sequence)) {
        Uni.showToast("请输入正确的客户手机号")
    }
}

/**
 * Hides the keyboard and opens a year-month-day picker seeded with the current value s, sorted
 * newest first; the confirmed label, formatted yyyy-MM-dd, goes to function.
 */
private fun openDatePicker(
    controller: DatePickerController,
    s: String,
    function: (String) -> Unit
) {
    Uni.hideKeyboard()
    // Read each time the picker opens, so the last selectable day is December 31 of the year at
    // that moment.
    val year = Calendar.getInstance().get(Calendar.YEAR)
    controller.open.invoke(
        DatePickerOptions(
            mode = DatePickerMode.YEAR_MONTH_DAY,
            value = s,
            start = "1949-01-01",
            end = "$year-12-31",
            sortOrder = DatePickerSortOrder.DESC,
            format = "yyyy-MM-dd",
            onConfirm = { result ->
                function(result.label)
            }
        )
    )
}

/**
 * Cut to 9 characters, the same limit CreateProjectScreen passes to this row.
 */
fun onNumChanged(state: MutableState<CreateProjectFormState>, value: String) {
    updateForm(state) { it.copy(num = value.take(9)) }
}

fun onNameChanged(state: MutableState<CreateProjectFormState>, value: String) {
    updateForm(state) { it.copy(name = value.take(9)) }
}

/**
 * Keeps digits only and caps them at 11, e.g. "138-1234 5678" is stored as "13812345678", which is
 * full length and is checked at once.
 */
fun onPhoneChanged(state: MutableState<CreateProjectFormState>, value: String) {
    val next = value.filter { it.isDigit() }.take(11)
    updateForm(state) { it.copy(phone = next) }
    // Validate as soon as a full-length number has been typed.
    if (next.length == 11) {
        validatePhone(next)
    }
}

/**
 * Called when the phone field loses focus, so a partial number such as "138" gets the format toast
 * here.
 */
fun onPhoneDone(state: MutableState<CreateProjectFormState>) {
    validatePhone(formStateOf(state).phone)
}

/**
 * onConfirm runs later, when the picker closes, and updateForm then applies the date to the newest
 * state, not to the state seen when the picker opened.
 */
fun onStartDateClick(state: MutableState<CreateProjectFormState>, controller: DatePickerController) {
    openDatePicker(controller, formStateOf(state).startDate) { value ->
        updateForm(state) { it.copy(startDate = value) }
    }
}

fun onCheckDateClick(state: MutableState<CreateProjectFormState>, controller: DatePickerController) {
    openDatePicker(controller, formStateOf(state).checkDate) { value ->
        updateForm(state) { it.copy(checkDate = value) }
    }
}

/**
 * 录入核算项目页 UI。
 */
@Composable
private fun CreateProjectScreen(
    state: CreateProjectFormState,
    safeAreaBottom: Dp,
    onBack: () -> Unit,
    onNumChange: (String) -> Unit,
    onNameChange: (String) -> Unit,
    onDepartmentChange: (String) -> Unit,
    onUsernameChange: (String) -> Unit,
    onPhoneChange: (String) -> Unit,
    onPhoneBlur: () -> Unit,
    onStartDateClick: () -> Unit,
    onCheckDateClick: () -> Unit,
    onCommentChange: (String) -> Unit,
    onStatusClick: () -> Unit,
    onSave: () -> Unit,
    onDelete: () -> Unit
) {
    // Stateless: everything is drawn from state and every user action is passed to a callback.
    Column(
        modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The save action is also handed to the nav bar as onSaveUnsavedChanges, with the value
        // from rememberHasUnsavedChanges as confirmUnsavedChanges.
        NavBar(
            title = state.navTitle,
            onBackClick = onBack,
            confirmUnsavedChanges = rememberHasUnsavedChanges(state),
            onSaveUnsavedChanges = onSave
        )
        // weight(1f) gives the list all the height between the nav bar and the footer, so the
        // footer stays pinned to the bottom.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(colorResource(R.color.color_F0F0F0))
        ) {
            // The whole form is one list item, so all rows compose together as one block.
            item {
                Column(
                    modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    FormTextRow("项目编码", state.num, "请输入", 9, onChange = onNumChange)
                    FormTextRow("项目名称", state.name, "请输入", 9, onChange = onNameChange)
                    FormTextRow("负责部门", state.department, "请输入", 9, onChange = onDepartmentChange)
                    FormTextRow("负责人", state.username, "请输入", 9, onChange = onUsernameChange)
                    // Positional arguments: number keyboard, onPhoneBlur as onBlur, then
                    // onPhoneChange; it is the only row with a blur action.
                    FormTextRow(
                        "手机", state.phone, "请输入", 11, KeyboardType.Number, onPhoneBlur, onPhoneChange
                    )
                    DateRow("开始日期", state.startDate, onClick = onStartDateClick)
                    DateRow("验收日期", state.checkDate, onClick = onCheckDateClick)
                    // The 10-character cap here matches the one in limitedTextForm.
                    FormTextRow("备注", state.comment, "填写备注说明", 10, onChange = onCommentChange)
                    // isUsing is a string, so anything other than exactly "true" shows the off
                    // toggle.
                    StatusRow(state.isUsing == "true", onStatusClick)
                }
            }
            item {  Spacer(modifier = Modifier.height(16.dp)) }
        }
        ActionFooter(state.id, safeAreaBottom, onSave, onDelete)
    }
}

private fun formWithFirstString(value: String): (CreateProjectFormState) -> CreateProjectFormState = { it.copy(checkDate = value) }

/**
 * Cuts the comment to its first 10 characters before storing it.
 */
private fun limitedTextForm(value: String): (CreateProjectFormState) -> CreateProjectFormState = { it.copy(comment = value.take(10)) }

// isUsing is stored as the string "true" / "false"
private fun toggledUsingForm(): (CreateProjectFormState) -> CreateProjectFormState = { it.copy(isUsing = if (it.isUsing == "true") "false" else "true") }

private fun limitedTextChange(state: MutableState<CreateProjectFormState>, value: String) {
    updateForm(state, limitedTextForm(value))
}

/**
 * Any value other than "true", such as "false" from asBoolText, becomes "true".
 */
private fun onToggleUsingClick(state: MutableState<CreateProjectFormState>) {
    updateForm(state, toggledUsingForm())
}

// One labelled single-line input row: the value is cut to maxLength,
// onBlur fires when the field loses focus, and a divider follows the row.
@Composable
private fun FormTextRow(
    label: String,
    value: String,
    placeholder: String,
    maxLength: Int,
    keyboardType: KeyboardType = KeyboardType.Text,
    onBlur: (() -> Unit)? = null,
    onChange: (String) -> Unit
) {
    // Starts false and is kept per row, so the first focus callback, which reports "not focused",
    // changes nothing and onBlur fires only when a focused field loses focus.
    var hasFocus by remember { mutableStateOf(false) }
    val valueColor = colorResource(id = R.color.color_454545)
    val hintColor = colorResource(id = R.color.color_A9A9A9)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .background(colorResource(id = R.color.color_FFFFFF))
            .padding(start = 15.dp, end = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(
            text = label,
            color = valueColor,
            fontSize = displayService.getFontSize(15f).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // Input is cut before reaching onChange, e.g. pasting 15 characters into the phone row
        // sends only the first 11, and the handler may filter them further.
        BasicTextField(
            value = value,
            onValueChange = { newValue -> onChange(newValue.take(maxLength)) },
            textStyle = TextStyle(
                color = valueColor,
                fontSize = displayService.getFontSize(15f).sp,
                textAlign = TextAlign.End
            ),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            singleLine = true,
            modifier = Modifier
                .weight(1f)
                .height(45.dp)
                .padding(start = 16.dp)
                .onFocusChanged { focusState ->
                    if (hasFocus != focusState.isFocused) {
                        hasFocus = focusState.isFocused
                        if (!focusState.isFocused) {
                            onBlur?.invoke()
                        }
                    }
                },
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.CenterEnd
                ) {
                    // The hint shows for an empty or whitespace-only value and sits under the
                    // inner text field, both aligned to the end.
                    if (value.isBlank()) {
                        Text(
                            text = placeholder,
                            color = hintColor,
                            fontSize = displayService.getFontSize(15f).sp,
                            textAlign = TextAlign.End
                        )
                    }
                    innerTextField()
                }
            }
        )
    }
    // Every row is followed by the same thin divider, which separates the rows of the form.
    HorizontalDivider(thickness = 0.5.dp, color = colorResource(id = R.color.color_DCDCDC))
}

// Composable rows for the create-project form:
// a date row with a label, a value and a click action, and a status row with a toggle.
@Composable
private fun DateRow(label: String, value: String, onClick: () -> Unit) {
    // With indication null, the press feedback is only the background swap driven by this
    // interaction source.
    val interactionSource = remember { MutableInteractionSource() }
    val isPress by interactionSource.collectIsPressedAsState()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .background(if (isPress) colorResource(R.color.color_pressed) else colorResource(R.color.color_FFFFFF))
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(start = 15.dp, end = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
            fontSize = getDisplayService().getFontSize(15f).sp,
            color = colorResource(R.color.color_454545)
        )
        Row(
            modifier = Modifier
                .weight(1f)
                .padding(start = 16.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A blank date shows the "please select" hint in the grey hint colour instead of the
            // value.
            Text(
                text = if (value.isBlank()) "请选择" else value,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
                fontSize = getDisplayService().getFontSize(16f).sp,
                color = colorResource(if (value.isBlank()) R.color.color_A9A9A9 else R.color.color_454545),
            )
            Text(
                text = ">",
                modifier = Modifier.padding(start = 10.dp),
                fontSize = getDisplayService().getFontSize(15f).sp,
                color = colorResource(R.color.color_A9A9A9)
            )
        }
    }
    HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
}

/**
 * The whole row is the click target; the toggle image only mirrors isUsing, with toggle2 for on
 * and toggle1 for off.
 */
@Composable
private fun StatusRow(isUsing: Boolean, onClick: () -> Unit) {
    val interactionSource = remember { MutableInteractionSource() }
    val isPress by interactionSource.collectIsPressedAsState()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .background(if (isPress) colorResource(R.color.color_pressed) else colorResource(R.color.color_FFFFFF))
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(start = 15.dp, end = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "是否启用",
            fontSize = getDisplayService().getFontSize(15f).sp,
            color = colorResource(R.color.color_454545)
        )
        Image(
            painter = painterResource(id = if (isUsing) R.drawable.toggle2 else R.drawable.toggle1),
            contentDescription = null,
            modifier = Modifier.size(37.5.dp, 22.5.dp)
        )
    }
    HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
}

/**
 * Without a safe area the bottom padding is 10dp and the height 74dp; with a 34dp safe area both
 * grow to 34dp and 88dp, leaving 48dp above the padding for the 42dp buttons.
 */
@Composable
private fun ActionFooter(
    formId: Long,
    safeAreaBottom: Dp,
    onSave: () -> Unit,
    onDelete: () -> Unit
) {
    val paddingBottom = if (safeAreaBottom > 0.dp) safeAreaBottom else 10.dp
    val footerHeight = 54.dp + if (safeAreaBottom > 0.dp) safeAreaBottom else 20.dp
    Column(
        modifier = Modifier.fillMaxWidth()
    ) {
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC)
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(footerHeight)
                .background(colorResource(R.color.color_FFFFFF))
                .padding(start = 15.dp, top = 6.dp, end = 15.dp, bottom = paddingBottom),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A saved record gets a modify button, which calls the same onSave, and a delete
            // button; a new one gets only a save button.
            if (formId > 0L) {
                ActionButton(
                    text = "修改",
                    color = colorResource(R.color.color_F68B00),
                    modifier = Modifier.weight(1f),
                    onClick = onSave
                )
                ActionButton(
                    text = "删除",
                    color = colorResource(R.color.color_C40000),
                    modifier = Modifier.weight(1f),
                    onClick = onDelete
                )
            } else {
                ActionButton(
                    text = "保存",
                    color = colorResource(R.color.color_C40000),
                    modifier = Modifier.weight(1f),
                    onClick = onSave
                )
            }
        }
    }
}

/**
 * A pill-shaped button; clip comes before background so the pressed colour is rounded too, and
 * pressing swaps the fill to the pressed colour.
 */
@Composable
private fun ActionButton(
    text: String,
    color: Color,
    modifier: Modifier,
    onClick: () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val backgroundColor = if (pressed) colorResource(R.color.color_pressed) else color
    Row(
        modifier = modifier
            .height(42.dp)
            .clip(RoundedCornerShape(42.dp))
            .background(backgroundColor)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            color = colorResource(R.color.color_save_text),
            fontSize = displayService.getFontSize(15f).sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Builds the initial form from the params "itemObj", "item", "lastNum" and "event"; with no item,
 * id is 0, the title uses the add prefix and num is lastNum or "1".
 */
private fun Map<String, Any?>.toCreateProjectFormState(): CreateProjectFormState {
    // itemObj may be a map, a JSONObject or a JSON string; when missing or unparseable it is
    // treated as empty, so typeId becomes 0 and the type name falls back to its default.
    val targetObj = this["itemObj"].asMap() ?: emptyMap()
    val item = this["item"].asMap()

    val targetId = targetObj["id"].asLong()
    val typeName = targetObj["type"].asString("项目")
    // item?.get yields null when there is no item, and asLong turns that into 0.
    val itemId = item?.get("id").asLong()
    val lastNum = this["lastNum"].asString()
    // Without a number of its own, the item takes the last used one, or "1"
    val num = item?.get("num").asString().ifBlank {
        if (lastNum.isBlank()) "1" else lastNum
    }

    // bsId is the current bookset when the form is built, which is why the save and delete
    // fallbacks rarely apply.
    return CreateProjectFormState(
        navTitle = (if (itemId > 0) "编辑${typeName}" else "新增${typeName}"),
        bsId = booksetManagerService.getCurrentBsId(),
        event = this["event"].asString(),
        typeId = targetId,
        id = itemId,
        num = num,
        name = item?.get("name").asString(),
        zjm = item?.get("zjm").asString(),
        department = item?.get("department").asString(),
        username = item?.get("username").asString(),
        phone = item?.get("phone").asString(),
        startDate = item?.get("startDate").asString(),
        checkDate = item?.get("checkDate").asString(),
        comment = item?.get("comment").asString(),
        isUsing = item?.get("isUsing").asBoolText()
    )
}

/**
 * Serialises the editable fields plus id to a JSON string; isUsing goes out as the text "true" or
 * "false", not a boolean.
 */
private fun CreateProjectFormState.toSavePropsJson(): String {
    return JSONObject()
        .put("id", id)
        .put("num", num)
        .put("name", name)
        .put("zjm", zjm)
        .put("department", department)
        .put("username", username)
        .put("phone", phone)
        .put("startDate", startDate)
        .put("checkDate", checkDate)
        .put("comment", comment)
        .put("isUsing", isUsing)
        .toString()
}

/**
 * Same keys and values as toSavePropsJson, but as a Kotlin map for EventUtil.
 */
private fun CreateProjectFormState.toModifyEventData(): Map<String, Any> {
    return mapOf(
        "id" to id,
        "num" to num,
        "name" to name,
        "zjm" to zjm,
        "department" to department,
        "username" to username,
        "phone" to phone,
        "startDate" to startDate,
        "checkDate" to checkDate,
        "comment" to comment,
        "isUsing" to isUsing
    )
}

// Prefers "code", falling back to "status" (or 0) when "code" is missing or unparseable.
private fun Map<String, Any?>.responseCode(): Int {
    // A non-numeric "code" also falls back: {"code":"ok","status":200} gives 200; with neither key
    // the result is 0, which takes the failure branch.
    return (get("code")).asInt(get("status").asInt())
}

/**
 * Copies entries into a LinkedHashMap in the order keys() returns them, converting nested objects
 * recursively; other values are kept as they are.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        result[key] = opt(key).toJsonValue()
    }
    return result
}

private fun Any?.toJsonValue(): Any? {
    return when (this) {
        // JSONObject.NULL becomes Kotlin null, so asString and the other helpers treat it as
        // missing.
        null, JSONObject.NULL -> null
        is JSONObject -> this.toMap()
        else -> this
    }
}

/**
 * Map keys are turned into strings with toString; a string is parsed as JSON, and invalid JSON
 * gives null instead of throwing.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { it.key.toString() to it.value }
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * A blank string counts as missing; numbers and booleans turn into text, e.g. 1.0 becomes "1.0",
 * and maps or lists give the default.
 */
private fun Any?.asString(default: String = ""): String {
    return when (this) {
        null, JSONObject.NULL -> default
        is String -> takeIf { it.isNotBlank() } ?: default
        is Number, is Boolean -> toString()
        else -> default
    }
}

/**
 * A string is tried as a whole number, then as a decimal truncated toward zero, e.g. "12.7" gives
 * 12; true gives 1.
 */
private fun Any?.asLong(default: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> toLongOrNull()
            ?: toDoubleOrNull()?.toLong()
            ?: default
        is Boolean -> if (this) 1L else 0L
        else -> default
    }
}

/**
 * Same order as asLong; a Number outside the Int range keeps only its low 32 bits through toInt.
 */
private fun Any?.asInt(default: Int = 0): Int {
    return when (this) {
        is Number -> toInt()
        is String -> toIntOrNull() ?: toDoubleOrNull()?.toInt() ?: default
        is Boolean -> if (this) 1 else 0
        else -> default
    }
}

/**
 * Only true, a non-zero number, "true" or "1" give "true"; "TRUE", "yes", null and every other
 * type give "false".
 */
private fun Any?.asBoolText(): String {
    return when (this) {
        is Boolean -> if (this) "true" else "false"
        is Number -> if (toInt() != 0) "true" else "false"
        is String -> if (this == "true" || this == "1") "true" else "false"
        else -> "false"
    }
}
