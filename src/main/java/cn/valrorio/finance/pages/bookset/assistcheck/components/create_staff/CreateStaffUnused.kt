// Kept out of the build (build/sources/finance.txt): another version of the create-staff page (hiredAt,
// bank fields, AssistcheckApi), its save, and the rows of that version (FormRow with an error icon,
// EditRow, BottomActions). ComponentsCreateStaffCreateStaff in CreateStaff.kt is the one the router calls.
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
import androidx.annotation.StringRes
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

// Pattern used to check mainland mobile phone numbers.
private val PHONE_REGEX = Regex("^1[3-9]\\d{9}$")

/**
 * Holds the whole form as one immutable CreateStaffFormState, and every callback replaces it with
 * a copy. Each edit callback also sets error to null, so an old message goes away as soon as the
 * user changes a field. The page creates a new staff record when staffId is blank and updates the
 * existing one otherwise.
 */
@Composable
fun ComponentsCreateStaffCreateStaff(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
) {
    val logger = remember { Logger("AssistcheckCreateStaff") }
    val scope = rememberCoroutineScope()
    // One controller serves all three date fields. Each open call passes its own result callback,
    // so the chosen date goes only to the field that opened the picker. LabelDatePicker, drawn
    // further down, is what shows the picker.
    val controller = remember { DatePickerController() }
    val safeAreaBottomDp = customKeyboardSafeAreaBottom()
    // Keying remember on params rebuilds the first state in the same composition when a different
    // params map arrives. Otherwise the old form would show until the LaunchedEffect below ran.
    var state by remember(params) { mutableStateOf(params.toCreateStaffFormState()) }

    // Reset the form whenever new params arrive.
    LaunchedEffect(params) {
        // Runs after composition each time params changes. It replaces any edits in progress with
        // the state derived from the new params.
        state = params.toCreateStaffFormState()
    }

    Box(
        modifier = Modifier
            .customKeyboardPan()
            .fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Each text callback cuts its input with take(n) before storing it. The caps are 32 for
        // code and phone, 64 for name, account number, sub-branch and bank name, and 255 for
        // remark. For example, pasting 40 characters into code keeps only the first 32.
        CreateStaffScreen(
            state = state,
            safeAreaBottomDp = safeAreaBottomDp,
            onBack = onBack,
            onCodeChange = { state = state.copy(code = it.take(32), error = null) },
            onNameChange = { state = state.copy(name = it.take(64), error = null) },
            onClearHiredAt = { state = state.copy(hiredAtText = "", error = null) },
            onPhoneChange = { state = state.copy(phone = it.take(32), error = null) },
            onStatusChange = { state = state.copy(status = it, error = null) },
            onRemarkChange = { state = state.copy(remark = it.take(255), error = null) },
            onAccountNoChange = { state = state.copy(accountNo = it.take(64), error = null) },
            onAccountSubBranchChange = { state = state.copy(accountSubBranch = it.take(64), error = null) },
            onClearLeftAt = { state = state.copy(leftAtText = "", error = null) },
            onOpenHiredAt = {
                state = state.copy(error = null)
                controller.show(
                    initialDateText = state.hiredAtText.ifBlank { null },
                    title = null,
                ) {
                    // The callback reads state when the picker returns, not when it opened. Edits
                    // made to other fields while the picker was open are therefore kept.
                    state = state.copy(hiredAtText = it)
                }
            },
            onOpenLeftAt = {
                state = state.copy(error = null)
                controller.show(
                    initialDateText = state.leftAtText.ifBlank { null },
                    title = null,
                ) {
                    state = state.copy(leftAtText = it)
                }
            },
            onOpenBankOpenedAt = {
                state = state.copy(error = null)
                controller.show(
                    initialDateText = state.bankOpenedAtText.ifBlank { null },
                    title = null,
                ) {
                    state = state.copy(bankOpenedAtText = it)
                }
            },
            onBankNameChange = { state = state.copy(bankName = it.take(64), error = null) },
            onClearBankOpenedAt = { state = state.copy(bankOpenedAtText = "", error = null) },
            onCreate = {
                val validation = state.validate()
                if (validation != null) {
                    // validate() returns null when the form passes. Any other value is shown as
                    // the error, and the save stops before a coroutine is launched.
                    state = state.copy(error = validation)
                    return@CreateStaffScreen
                }
                val taxonId = state.taxonId
                val staffId = state.staffId
                if (taxonId.isNullOrBlank()) {
                    // taxonId is checked before the create/update branch, so both paths need it.
                    // Its value is passed into toRequest.
                    state = state.copy(error = "缺少 taxon_id，无法进入核算组")
                    return@CreateStaffScreen
                }
                if (staffId.isNullOrBlank()) {
                    // A blank staffId marks a record that has not been saved yet, so this branch
                    // calls createStaff.
                    scope.launch {
                        // loading is set inside the coroutine, before the request. Any earlier
                        // error is cleared in the same copy.
                        state = state.copy(loading = true, error = null)
                        when (val result = AssistcheckApi.createStaff(state.toRequest(taxonId))) {
                            is AssistcheckStaffApiResult.Failure -> {
                                logger.warn("create assist check staff failed: ${result.message}")
                                // On failure the form keeps its values and shows the returned
                                // message. loading is reset so the user can press save again.
                                state = state.copy(loading = false, error = result.message)
                            }
                            is AssistcheckStaffApiResult.Success -> {
                                state = state.copy(loading = false)
                                // Leaves the page only after the server reports success. loading
                                // is cleared first so the state is consistent if the page stays
                                // composed.
                                onBack()
                            }
                        }
                    }
                } else {
                    // An existing staffId sends the same request to updateStaff. Apart from the
                    // endpoint and the log text, this flow matches the create branch.
                    scope.launch {
                        state = state.copy(loading = true, error = null)
                        when (val result = AssistcheckApi.updateStaff(state.toRequest(taxonId))) {
                            is AssistcheckStaffApiResult.Failure -> {
                                logger.warn("update assist check staff failed: ${result.message}")
                                state = state.copy(loading = false, error = result.message)
                            }
                            is AssistcheckStaffApiResult.Success -> {
                                state = state.copy(loading = false)
                                onBack()
                            }
                        }
                    }
                }
            },
            onDelete = ::requestDelete,
        )

        // Declared after the screen inside the Box, so the picker is drawn on top of the form.
        LabelDatePicker(controller = controller)
    }
}

/**
 * Reads formState.value once, at the start of the coroutine. All checks and the save request then
 * use that same snapshot, even if the user edits while the request is running.
 */
private fun saveForm(
    scope: CoroutineScope,
    logger: Logger,
    formState: MutableState<CreateStaffFormState>,
    onSaved: () -> Unit,
) {
    scope.launch {
        val liveState = formState.value
        // The branches are tested in order, and the first one that matches toasts and returns from
        // the launch. The user therefore sees at most one message. For example, with both name and
        // phone blank, only the name prompt appears.
        when {
            liveState.num.isBlank() -> {
                ToastUtils.toast("请输入员工标识")
                return@launch
            }

            liveState.name.isBlank() -> {
                ToastUtils.toast("请输入姓名")
                return@launch
            }

            liveState.sex.isBlank() -> {
                ToastUtils.toast("请选择性别")
                return@launch
            }

            liveState.departmentName.isBlank() -> {
                ToastUtils.toast("请选择部门")
                return@launch
            }

            liveState.job.isBlank() -> {
                ToastUtils.toast("请输入职务")
                return@launch
            }

            liveState.post.isBlank() -> {
                ToastUtils.toast("请输入岗位")
                return@launch
            }

            liveState.phone.isBlank() -> {
                ToastUtils.toast("请输入手机号")
                return@launch
            }

            // Reached only when phone is not blank. It checks length alone, so a 10-digit entry is
            // rejected here. A phone with 11 characters is still rejected if phoneMessage holds
            // any text.
            liveState.phone.length != 11 -> {
                ToastUtils.toast("请输入有效的手机号")
                return@launch
            }

            liveState.phoneMessage.isNotEmpty() -> {
                ToastUtils.toast("请输入有效的手机号")
                return@launch
            }

            liveState.birthDate.isBlank() -> {
                ToastUtils.toast("请选择出生日期")
                return@launch
            }

            liveState.inDate.isBlank() -> {
                ToastUtils.toast("请选择入职日期")
                return@launch
            }
        }

        // Runs only after every check above has passed.
        val response = saveAssistAggregateStaff(liveState)
        if (response.success) {
            onSaved()
            // id 0L is treated as a new record and gets the "added" message. Any other id gets the
            // "modified" message. onSaved runs before the toast.
            ToastUtils.toast(if (liveState.id == 0L) "添加成功！" else "修改成功！")
        } else {
            ToastUtils.toast(response.message)
        }
        // Logs the id after the save attempt, whether it succeeded or failed.
        logger.i("保存员工信息：${liveState.id}")
    }
}
/**
 * Text row that cuts each new value to maxLength inside onValueChange, so the caller never
 * receives longer text. It reports the field losing focus through onNext.
 */
@Composable
private fun FormTextRow(
    label: String,
    value: String,
    placeholder: String,
    placeholderColor: Color,
    keyboardType: KeyboardType,
    errorMessage: String?,
    maxLength: Int,
    onValueChange: (String) -> Unit,
    onNext: (() -> Unit)?
) {
    // onFocusChanged can fire again with an unchanged focus state. Comparing with the remembered
    // flag makes onNext run once per actual loss of focus, not on repeated callbacks.
    var isFocused by remember { mutableStateOf(false) }
    val editModifier = Modifier
        .fillMaxWidth()
        .onFocusChanged {
            if (isFocused != it.isFocused) {
                isFocused = it.isFocused
                // Notify only when the field loses focus
                if (!it.isFocused) {
                    onNext?.invoke()
                }
            }
        }

    FormRow(label = label, errorMessage = errorMessage) {
        BasicTextField(
            value = value,
            onValueChange = { new -> onValueChange(new.take(maxLength)) },
            singleLine = true,
            textStyle = TextStyle(
                color = colorResource(R.color.color_454545),
                textAlign = TextAlign.End,
                fontSize = getDisplayService().getFontSize(15f).sp
            ),
            keyboardOptions = KeyboardOptions(
                keyboardType = keyboardType,
                imeAction = ImeAction.Next
            ),
            modifier = editModifier,
            decorationBox = {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.CenterEnd
                ) {
                    // The placeholder is drawn only while value is blank. It shares the CenterEnd
                    // box with the inner field, so both are right-aligned and overlap.
                    if (value.isBlank()) {
                        Text(
                            text = placeholder,
                            color = placeholderColor,
                            fontSize = getDisplayService().getFontSize(15f).sp,
                            textAlign = TextAlign.End
                        )
                    }
                    // This is the inner text field passed in by BasicTextField. It has to be
                    // invoked, or neither the text nor the cursor is drawn.
                    it()
                }
            }
        )
    }
}
/**
 * Tap-only row showing a value or its placeholder. Its background switches to the pressed colour
 * while a press is in progress.
 */
@Composable
private fun EditRow(
    label: String,
    value: String,
    placeholder: String,
    showDivider: Boolean = true,
    onClick: () -> Unit
) {
    Column {
        // Remembered so the same source survives recomposition. It is handed to FormRow's
        // clickable, so the presses that trigger onClick are also the presses that change the
        // background.
        val source = remember { MutableInteractionSource() }
        val isPressed by source.collectIsPressedAsState()
        FormRow(
            label = label,
            onClick = onClick,
            background = if (isPressed) R.color.color_pressed.resColor else R.color.color_FFFFFF.resColor,
            interactionSource = source
        ) {
            // A blank value shows the placeholder in grey (A9A9A9). Any other value shows in the
            // normal text colour (454545).
            Label(
                value.ifBlank { placeholder },
                color = if (value.isBlank()) R.color.color_A9A9A9 else R.color.color_454545
            )
        }
        if (showDivider) {
            HorizontalDivider(thickness = 0.5.dp, color = R.color.color_DCDCDC.resColor)
        }
    }
}

/**
 * The row is 48dp plus bottomPadding tall, with Alignment.Top. The 45dp button therefore sits at
 * the top, and the extra height keeps it clear of the bottom safe area.
 */
@Composable
private fun BottomActions(
    enabled: Boolean,
    canCallOpen: Boolean,
    listener: CreateStaffListener?,
    bottomPadding: androidx.compose.ui.unit.Dp,
    onSave: () -> Unit
) {
    val source = remember { MutableInteractionSource() }
    val isPressed by source.collectIsPressedAsState()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp + bottomPadding),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Center
    ) {
        ThemeAutoButton(
            text = "保存",
            modifier = Modifier
                .width(190.dp)
                .height(45.dp),
            shape = FixedSize(4.dp),
            enabled = enabled,
            interactionSource = source,
            onClick = onSave
        )

        // The contact image exists only when canCallOpen is true. With a null listener, tapping it
        // does nothing.
        if (canCallOpen) {
            Image(
                painter = (if (isPressed) R.drawable.share_contact_pressed else R.drawable.share_contact_normal).resDrawablePainter,
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 20.dp)
                    .size(45.dp)
                    .clickable(interactionSource = source, indication = null) {
                        // isPressed selects between the pressed and normal drawables while a tap
                        // is in progress.
                        listener?.onCallStaffOpen()
                    }
            )
        }
    }
}

/**
 * Every row is held at exactly 45dp by requiredHeight. It is clickable only when onClick is given.
 * With indication null, any press feedback must come from the background the caller passes in.
 */
@Composable
private fun FormRow(
    label: String,
    onClick: (() -> Unit)? = null,
    errorMessage: String? = null,
    background: Color = R.color.color_FFFFFF.resColor,
    interactionSource: MutableInteractionSource? = null,
    valueContent: @Composable RowScope.() -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .requiredHeight(45.dp)
            .background(background)
            .then(
                if (onClick != null) Modifier.clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onClick
                ) else Modifier
            )
            .padding(start = 15.dp, end = 15.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label takes its natural width. The value Row has weight 1f, so it fills the rest and
        // aligns its content to the end. The optional 20dp error icon follows it.
        Label(label, R.color.color_454545)
        Row(
            modifier = Modifier
                .weight(1f)
                .height(45.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ){
            valueContent()
        }
        // A null errorMessage adds no icon, so the value area expands into that space.
        if (errorMessage != null) {
            // The custom layout measures each child with the 20dp box's constraints, takes the
            // full box, and centres each child. For example, in a 60×60 px box a 20×30 px glyph is
            // placed at ((60−20)/2, (60−30)/2) = (20, 15).
            Layout(modifier = Modifier.size(20.dp), content = {
                Label(
                    text = "ℹ",
                    color = R.color.color_FFFFFF,
                    size = 15f,
                    weight = FontWeight.Bold
                )
            }) { measurables, constraints ->
                val placed = measurables.map { it.measure(constraints) }
                layout(constraints.maxWidth, constraints.maxHeight) {
                    placed.forEach {
                        it.placeRelative(
                            Alignment.Center.align(
                                IntSize(it.width, it.height),
                                IntSize(constraints.maxWidth, constraints.maxHeight),
                                layoutDirection
                            ),
                        )
                    }
                }
            }.addClickListener {
                // Tapping the icon shows the full error text as a toast, because the row itself
                // has no room to show it.
                errorMessage.toastMsg()
            }
        }
    }
}
