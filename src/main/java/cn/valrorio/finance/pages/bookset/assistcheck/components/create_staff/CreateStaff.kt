package cn.valrorio.finance.pages.bookset.assistcheck.components.create_staff

import kotlin.text.Regex
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import cn.valrorio.common.components.DatePickerController
import cn.valrorio.common.components.LabelDatePicker
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.customKeyboardSafeAreaBottom
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CancellationException
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.Dp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.finance.R
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import androidx.annotation.DrawableRes
import androidx.annotation.ColorRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.Stable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.IntSize
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import org.json.JSONObject
import androidx.compose.ui.focus.FocusState

@Composable
fun ComponentsCreateStaffCreateStaff(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
) {
    val logger = remember { Logger("AssistcheckCreateStaff") }
    val scope = rememberCoroutineScope()
    val controller = remember { DatePickerController() }
    // Keyed on params, so new route params rebuild the form and drop unsaved edits.
    val formState = remember(params) { mutableStateOf(params.toCreateStaffFormState()) }

    Box(modifier = Modifier.customKeyboardPan().fillMaxSize()) {
        CreateStaffScreen(
            state = formState.value,
            safeAreaBottom = customKeyboardSafeAreaBottom(),
            onBack = onBack,
            onNumChange = { onNumChanged(formState, it) },
            onNameChange = { onNameChanged(formState, it) },
            onSexClick = { onSexToggled(formState) },
            onDepartmentCodeChange = { onContactChanged(formState, it) },
            onDepartmentNameChange = { onAddressChanged(formState, it) },
            onJobChange = { onRemarkChanged(formState, it) },
            onPostChange = { onMemoChanged(formState, it) },
            onPhoneChange = { onPhoneInput(formState, it) },
            onPhoneBlur = { onPhoneBlur(formState) },
            onBirthDateClick = { onBirthDateClick(formState, controller) },
            onInDateClick = { onInDateClick(formState, controller) },
            onOutDateClick = { onOutDateClick(formState, controller) },
            onCommentChange = { onCommentChange(formState, it) },
            onStatusClick = { onStatusClick(formState) },
            onSave = { scope.launch { saveStaff(logger, formState, onBack) } },
            onDelete = { requestDelete(formState, scope, logger, onBack) },
        )
        // The picker is declared after the screen inside the Box, so it draws on top of the form.
        LabelDatePicker(controller = controller)
    }
}


internal fun readForm(formState: MutableState<CreateStaffFormState>): CreateStaffFormState {
    return formState.value
}

internal fun updateForm(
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
            "data" to readForm(formState).toModifyEventData(),
        ),
    ))
}

internal suspend fun closeAfterSuccess(
    closeSheet: () -> Unit,
    formState: MutableState<CreateStaffFormState>,
) {
    // The modify event is fired before the pause, so listeners get it even if the page leaves.
    emitModifyEvent(formState)
    // The one-second pause lets the success toast show before the sheet closes.
    delay(1000)
    closeSheet()
}

internal suspend fun deleteStaff(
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
            httpManager.post<Map<String, Any?>>("finance/assistcheck/del", mapOf(
                "uid" to userId,
                "bsId" to bsId,
                "id" to readForm(formState).id,
            ))
        }
        if (response.responseCode() == 200) {
            Uni.showToast("删除成功")
            closeAfterSuccess(closeSheet, formState)
        } else {
            Uni.showToast(response["msg"].asString("删除失败"))
        }
    } catch (error: CancellationException) {
        throw error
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

// Keeps only digits, at most 11; a complete number is validated right away.
private fun onPhoneInput(
    formState: MutableState<CreateStaffFormState>,
    value: String,
) {
    val digits = value.filter(Char::isDigit).take(11)
    updateForm(formState) { it.copy(phone = digits) }
    if (digits.length == 11) {
        validatePhone(digits)
    }
}

private fun onPhoneBlur(
    formState: MutableState<CreateStaffFormState>,
) {
    // Unlike input, leaving the field checks the number at any length, so a partial number is
    // checked here.
    validatePhone(formState.value.phone)
}

private fun onBirthDateClick(
    formState: MutableState<CreateStaffFormState>,
    controller: DatePickerController,
) {
    // The picker opens on the current birth date, and only its callback writes the new value back.
    openDatePicker(controller, formState.value.birthDate) { updated ->
        updateForm(formState) { it.copy(birthDate = updated) }
    }
}

private fun onInDateClick(
    formState: MutableState<CreateStaffFormState>,
    controller: DatePickerController,
) {
    openDatePicker(controller, formState.value.inDate) { updated ->
        updateForm(formState) { it.copy(inDate = updated) }
    }
}

private fun onOutDateClick(
    formState: MutableState<CreateStaffFormState>,
    controller: DatePickerController,
) {
    openDatePicker(controller, formState.value.outDate) { updated ->
        updateForm(formState) { it.copy(outDate = updated) }
    }
}

private fun onCommentChange(
    formState: MutableState<CreateStaffFormState>,
    value: String,
) {
    // Longer input, pasted text included, is cut to 10 characters with no notice.
    updateForm(formState) { it.copy(comment = value.take(10)) }
}

private fun onStatusClick(
    formState: MutableState<CreateStaffFormState>,
) {
    updateForm(formState) {
        // isUsing is a string flag. Any value other than "true", including an empty one, becomes
        // "true".
        it.copy(isUsing = if (it.isUsing == "true") "false" else "true")
    }
}

@Composable
private fun CreateStaffScreen(
    state: CreateStaffFormState,
    safeAreaBottom: Dp,
    onBack: () -> Unit,
    onNumChange: (String) -> Unit,
    onNameChange: (String) -> Unit,
    onSexClick: () -> Unit,
    onDepartmentCodeChange: (String) -> Unit,
    onDepartmentNameChange: (String) -> Unit,
    onJobChange: (String) -> Unit,
    onPostChange: (String) -> Unit,
    onPhoneChange: (String) -> Unit,
    onPhoneBlur: () -> Unit,
    onBirthDateClick: () -> Unit,
    onInDateClick: () -> Unit,
    onOutDateClick: () -> Unit,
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
    ) {

        NavBar(
            title = state.navTitle,
            onBackClick = onBack,
            confirmUnsavedChanges = rememberHasUnsavedChanges(state),
            onSaveUnsavedChanges = onSave,
        )

        // weight(1f) gives the list the space left between the nav bar and the footer, so the
        // footer stays visible.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(backgroundColor),
        ) {
            createStaffListContent(
                state = state,
                onNumChange = onNumChange,
                onNameChange = onNameChange,
                onSexClick = onSexClick,
                onDepartmentCodeChange = onDepartmentCodeChange,
                onDepartmentNameChange = onDepartmentNameChange,
                onJobChange = onJobChange,
                onPostChange = onPostChange,
                onPhoneChange = onPhoneChange,
                onPhoneBlur = onPhoneBlur,
                onBirthDateClick = onBirthDateClick,
                onInDateClick = onInDateClick,
                onOutDateClick = onOutDateClick,
                onCommentChange = onCommentChange,
                onStatusClick = onStatusClick,
            )
        }

        ActionFooter(
            formId = state.id,
            safeAreaBottom = safeAreaBottom,
            onSave = onSave,
            onDelete = onDelete,
        )
    }
}

/**
 * 文本文字行
 */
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
    // remember keeps the focus flag across recompositions; a plain local would reset to false each
    // time. It is handed to formTextRowFocusChanged along with each focus event.
    val isFocused = remember {
        mutableStateOf(false)
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .background(
                colorResource(R.color.color_FFFFFF)
            )
            .padding(
                start = 15.dp,
                end = 15.dp
            ),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label stays on one line and is ellipsized, while the field takes the remaining width
        // through weight(1f).
        Text(
            text = label,
            fontSize = displayService.getFontSize(15f).sp,
            color = colorResource(R.color.color_454545),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            softWrap = false
        )

        // The field shows only the caller's value. Edits go through formTextRowValueChanged with
        // maxLength, so the text changes only when the caller updates its state.
        BasicTextField(
            value = value,
            onValueChange = {
                formTextRowValueChanged(onValueChange, maxLength, it)
            },
            modifier = Modifier
                .weight(
                    weight = 1f
                )
                .height(45.dp)
                .padding(
                    start = 16.dp
                )
                .onFocusChanged {
                    // onBlur is optional. In this form only the phone row passes one.
                    formTextRowFocusChanged(onBlur, isFocused, it)
                },
            singleLine = true,
            textStyle = TextStyle(
                color = colorResource(R.color.color_454545),
                textAlign = TextAlign.End,
                fontSize = displayService.getFontSize(15f).sp
            ),
            keyboardOptions = KeyboardOptions(
                keyboardType = keyboardType
            ),
            decorationBox = {
                formTextRowDecoration(
                    value,
                    placeholder,
                    colorResource(R.color.color_A9A9A9),
                    it
                )
            }
        )
    }

    // 分割线
    HorizontalDivider(
        thickness = 0.5.dp,
        color = colorResource(id = R.color.color_DCDCDC)
    )
}
// Input is cut to maxLength rather than rejected.
private fun formTextRowValueChanged(onValueChange: (String) -> Unit, maxLength: Int, value: String) {
    onValueChange(value.take(maxLength))
}

// onFocusChanged also reports the starting unfocused state; onBlur fires only on a real
// focused-to-unfocused change.
private fun formTextRowFocusChanged(onBlur: (() -> Unit)?, isFocused: MutableState<Boolean>, state: FocusState) {
    if (isFocused.value != state.isFocused) {
        isFocused.value = state.isFocused
        if (!state.isFocused) onBlur?.invoke()
    }
}

@Composable
private fun formTextRowDecoration(
    value: String,
    placeholder: String,
    placeholderColor: Color,
    innerTextField: @Composable () -> Unit
) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.CenterEnd) {
        if (value.isBlank()) {
            Text(
                text = placeholder,
                color = placeholderColor,
                fontSize = displayService.getFontSize(15f).sp,
                textAlign = TextAlign.End
            )
        }
        innerTextField()
    }
}


/**
 * 新建职员表单列表内容
 */
private fun LazyListScope.createStaffListContent(
    state: CreateStaffFormState,
    onNumChange: (String) -> Unit,
    onNameChange: (String) -> Unit,
    onSexClick: () -> Unit,
    onDepartmentCodeChange: (String) -> Unit,
    onDepartmentNameChange: (String) -> Unit,
    onJobChange: (String) -> Unit,
    onPostChange: (String) -> Unit,
    onPhoneBlur: () -> Unit,
    onPhoneChange: (String) -> Unit,
    onBirthDateClick: () -> Unit,
    onInDateClick: () -> Unit,
    onOutDateClick: () -> Unit,
    onCommentChange: (String) -> Unit,
    onStatusClick: () -> Unit
) {
    // All form rows sit in one lazy item, so they are composed and recycled together rather than
    // row by row.
    item {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    colorResource(R.color.color_FFFFFF)
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Code and name rows allow at most 9 characters, applied through maxLength.
            FormTextRow(
                label = "职员编码",
                value = state.num,
                placeholder = "请输入",
                maxLength = 9,
                onValueChange = onNumChange
            )

            FormTextRow(
                label = "职员名称",
                value = state.name,
                placeholder = "请输入",
                maxLength = 9,
                onValueChange = onNameChange
            )

            SexRow(
                sex = state.sex,
                onClick = onSexClick
            )

            FormTextRow(
                label = "部门编码",
                value = state.departmentCode,
                placeholder = "请输入",
                maxLength = 9,
                onValueChange = onDepartmentCodeChange
            )

            FormTextRow(
                label = "部门名称",
                value = state.departmentName,
                placeholder = "请输入",
                maxLength = 9,
                onValueChange = onDepartmentNameChange
            )

            FormTextRow(
                label = "职务",
                value = state.job,
                placeholder = "请输入",
                maxLength = 9,
                onValueChange = onJobChange
            )

            FormTextRow(
                label = "岗位",
                value = state.post,
                placeholder = "请输入",
                maxLength = 9,
                onValueChange = onPostChange
            )

            // The phone row uses a numeric keyboard and an 11-character limit, the only limit
            // above 9 besides the remark row. It is also the only row that reacts to losing focus.
            FormTextRow(
                label = "手机",
                value = state.phone,
                placeholder = "请输入",
                maxLength = 11,
                keyboardType = KeyboardType.Number,
                onBlur = onPhoneBlur,
                onValueChange = onPhoneChange
            )

            DateRow(
                label = "出生日期",
                value = state.birthDate,
                onClick = onBirthDateClick
            )

            DateRow(
                label = "入职日期",
                value = state.inDate,
                onClick = onInDateClick
            )

            DateRow(
                label = "离职日期",
                value = state.outDate,
                onClick = onOutDateClick
            )

            // Remarks allow at most 10 characters.
            FormTextRow(
                label = "备注",
                value = state.comment,
                placeholder = "填写备注说明",
                maxLength = 10,
                onValueChange = onCommentChange
            )

            // isUsing is compared as text, so only the exact string "true" shows the row as in
            // use. "TRUE" or an empty value shows it as not in use.
            StatusRow(
                isUsing = state.isUsing == "true",
                onClick = onStatusClick
            )
        }
    }

    // A separate item adds 15dp of blank space below the white form block.
    item {
        Spacer(
            modifier = Modifier.height(15.dp)
        )
    }
}


@Composable
private fun SexRow(sex: String, onClick: () -> Unit) {
    val source = remember { MutableInteractionSource() }
    val isPressed by source.collectIsPressedAsState()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .background(if (isPressed) R.color.color_pressed.resColor else R.color.color_FFFFFF.resColor)
            .clickable(
                interactionSource = source,
                indication = null,
                onClick = onClick
            )
            .padding(start = 15.dp, end = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Label("性别", R.color.color_454545, 15f)
        Row(
            modifier = Modifier
                .weight(1f)
                .padding(start = 16.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Only the exact strings "男" and "女" select an option; any other value, including
            // empty, leaves both unselected. The options themselves are not clickable; the whole
            // row handles the tap.
            SexOption("男", sex == "男")
            SexOption("女", sex == "女")
        }
    }
    // The divider is emitted beside the Row, so the caller's layout receives two children from
    // this function.
    HorizontalDivider(thickness = 0.5.dp, color = R.color.color_DCDCDC.resColor)
}

@Composable
private fun SexOption(text: String, selected: Boolean) {
    Image(
        painter = (if (selected) R.drawable.toggle_check else R.drawable.toggle_bg).resDrawablePainter,
        contentDescription = null,
        modifier = Modifier
            .padding(start = 7.5.dp, end = 7.5.dp)
            .size(15.dp)
    )
    Label(
        text,
        color = if (selected) R.color.color_454545 else R.color.color_A9A9A9,
        size = 14f,
        weight = if (selected) FontWeight.Bold else FontWeight.Normal,
        modifier = Modifier.width(15.dp)
    )
}


@Composable
private fun Label(
    text: String,
    color: Int,
    size: Float = 15f,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
    textAlign: TextAlign? = null,
    weight: FontWeight = FontWeight.Normal,
    fontStyle: FontStyle? = null,
    textDecoration: TextDecoration? = null
) {
    // The size is passed through getFontSize before it is used as sp, so the on-screen size can
    // differ from the number given here.
    Text(
        text = text,
        color = color.resColor,
        modifier = modifier,
        maxLines = maxLines,
        textAlign = textAlign,
        fontSize = getDisplayService().getFontSize(size).sp,
        fontWeight = weight,
        fontStyle = fontStyle,
        textDecoration = textDecoration
    )
}

@Stable
private inline val @receiver:ColorRes Int.resColor: Color
    @Composable
    @ReadOnlyComposable
    get() = colorResource(this)
@Stable
private inline val @receiver:DrawableRes Int.resDrawablePainter: Painter
    @Composable
    get() = painterResource(this)

/**
 * 日期行组件
 */
@Composable
private fun DateRow(
    label: String,
    value: String,
    onClick: () -> Unit
) {
    // The row supplies its own pressed colour because the clickable below passes indication =
    // null, which turns off the default press ripple. This source feeds both the clickable and the
    // background.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .background(if (isPressed) colorResource(R.color.color_pressed) else colorResource(R.color.color_FFFFFF))
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .padding(horizontal = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            fontSize = getDisplayService().getFontSize(15f).sp,
            color = colorResource(R.color.color_454545),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )

        // weight(1f) gives the value the width left after the label, so a long value is cut with
        // an ellipsis instead of pushing the ">" out of the row.
        Row(
            modifier = Modifier
                .weight(1f)
                .padding(start = 16.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A blank value, whether empty or whitespace only, shows the "请选择" placeholder in
            // grey. The text and the colour both use isBlank, so they always agree.
            Text(
                text = value.ifBlank { "请选择" },
                fontSize = getDisplayService().getFontSize(16f).sp,
                color = colorResource(if (value.isBlank()) R.color.color_A9A9A9 else R.color.color_454545),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )

            Text(
                text = ">",
                fontSize = getDisplayService().getFontSize(15f).sp,
                color = colorResource(R.color.color_A9A9A9),
                modifier = Modifier.padding(start = 10.dp)
            )
        }
    }

    // The divider comes after the Row, so the caller receives two stacked siblings rather than one
    // node.
    HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
}

/**
 * 状态行组件
 */
@Composable
private fun StatusRow(
    isUsing: Boolean,
    onClick: () -> Unit
) {
    // This follows the same pressed-colour pattern as DateRow because the ripple is also disabled
    // here.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .background(if (isPressed) colorResource(R.color.color_pressed) else colorResource(R.color.color_FFFFFF))
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .padding(horizontal = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "是否启用",
            fontSize = getDisplayService().getFontSize(15f).sp,
            color = colorResource(R.color.color_454545)
        )

        // The image only shows isUsing, with toggle2 when it is true. Taps anywhere on the row go
        // to onClick, and the caller decides the new state.
        Image(
            painter = painterResource(if (isUsing) R.drawable.toggle2 else R.drawable.toggle1),
            contentDescription = null,
            modifier = Modifier.size(37.5.dp, 22.5.dp)
        )
    }

    HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
}

@Composable
private fun ActionFooter(
    formId: Long,
    safeAreaBottom: Dp,
    onSave: () -> Unit,
    onDelete: () -> Unit
) {
    // The bottom padding follows the inset so the buttons stay above it. With no inset it falls
    // back to 10dp, which differs from the 20dp fallback used in the height.
    val bottomBase = if (safeAreaBottom > 0.dp) safeAreaBottom else 10.dp
    // With a bottom inset the Row is 54dp plus the inset, otherwise 74dp. For example, a 34dp
    // inset gives 88dp. Once the 6dp top padding and the bottom padding are taken off, 48dp or
    // 58dp is left, so the 42dp buttons always fit.
    val footerHeight = 54.dp + if (safeAreaBottom > 0.dp) safeAreaBottom else 20.dp
    
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(id = R.color.color_DCDCDC)
        )
        
        // Each button has weight 1f, so they split the width equally around the 10dp gap.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(footerHeight)
                .background(color = colorResource(id = R.color.color_FFFFFF))
                .padding(start = 15.dp, top = 6.dp, end = 15.dp, bottom = bottomBase),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // formID > 0 显示修改按钮 → 删除按钮，否则显示保存按钮
            if (formId > 0) {
                // Editing an existing record reuses onSave. Only the label and color differ from
                // the new-record button.
                ActionButton(
                    text = "修改",
                    color = colorResource(id = R.color.color_F68B00),
                    modifier = Modifier.weight(1f),
                    onClick = onSave
                )
                ActionButton(
                    text = "删除",
                    color = colorResource(id = R.color.color_C40000),
                    modifier = Modifier.weight(1f),
                    onClick = onDelete
                )
            } else {
                ActionButton(
                    text = "保存",
                    color = colorResource(id = R.color.color_C40000),
                    modifier = Modifier.weight(1f),
                    onClick = onSave
                )
            }
        }
    }
}

@Composable
private fun ActionButton(
    text: String,
    color: Color,
    modifier: Modifier,
    onClick: () -> Unit
) {
    // The clickable shares this source so isPressed tracks its presses. With indication = null,
    // the color swap is the only press feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    
    Row(
        modifier = modifier
            .height(42.dp)
            .clip(RoundedCornerShape(42.dp))
            .background(color = if (isPressed) colorResource(R.color.color_pressed) else color)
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
            color = colorResource(id = R.color.color_save_text),
            fontSize = getDisplayService().getFontSize(15f).sp,
            fontWeight = FontWeight.Bold
        )
    }
}

private fun Map<String, Any>.toCreateStaffFormState(): CreateStaffFormState {
    val model = this["itemObj"].asMap().orEmpty()
    val item = this["item"].asMap()
    val itemId = model["id"].asLong()
    // A positive id on "item" means editing, so the title reads, for example, "编辑职员". A missing or
    // zero id means adding.
    val editingId = item?.get("id").asLong()
    return CreateStaffFormState(
        (if (editingId > 0L) "编辑" else "新增") + model["type"].asString("职员"),
        booksetManagerService.currentBsId,
        this["event"].asString(),
        itemId,
        editingId,
        item?.get("num").asString().ifBlank { this["lastNum"].asString().ifBlank { "1" } },
        item?.get("name").asString(),
        item?.get("zjm").asString(),
        item?.get("sex").asString("男"),
        item?.get("departmentCode").asString().ifBlank {
            // Records that carry only departmentNum still fill the department code, so either key
            // works on the way in.
            item?.get("departmentNum").asString()
        },
        item?.get("departmentName").asString(),
        item?.get("job").asString(),
        item?.get("post").asString(),
        item?.get("phone").asString(),
        item?.get("birthDate").asString(),
        item?.get("inDate").asString(),
        item?.get("outDate").asString(),
        item?.get("comment").asString(),
        item?.get("isUsing").asBoolText()
    )
}

internal fun CreateStaffFormState.toSavePropsJson(): String =
    JSONObject()
        .put("id", id)
        .put("num", num)
        .put("name", name)
        .put("zjm", zjm)
        .put("sex", sex)
        .put("departmentNum", departmentCode)
        .put("departmentCode", departmentCode)
        .put("departmentName", departmentName)
        .put("job", job)
        .put("post", post)
        .put("phone", phone)
        .put("birthDate", birthDate)
        .put("inDate", inDate)
        .put("outDate", outDate)
        .put("comment", comment)
        .put("isUsing", isUsing)
        .toString()

private fun CreateStaffFormState.toModifyEventData(): Map<String, Any> =
    mapOf(
        "id" to id,
        "num" to num,
        "name" to name,
        "zjm" to zjm,
        "sex" to sex,
        "departmentNum" to departmentCode,
        "departmentCode" to departmentCode,
        "departmentName" to departmentName,
        "job" to job,
        "post" to post,
        "phone" to phone,
        "birthDate" to birthDate,
        "inDate" to inDate,
        "outDate" to outDate,
        "comment" to comment,
        "isUsing" to isUsing
    )

/**
 * "status" is read only when "code" is missing or not numeric. If both are absent the result is 0.
 */
internal fun Map<String, Any?>.responseCode(): Int =
    this["code"].asInt(this["status"].asInt())


private fun JSONObject.toMap(): Map<String, Any?> =
    keys().asSequence().associateWith { key -> toJsonValue(opt(key)) }

private fun toJsonValue(value: Any?): Any? =
    when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> value.toMap()
        else -> value
    }

/**
 * A string that is not a valid JSON object gives null rather than throwing.
 */
private fun Any?.asMap(): Map<String, Any?>? =
    when (val source = this) {
        is Map<*, *> -> source.entries.associate { (key, value) -> key.toString() to value }
        is JSONObject -> source.toMap()
        is String -> runCatching { JSONObject(source).toMap() }.getOrNull()
        else -> null
    }

/**
 * Blank strings fall back to the default, the same as null.
 */
internal fun Any?.asString(default: String = ""): String =
    when (val source = this) {
        null, JSONObject.NULL -> default
        is String -> source.ifBlank { default }
        is Number, is Boolean -> source.toString()
        else -> default
    }

/**
 * Decimal strings are truncated, so "12.7" gives 12. Unparseable text gives the default.
 */
private fun Any?.asLong(default: Long = 0L): Long =
    when (val source = this) {
        is Number -> source.toLong()
        is String -> source.toLongOrNull()
            ?: source.toDoubleOrNull()?.toLong()
            ?: default
        is Boolean -> if (source) 1L else 0L
        else -> default
    }

private fun Any?.asInt(default: Int = 0): Int =
    when (val source = this) {
        is Number -> source.toInt()
        is String -> source.toIntOrNull()
            ?: source.toDoubleOrNull()?.toInt()
            ?: default
        is Boolean -> if (source) 1 else 0
        else -> default
    }

/**
 * Only the strings "true" and "1" count as true, so "TRUE" gives "false". Numbers are truncated
 * first, so 0.5 gives "false".
 */
private fun Any?.asBoolText(): String =
    when (val source = this) {
        is Boolean -> if (source) "true" else "false"
        is Number -> if (source.toInt() != 0) "true" else "false"
        is String -> if (source == "true" || source == "1") "true" else "false"
        else -> "false"
    }

// Plain reads and writes of the page state that the handlers above go through.
private fun <T> setForm(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}

