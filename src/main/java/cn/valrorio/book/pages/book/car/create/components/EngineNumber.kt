/*
 * Renders the engine-number field of the car creation form: a tappable row showing the value or a
 * placeholder, a thin divider, and a MotorNumber input driven by a shared MotorNumberController.
 * Tapping the row opens the controller with the local value when editing is allowed, and otherwise
 * calls the permission-denied callback. Input, confirm and change events from MotorNumber all pass
 * through applyEngineNumber, which updates the local state and forwards only real changes. The
 * local value re-syncs from the engineNumber parameter only while the keyboard is hidden, so an
 * outside update never overwrites text being typed.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.services.BillService
import cn.valrorio.common.components.MotorNumber
import cn.valrorio.common.components.MotorNumberController
import cn.valrorio.common.services.getDisplayService

/**
 * Every parameter defaults to BillService, so a caller can pass nothing; the default change
 * handler writes into the shared bill and calls markModified only when the stored value actually
 * differs.
 */
@Composable
fun EngineNumber(
    service: BillService = BillService.getInstance(),
    modifier: Modifier = Modifier,
    engineNumber: String = service.getBill().engineNumber,
    canModifyBasicInfo: Boolean = service.canModifyBasicInfo(),
    canModifyInfo: Boolean = service.canModifyInfo(),
    overviewAuth: Boolean = service.overviewAuth(),
    onEngineNumberChange: (String) -> Unit = { value ->
        if (service.getBill().engineNumber != value) {
            service.getBill().engineNumber = value
            service.markModified()
        }
    },
    onPermissionDenied: () -> Unit = { service.showReadonlyTip() },
) {
    // Wrapping the callbacks in updated state lets the click handler and applyEngineNumber always
    // call the newest lambdas after recomposition.
    val latestOnEngineNumberChange = rememberUpdatedState(onEngineNumberChange)
    val latestOnPermissionDenied = rememberUpdatedState(onPermissionDenied)
    // One controller is kept for the composable's lifetime and shared by the row's click handler,
    // which opens it, and by MotorNumber, which it drives.
    val motorNumberController = remember {
        MotorNumberController()
    }
    // Only the first engineNumber is used here; later parameter changes arrive through the
    // LaunchedEffect below.
    val currentValue = remember {
        mutableStateOf(engineNumber)
    }
    val keyboardVisible = remember {
        mutableStateOf(false)
    }
    // All three flags must hold; for example true, true, false leaves the field read-only and a
    // tap only shows the denial.
    val canEdit = canModifyBasicInfo && canModifyInfo && overviewAuth
    // Runs again whenever engineNumber changes; a change that arrives while the keyboard is
    // visible is skipped and is not applied when the keyboard later closes.
    LaunchedEffect(engineNumber) {
        if (!keyboardVisible.value) {
            currentValue.value = engineNumber
        }
    }
    // The same handler serves all three MotorNumber callbacks, so identical text reported by
    // several of them is forwarded once.
    val updateValue: (String) -> Unit = { newValue ->
        applyEngineNumber(
            currentEngineNumber = currentValue,
            latestOnEngineNumberChange = latestOnEngineNumberChange,
            newValue = newValue,
        )
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        EngineNumberRow(
            value = currentValue.value,
            onClick = {
                openMotorNumberKeyboard(
                    disabled = !canEdit,
                    controller = motorNumberController,
                    latestOnPermissionDenied = latestOnPermissionDenied,
                    currentValue = currentValue,
                )
            },
        )
        EngineNumberDivider()
        // onVisibleChange feeds keyboardVisible, which gates the parameter sync above.
        MotorNumber(
            controller = motorNumberController,
            motorNumber = currentValue.value,
            onInput = updateValue,
            onConfirm = updateValue,
            onMotorNumberChange = updateValue,
            onVisibleChange = { visible -> keyboardVisible.value = visible },
        )
    }
}

@Composable
private fun EngineNumberRow(
    value: String,
    onClick: () -> Unit,
) {
    val interactionSource = remember {
        MutableInteractionSource()
    }
    val pressed = interactionSource.collectIsPressedWithQuickTapAsState()
    // Blank means empty or whitespace only; such a value shows the grey, normal-weight placeholder
    // instead of the bold black value.
    val displayText = value.isNotBlank()
    // 宽度占满，最小高度为按显示比例换算后的 41。
    val rowModifier = Modifier
        .fillMaxWidth()
        .heightIn(min = getDisplayService().getFontSize(41f).dp)
    Row(
        modifier = rowModifier
            .background(
                if (pressed.value) {
                    colorResource(R.color.color_pressed)
                } else {
                    colorResource(R.color.color_FFFFFF)
                },
            )
            .clickable(
                interactionSource = interactionSource,
                // 不显示点击波纹，按下态由背景色表示。
                indication = null,
                onClick = onClick,
            )
            .padding(
                start = 15.dp,
                end = 15.dp,
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "\u53d1\u52a8\u673a\u53f7",
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(14f).sp,
            fontWeight = FontWeight.Normal,
        )
        // Weight 1 gives this text all remaining width after the label, end-aligned and cut to one
        // ellipsized line.
        Text(
            text = if (displayText) {
                value
            } else {
                "\u8f93\u5165\u53d1\u52a8\u673a\u53f7"
            },
            modifier = Modifier
                .weight(1f)
                .padding(start = 10.dp),
            color = if (displayText) {
                colorResource(R.color.color_000000)
            } else {
                colorResource(R.color.color_A9A9A9)
            },
            fontSize = getDisplayService().getFontSize(16f).sp,
            fontWeight = if (displayText) {
                FontWeight.Bold
            } else {
                FontWeight.Normal
            },
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

@Composable
private fun EngineNumberDivider() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = 15.dp,
                end = 15.dp,
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Weight 1 inside the padded row makes a 0.5dp line inset 15dp from each edge.
        Box(
            modifier = Modifier
                .weight(1f)
                .height(0.5.dp)
                .background(colorResource(R.color.color_F0F0F0)),
        )
    }
}

private fun openMotorNumberKeyboard(
    disabled: Boolean,
    controller: MotorNumberController,
    latestOnPermissionDenied: androidx.compose.runtime.State<() -> Unit>,
    currentValue: MutableState<String>,
) {
    // When disabled the keyboard is never opened; only the denial callback runs.
    if (disabled) {
        latestOnPermissionDenied.value()
        return
    }
    // The keyboard is seeded with the local value, which may be newer than the parameter.
    controller.open(currentValue.value)
}

// 只有内容真正发生变化时，才更新当前值并通知外部写回。
private fun applyEngineNumber(
    currentEngineNumber: MutableState<String>,
    latestOnEngineNumberChange: androidx.compose.runtime.State<(String) -> Unit>,
    newValue: String,
) {
    val currentValue = currentEngineNumber.value
    // If the current value is "ABC" and confirm reports "ABC" again, this returns and the outer
    // handler is not called.
    if (currentValue == newValue) {
        return
    }
    // Local state changes first so the row shows the new text; the callback then writes it
    // outward.
    currentEngineNumber.value = newValue
    latestOnEngineNumberChange.value.invoke(newValue)
}
