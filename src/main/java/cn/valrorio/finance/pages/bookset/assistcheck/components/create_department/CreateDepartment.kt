/*
 * Builds a Compose screen that creates, edits and deletes one department record of an assist-check
 * type, plus the helpers that load, edit, validate and post that record. The entry composable
 * turns the incoming params map into a CreateDepartmentFormState held in one MutableState. Every
 * edit callback replaces that state with a modified copy through updateForm, while
 * CreateDepartmentScreen only renders the current value and reports user actions back. Saving and
 * deleting run on the composable's coroutine scope and post to the server on Dispatchers.IO,
 * showing loading and toasts along the way. On success they fire the form's event with the record
 * data and close the screen after a delay. The private extensions at the end read the loosely
 * typed params and response maps as strings, numbers, maps and boolean text.
 */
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
import kotlinx.coroutines.CancellationException
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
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
 * Hosts the form: the state lives here, and every child callback either edits that state or
 * launches a network call. Because the state is remembered keyed by params, passing a different
 * params map rebuilds the form from it and discards any edits.
 */
@Composable
fun ComponentsCreateDepartmentCreateDepartment(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
) {
    val logger = remember { Logger("AssistcheckCreateDepartment") }
    // Save and delete coroutines launched here are cancelled when this composable leaves
    // composition. Both network functions rethrow CancellationException, and their finally blocks
    // still hide the loading indicator.
    val scope = rememberCoroutineScope()
    val datePickerController = remember { DatePickerController() }
    // The callbacks below capture this MutableState itself rather than its value. Each one
    // therefore reads and updates the form as it is when the callback runs, not the form from the
    // recomposition that created it.
    val formState = remember(params) { mutableStateOf(params.toCreateDepartmentFormState()) }

    Box(modifier = Modifier.customKeyboardPan().fillMaxSize()) {
        // Delete hides the keyboard first. It asks for confirmation only when the form has a saved
        // id (id > 0); for a new entry no modal appears and nothing else happens. The actual
        // delete starts only when the modal reports confirm.
        CreateDepartmentScreen(
            form = formState.value,
            safeAreaBottom = customKeyboardSafeAreaBottom(),
            onBack = onBack,
            onNumChange = { updateNum(formState, it) },
            onNameChange = { updateName(formState, it) },
            onUsernameChange = { updateManager(formState, it) },
            onPhoneChange = { updatePhone(formState, it) },
            onPhoneBlur = { checkPhone(formState) },
            onEstablishDateClick = { pickEstablishDate(formState, datePickerController) },
            onRevocationDateClick = { pickRevocationDate(formState, datePickerController) },
            onCommentChange = { onCommentChanged(formState, it) },
            onStatusClick = { toggleUsing(formState) },
            onSave = { scope.launch { saveDepartment(logger, formState, onBack) } },
            onDelete = {
                Uni.hideKeyboard()
                if (formState.value.id > 0L) Uni.showModal(
                    title = "提示",
                    content = "确定删除吗？",
                    showCancel = true,
                    cancelText = "取消",
                    confirmText = "确定",
                    success = { res ->
                        if (res.confirm) scope.launch { deleteDepartment(logger, formState, onBack) }
                    },
                )
            },
        )
        // LabelDatePicker comes after the screen inside the same Box, so it draws above the form.
        // openDatePicker drives it through the shared controller.
        LabelDatePicker(controller = datePickerController)
    }
}

/**
 * A plain reader of the current form. The save and delete code call it at each check instead of
 * caching a copy, so every check sees the form as it stands at that moment.
 */
private fun formState(state: MutableState<CreateDepartmentFormState>): CreateDepartmentFormState = state.value

private fun updateForm(
    state: MutableState<CreateDepartmentFormState>,
    update: (CreateDepartmentFormState) -> CreateDepartmentFormState,
) {
    // Replaces the held value with the object that update returns. Readers of formState.value
    // recompose unless the new value equals the old one under mutableStateOf's default structural
    // equality.
    state.value = update(state.value)
}

/**
 * Save and delete call this only after a 200 result code. The payload is nested as target, then
 * data, then toModifyEventData(). If the launching scope is cancelled during the delay, delay
 * throws CancellationException and close is skipped, although the event has already been fired.
 */
private suspend fun closeAfterSuccess(function: () -> Unit, state: MutableState<CreateDepartmentFormState>) {
    // Notifies listeners, then holds the success toast for one second before closing.
    val form = state.value
    // A blank event skips firing. Blank is the default when params has no usable "event" value.
    if (form.event.isNotBlank()) {
        EventUtil.fire(form.event, mapOf("target" to mapOf("data" to form.toModifyEventData())))
    }
    delay(1000)
    function()
}

/**
 * Deletes the record by posting uid, bsId and id. It returns silently, with no toast or loading,
 * when the user id, bookset id or record id is not positive. A 200 code from responseCode shows
 * the success toast and closes through closeAfterSuccess. Any other code shows the response's msg.
 * A thrown exception is logged and shown as a network toast.
 */
suspend fun deleteDepartment(
    logger: Logger,
    state: MutableState<CreateDepartmentFormState>,
    close: () -> Unit,
) {
    val uid = userService.getRuntimeUserId()
    // Fall back to the current bookset when the form carries none
    val bsId = formState(state).bsId.takeIf { it > 0L } ?: booksetManagerService.getCurrentBsId()
    if (uid <= 0L || bsId <= 0L || formState(state).id <= 0L) return
    // showLoading sits inside try so that finally hides it on every path: success, error code,
    // exception or cancellation.
    try {
        Uni.showLoading()
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "finance/assistcheck/del",
                mapOf("uid" to uid, "bsId" to bsId, "id" to formState(state).id)
            )
        }
        if (response.responseCode() == 200) {
            Uni.showToast("删除成功")
            closeAfterSuccess(close, state)
        } else {
            // The response's msg is used unless it is missing, null or blank; in those cases the
            // fixed failure text shows.
            Uni.showToast(response["msg"].asString("删除失败"))
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown before the generic catch. Leaving the screen is then not
        // reported as a network error, and the coroutine still ends as cancelled.
        throw e
    } catch (e: Exception) {
        logger.error("[AssistcheckCreateDepartment] delete failed", e.message ?: "")
        Uni.showToast("网络异常，请稍后再试")
    } finally {
        Uni.hideLoading()
    }
}


/**
 * Matches exactly eleven digits: a leading 1, then a second digit from 3 to 9. For example,
 * 12345678901 fails on its second digit.
 */
private val PHONE_REGEX = Regex("^1[3-9][0-9]{9}$")

/**
 * Validates the form, then posts all of it as an edit. num and name must be non-blank after
 * trimming; each failure shows its own toast and stops. The trim applies only to the check, and
 * the posted values are not trimmed. The phone is not checked here. A non-positive user id,
 * bookset id or typeId returns without any message. id is sent as stored, so a new entry posts 0.
 */
suspend fun saveDepartment(
    logger: Logger,
    state: MutableState<CreateDepartmentFormState>,
    close: () -> Unit,
) {
    Uni.hideKeyboard()
    if (formState(state).num.trim().isBlank()) {
        Uni.showToast("请填写编码")
        return
    }
    if (formState(state).name.trim().isBlank()) {
        Uni.showToast("请填写名称")
        return
    }

    val uid = userService.runtimeUserId
    // Same fallback as delete: a non-positive bsId in the form is replaced by the current
    // bookset's id.
    val bsId = formState(state).bsId.takeIf { it > 0L } ?: booksetManagerService.currentBsId
    if (uid <= 0L || bsId <= 0L || formState(state).typeId <= 0L) return

    try {
        Uni.showLoading("正在保存...")
        val response = withContext(Dispatchers.IO) {
            // The form is read inside the IO block, so the request carries the values current when
            // it starts. props holds them as the JSON string from toSavePropsJson.
            val form = formState(state)
            httpManager.post<Map<String, Any?>>(
                "finance/assistcheck/edit",
                mapOf(
                    "uid" to uid,
                    "bsId" to bsId,
                    "typeId" to form.typeId,
                    "id" to form.id,
                    "props" to form.toSavePropsJson(),
                )
            )
        }
        if (response.responseCode() == 200) {
            Uni.showToast("保存成功")
            closeAfterSuccess(close, state)
        } else {
            Uni.showToast(response["msg"].asString("保存失败"))
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        logger.error("[AssistcheckCreateDepartment] save failed", e.message.orEmpty())
        Uni.showToast("网络异常，请稍后再试")
    } finally {
        Uni.hideLoading()
    }
}

/**
 * Only warns. A blank phone passes, a non-matching one shows a toast, and the value stays in the
 * form either way.
 */
private fun validatePhone(phone: String) {
    if (phone.isNotBlank() && !PHONE_REGEX.matches(phone)) {
        Uni.showToast("请输入正确的客户手机号")
    }
}

/**
 * Opens the shared picker for a full date, seeded with value and listed newest first. The range
 * runs from 1949-01-01 to the end of the current year. The end is computed at each call from the
 * device calendar's current year, giving "<year>-12-31". On confirm, the result's label in
 * yyyy-MM-dd form is passed to onSelect.
 */
private fun openDatePicker(
    controller: DatePickerController,
    value: String,
    onSelect: (String) -> Unit,
) {
    Uni.hideKeyboard()
    controller.open(
        DatePickerOptions(
            mode = DatePickerMode.YEAR_MONTH_DAY,
            value = value,
            start = "1949-01-01",
            end = "${Calendar.getInstance().get(Calendar.YEAR)}-12-31",
            sortOrder = DatePickerSortOrder.DESC,
            format = "yyyy-MM-dd",
            onConfirm = { result -> onSelect(result.label) },
        )
    )
}

/**
 * Each of the three text setters cuts input to 9 characters, matching the maxLength the screen
 * passes to those rows. For example, a 12-character entry keeps its first 9.
 */
fun updateNum(state: MutableState<CreateDepartmentFormState>, value: String) {
    updateForm(state) { it.copy(num = value.take(9)) }
}

fun updateName(state: MutableState<CreateDepartmentFormState>, value: String) {
    updateForm(state) { it.copy(name = value.take(9)) }
}

/**
 * The value is stored as the form's username, which CreateDepartmentScreen shows in its third row.
 */
fun updateManager(state: MutableState<CreateDepartmentFormState>, value: String) {
    updateForm(state) { it.copy(username = value.take(9)) }
}

// Keeps only digits, at most 11, and checks the number once it is complete.
fun updatePhone(state: MutableState<CreateDepartmentFormState>, value: String) {
    // Example: "1a2b3" becomes "123" and no check runs. A pasted 12-digit string keeps its first
    // 11 digits and is checked right away.
    val phone = value.filter { it.isDigit() }.take(11)
    updateForm(state) { it.copy(phone = phone) }
    if (phone.length == 11) {
        validatePhone(phone)
    }
}

/**
 * Runs when the phone field loses focus. A partial number such as "1380" is flagged there, while
 * updatePhone only checks input that has reached full length.
 */
fun checkPhone(state: MutableState<CreateDepartmentFormState>) {
    validatePhone(formState(state).phone)
}

/**
 * The picker is seeded with the stored establish date, which is blank when none is set. The
 * confirmed label replaces it through updateEstablishDate.
 */
fun pickEstablishDate(state: MutableState<CreateDepartmentFormState>, controller: DatePickerController) {
    openDatePicker(controller, formState(state).establishDate) { value -> updateEstablishDate(state, value) }
}

fun updateEstablishDate(state: MutableState<CreateDepartmentFormState>, value: String) {
    updateForm(state) { it.copy(establishDate = value) }
}

/**
 * Works like the establish date: each date is picked and stored independently of the other.
 */
fun pickRevocationDate(state: MutableState<CreateDepartmentFormState>, controller: DatePickerController) {
    openDatePicker(controller, formState(state).revocationDate) { value -> onRevocationDatePicked(state, value) }
}

private fun onRevocationDatePicked(state: MutableState<CreateDepartmentFormState>, value: String) {
    updateForm(state) { current -> current.copy(revocationDate = value) }
}

private fun onCommentChanged(state: MutableState<CreateDepartmentFormState>, value: String) {
    // The comment is capped at 10 characters
    updateForm(state) { current -> current.copy(comment = value.take(10)) }
}

/**
 * Any value other than exactly "true", including blank, toggles to "true".
 */
private fun toggleUsing(state: MutableState<CreateDepartmentFormState>) {
    // isUsing is kept as the strings "true" / "false"
    updateForm(state) { current ->
        current.copy(isUsing = if (current.isUsing == "true") "false" else "true")
    }
}

/**
 * Renders the form without holding state of its own. It reads only form and safeAreaBottom and
 * reports every user action through its callbacks, so all changes happen in the host. The layout
 * is a nav bar, then a scrolling list with the white form block and a trailing spacer, then a
 * fixed footer outside the list.
 */
@Composable
private fun CreateDepartmentScreen(
    form: CreateDepartmentFormState,
    safeAreaBottom: Dp,
    onBack: () -> Unit,
    onNumChange: (String) -> Unit,
    onNameChange: (String) -> Unit,
    onUsernameChange: (String) -> Unit,
    onPhoneChange: (String) -> Unit,
    onPhoneBlur: () -> Unit,
    onEstablishDateClick: () -> Unit,
    onRevocationDateClick: () -> Unit,
    onCommentChange: (String) -> Unit,
    onStatusClick: () -> Unit,
    onSave: () -> Unit,
    onDelete: () -> Unit,
) {
    val backgroundColor = colorResource(R.color.color_F0F0F0)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundColor),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The nav bar receives onSave for its unsaved-changes handling. Saving from there follows
        // the same validation and request path as the footer buttons.
        NavBar(
            title = form.navTitle,
            onBackClick = onBack,
            confirmUnsavedChanges = rememberHasUnsavedChanges(form),
            onSaveUnsavedChanges = onSave,
        )

        // weight(1f) gives the list the height left between the nav bar and the footer, which
        // keeps the footer at the bottom.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(backgroundColor),
        ) {
            item {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(colorResource(R.color.color_FFFFFF)),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    FormTextRow(
                        label = "部门编码",
                        value = form.num,
                        placeholder = "请输入",
                        maxLength = 9,
                        onValueChange = onNumChange,
                    )
                    FormTextRow(
                        label = "部门名称",
                        value = form.name,
                        placeholder = "请输入",
                        maxLength = 9,
                        onValueChange = onNameChange,
                    )
                    FormTextRow(
                        label = "负责人",
                        value = form.username,
                        placeholder = "请输入",
                        maxLength = 9,
                        onValueChange = onUsernameChange,
                    )
                    // The field itself does not cap the phone, since maxLength is Int.MAX_VALUE;
                    // updatePhone drops non-digits and keeps at most 11. onBlur is passed only
                    // here, so only the phone row validates on focus loss.
                    FormTextRow(
                        label = "手机",
                        value = form.phone,
                        placeholder = "请输入",
                        maxLength = Int.MAX_VALUE,
                        keyboardType = KeyboardType.Number,
                        onBlur = onPhoneBlur,
                        onValueChange = onPhoneChange,
                    )
                    DateRow(
                        label = "成立日期",
                        value = form.establishDate,
                        onClick = onEstablishDateClick,
                    )
                    DateRow(
                        label = "撤销日期",
                        value = form.revocationDate,
                        onClick = onRevocationDateClick,
                    )
                    FormTextRow(
                        label = "备注",
                        value = form.comment,
                        placeholder = "填写备注说明",
                        maxLength = 10,
                        onValueChange = onCommentChange,
                    )
                    // The string flag becomes a Boolean here, and anything except exactly "true"
                    // shows the off toggle.
                    StatusRow(
                        isUsing = form.isUsing == "true",
                        onClick = onStatusClick,
                    )
                }
            }

            // Leaves 90dp of blank space after the form block at the end of the list.
            item { Spacer(modifier = Modifier.height(90.dp)) }
        }

        ActionFooter(
            formId = form.id,
            safeAreaBottom = safeAreaBottom,
            onSave = onSave,
            onDelete = onDelete,
        )
    }
}

// Form row with a label on the left and a right-aligned single-line text field,
// followed by a divider. Input is cut to maxLength; onBlur runs when the field loses focus.
@Composable
private fun FormTextRow(
    label: String,
    value: String,
    placeholder: String,
    maxLength: Int,
    keyboardType: KeyboardType = KeyboardType.Text,
    onBlur: (() -> Unit)? = null,
    onValueChange: (String) -> Unit
) {
    // Holds the last focus that onFocusChanged reported. It starts false, so an early report of an
    // unfocused field does not count as a blur. onBlur runs only on a change from focused to
    // unfocused.
    val focusState = remember {
        mutableStateOf(false)
    }
    val textColor = colorResource(id = R.color.color_454545)
    val hintTextColor = colorResource(id = R.color.color_A9A9A9)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .background(colorResource(id = R.color.color_FFFFFF))
            .padding(horizontal = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = textColor,
            fontSize = getDisplayService().getFontSize(15f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        val textStyle = TextStyle(
            color = textColor,
            fontSize = getDisplayService().getFontSize(15f).sp,
            textAlign = TextAlign.End
        )
        val keyboardOptions = KeyboardOptions(keyboardType = keyboardType)
        // The cut happens before the caller sees the text. With maxLength 9, a pasted 12-character
        // string reaches onValueChange as its first 9 characters.
        BasicTextField(
            value = value,
            onValueChange = remember(maxLength, onValueChange) {
                { text ->
                    onValueChange(text.take(maxLength))
                }
            },
            singleLine = true,
            textStyle = textStyle,
            keyboardOptions = keyboardOptions,
            modifier = Modifier
                .weight(1f)
                .height(45.dp)
                .padding(start = 16.dp)
                .onFocusChanged(
                    remember(onBlur) {
                        { focusState2: FocusState ->
                            if (focusState.value != focusState2.isFocused) {
                                // Storing the new focus before calling onBlur means repeated
                                // reports of the same focus change nothing and never fire onBlur
                                // twice.
                                focusState.value = focusState2.isFocused
                                if (!focusState2.isFocused) {
                                    onBlur?.invoke()
                                }
                            }
                        }
                    }
                ),
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.CenterEnd
                ) {
                    // The hint and the inner field share this Box and both align to the end, so
                    // the hint shows where typed text will appear. It stays visible while value is
                    // empty or only whitespace.
                    if (value.isBlank()) {
                        Text(
                            text = placeholder,
                            color = hintTextColor,
                            fontSize = getDisplayService().getFontSize(15f).sp,
                            textAlign = TextAlign.End
                        )
                    }
                    innerTextField()
                }
            }
        )
    }

    HorizontalDivider(
        thickness = 0.5.dp,
        color = colorResource(id = R.color.color_DCDCDC)
    )
}

// A date row (label plus chosen value or a placeholder) and a status row with an on/off toggle,
// both highlighted while pressed and followed by a thin divider.

@Composable
private fun DateRow(label: String, value: String, onClick: () -> Unit) {
    // Presses are tracked through this source to swap the background color. indication is null, so
    // the color swap is the only press feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val bg = if (isPressed) R.color.color_pressed else R.color.color_FFFFFF
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .background(colorResource(id = bg))
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(start = 15.dp, end = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = colorResource(id = R.color.color_454545),
            fontSize = getDisplayService().getFontSize(15f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Row(
            modifier = Modifier
                .weight(1f)
                .padding(start = 16.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A blank date shows the grey hint text in place of a value.
            val hasValue = value.isNotBlank()
            Text(
                text = if (hasValue) value else "请选择",
                color = colorResource(id = if (hasValue) R.color.color_454545 else R.color.color_A9A9A9),
                fontSize = getDisplayService().getFontSize(16f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text(
                text = ">",
                modifier = Modifier.padding(start = 10.dp),
                color = colorResource(id = R.color.color_A9A9A9),
                fontSize = getDisplayService().getFontSize(15f).sp,
            )
        }
    }
    HorizontalDivider(thickness = 0.5.dp, color = colorResource(id = R.color.color_DCDCDC))
}

@Composable
private fun StatusRow(isUsing: Boolean, onClick: () -> Unit) {
    // Uses the same press-highlight pattern as DateRow, and the whole row is the tap target for
    // the toggle.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val bg = if (isPressed) R.color.color_pressed else R.color.color_FFFFFF
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .background(colorResource(id = bg))
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(start = 15.dp, end = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = "是否启用", color = colorResource(id = R.color.color_454545), fontSize = getDisplayService().getFontSize(15f).sp)
        // toggle2 is drawn when isUsing is true, toggle1 otherwise.
        Image(
            painter = painterResource(id = if (isUsing) R.drawable.toggle2 else R.drawable.toggle1),
            contentDescription = null,
            modifier = Modifier.size(37.5.dp, 22.5.dp),
        )
    }
    HorizontalDivider(thickness = 0.5.dp, color = colorResource(id = R.color.color_DCDCDC))
}

/**
 * Builds the first form from navigation params. "itemObj" describes the type and "item" the
 * existing record; asMap accepts each as a Map, a JSONObject or a JSON string. A missing or
 * unparseable item gives id 0, so the title gets the new-entry prefix and the footer shows a
 * single save button. Example: item {"id":"7","num":""} with lastNum "12" gives id 7, the edit
 * prefix and num "12".
 */
private fun Map<String, Any?>.toCreateDepartmentFormState(): CreateDepartmentFormState {
    val itemObj = this["itemObj"].asMap().orEmpty()
    val user = this["item"].asMap()
    val id = user?.get("id").asLong()
    // A missing type gives typeId 0, which later makes saveDepartment return without posting.
    val typeId = itemObj["id"].asLong()
    val typeText = itemObj["type"].asString("部门")
    val lastNum = this["lastNum"].asString()
    // bsId is the current bookset at the moment the form is built. The save and delete calls fall
    // back again only if this value is not positive.
    return CreateDepartmentFormState(
        navTitle = (if (id > 0) "编辑" else "新增") + typeText,
        bsId = getBooksetManagerService().getCurrentBsId(),
        event = this["event"].asString(),
        typeId = typeId,
        id = id,
        // Falls back to the last used number, then to "1"
        num = user?.get("num").asString().ifBlank { lastNum.ifBlank { "1" } },
        name = user?.get("name").asString(),
        zjm = user?.get("zjm").asString(),
        username = user?.get("username").asString(),
        phone = user?.get("phone").asString(),
        establishDate = user?.get("establishDate").asString(),
        revocationDate = user?.get("revocationDate").asString(),
        comment = user?.get("comment").asString(),
        isUsing = user?.get("isUsing").asBoolText(),
    )
}

/**
 * Sizes the footer from the safe-area inset. With safeAreaBottom 34dp, the bottom padding is 34dp
 * and the height is 88dp. With 0dp, the padding is 10dp and the height is 74dp. The 6dp top
 * padding plus the 42dp button fits within the 54dp base height.
 */
@Composable
private fun ActionFooter(
    formId: Long,
    safeAreaBottom: Dp,
    onSave: () -> Unit,
    onDelete: () -> Unit,
) {
    val bottomOffset = if (safeAreaBottom > 0.dp) safeAreaBottom else 10.dp
    val footerHeight = 54.dp + if (safeAreaBottom > 0.dp) safeAreaBottom else 20.dp
    Column(Modifier.fillMaxWidth()) {
        HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(footerHeight)
                .background(colorResource(R.color.color_FFFFFF))
                .padding(start = 15.dp, top = 6.dp, end = 15.dp, bottom = bottomOffset),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // A saved record (id > 0) gets equal-width edit and delete buttons. Edit and save both
            // call the same onSave.
            if (formId > 0) {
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
 * Draws a pill-shaped button: clipping a 42dp-high row with a 42dp corner radius rounds both ends
 * fully. While pressed, the fill switches to the pressed color, and no ripple is drawn.
 */
@Composable
private fun ActionButton(
    text: String,
    color: Color,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    Row(
        modifier = modifier
            .height(42.dp)
            .clip(RoundedCornerShape(42.dp))
            .background(if (pressed) colorResource(R.color.color_pressed) else color)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        Text(
            text = text,
            color = colorResource(R.color.color_save_text),
            fontSize = getDisplayService().getFontSize(15f).sp,
            fontWeight = FontWeight.Bold
        )
    }
}

// Helpers for the create-department form: they convert the form to JSON and to maps,
// and read loose values as typed values.

private fun CreateDepartmentFormState.toSavePropsJson(): String {
    // Serializes the same ten fields as toModifyEventData, id included, into the JSON string that
    // saveDepartment sends as props. typeId and bsId travel as separate request fields.
    return JSONObject()
        .put("id", id)
        .put("num", num)
        .put("name", name)
        .put("zjm", zjm)
        .put("username", username)
        .put("phone", phone)
        .put("establishDate", establishDate)
        .put("revocationDate", revocationDate)
        .put("comment", comment)
        .put("isUsing", isUsing)
        .toString()
}

/**
 * Builds the map payload for the event fired after a successful save or delete. It has the same
 * keys and values as the saved props.
 */
private fun CreateDepartmentFormState.toModifyEventData(): Map<String, Any?> {
    return mapOf(
        "id" to id,
        "num" to num,
        "name" to name,
        "zjm" to zjm,
        "username" to username,
        "phone" to phone,
        "establishDate" to establishDate,
        "revocationDate" to revocationDate,
        "comment" to comment,
        "isUsing" to isUsing
    )
}

// Reads "code", falling back to "status" when "code" is missing or unreadable.
private fun Map<String, Any?>.responseCode(): Int {
    // Example: {"code":"200"} gives 200 through asInt's string parsing, and {"status":200} with no
    // code also gives 200. When neither key is present the result is 0, which both callers treat
    // as failure.
    return this["code"].asInt(this["status"].asInt())
}

/**
 * Copies keys in iteration order into a LinkedHashMap. Nested objects become maps recursively,
 * while arrays and other values are kept as they are.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        result[key] = opt(key).toJsonValue()
    }
    return result
}

private fun Any?.toJsonValue(): Any? {
    return when (this) {
        // JSONObject.NULL is mapped to Kotlin null, so readers such as asString see a plain null.
        null, JSONObject.NULL -> null
        is JSONObject -> this.toMap()
        else -> this
    }
}

/**
 * Map keys are converted to strings. A string is parsed as a JSON object, and the result is null
 * when parsing fails; any other type also gives null.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> this.entries.associate { (key, item) -> key.toString() to item }
        is JSONObject -> this.toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * A blank string falls back to defaultValue, so "  " reads as the default. Numbers and booleans
 * use toString, so 2.0 becomes "2.0". Maps, lists and other objects give defaultValue.
 */
private fun Any?.asString(defaultValue: String = ""): String {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is String -> this.ifBlank { defaultValue }
        is Number, is Boolean -> this.toString()
        else -> defaultValue
    }
}

/**
 * "12.7" fails toLongOrNull, parses as a double and truncates to 12. "abc" gives defaultValue, and
 * true gives 1.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (this) {
        is Number -> this.toLong()
        is String -> this.toLongOrNull() ?: this.toDoubleOrNull()?.toLong() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Follows the same rules as asLong but yields an Int. Number.toInt truncates, so 200.9 gives 200.
 */
private fun Any?.asInt(defaultValue: Int = 0): Int {
    return when (this) {
        is Number -> this.toInt()
        is String -> this.toIntOrNull() ?: this.toDoubleOrNull()?.toInt() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

/**
 * Normalizes a flag to "true" or "false". Nonzero numbers and the strings "true" or "1" read as
 * true. "TRUE", "yes", null or any other value gives "false".
 */
private fun Any?.asBoolText(): String {
    return when (this) {
        is Boolean -> this.toString()
        is Number -> (this.toInt() != 0).toString()
        is String -> (this == "true" || this == "1").toString()
        else -> "false"
    }
}

