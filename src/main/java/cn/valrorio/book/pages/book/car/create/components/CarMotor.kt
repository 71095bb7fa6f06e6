/*
 * Renders the engine row of a car bill form: a free-text brand field, a fuel-type picker and a
 * displacement field followed by an "L" suffix, with a thin divider underneath. CarMotor keeps
 * local copies of the three values, which start from its parameters and by default from
 * BillService's current bill. Every tap or edit first passes a permission check. An accepted edit
 * updates the local copy and then calls a change callback, whose default writes to the bill and
 * marks it modified. CarMotorContent is stateless layout fed with these values and handlers, and
 * the two LabelPickers are opened only through their remembered controllers.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.services.BillService
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.constants.BillData
import cn.valrorio.common.services.getDisplayService

/**
 * handleDisplacementInput truncates with take, so pasting "1.9985" (6 characters) leaves "1.998".
 */
private const val DISPLACEMENT_MAX_LENGTH = 5

/**
 * handleMotorBrandInput keeps only the first 6 characters of any longer input, both in the field
 * and in the value sent to the callback.
 */
private const val MOTOR_BRAND_MAX_LENGTH = 6

/** 发动机行，包含品牌、燃料类型和排量三个表单项。 */
@Composable
fun CarMotor(
    service: BillService = BillService.getInstance(),
    modifier: Modifier = Modifier,
    motorBrand: String = service.bill.motorBrand,
    energyType: String = service.bill.energyType,
    displacement: String = service.bill.displacement,
    carType: String = service.bill.carType,
    sync: Boolean = service.bill.billType != "新车",
    canModifyBasicInfo: Boolean = service.canModifyBasicInfo(),
    canModifyInfo: Boolean = service.canModifyInfo(),
    overviewAuth: Boolean = service.overviewAuth(),
    onMotorBrandChange: (String) -> Unit = {
        if (service.bill.motorBrand != it) {
            // The default callbacks write and call markModified only when the value really
            // differs, so confirming the current value again does not flag the bill as modified.
            service.bill.motorBrand = it
            service.markModified()
        }
    },
    onEnergyTypeChange: (String) -> Unit = {
        if (service.bill.energyType != it) {
            service.bill.energyType = it
            service.markModified()
        }
    },
    onCarMotorChange: (String) -> Unit = {
        if (service.bill.carMotor != it) {
            // carMotor has no field of its own in this row; this callback is reached only from the
            // energy-type picker's private-car branch.
            service.bill.carMotor = it
            service.markModified()
        }
    },
    onDisplacementChange: (String) -> Unit = {
        if (service.bill.displacement != it) {
            service.bill.displacement = it
            service.markModified()
        }
    },
    onPermissionDenied: () -> Unit = { service.showReadonlyTip() }
) {
    // The picker onConfirm lambdas are captured when a picker opens. Reading callbacks through
    // rememberUpdatedState makes a confirmation call the callbacks from the latest recomposition,
    // not the ones in place when the picker was opened.
    val latestOnMotorBrandChange by rememberUpdatedState(onMotorBrandChange)
    val latestOnEnergyTypeChange by rememberUpdatedState(onEnergyTypeChange)
    val latestOnCarMotorChange by rememberUpdatedState(onCarMotorChange)
    val latestOnDisplacementChange by rememberUpdatedState(onDisplacementChange)
    val latestOnPermissionDenied by rememberUpdatedState(onPermissionDenied)
    // The controllers are remembered for the composition's lifetime. Each one is paired with the
    // LabelPicker of the same kind at the end of CarMotor.
    val motorBrandPickerController = remember { LabelPickerController() }
    val energyTypePickerController = remember { LabelPickerController() }
    // The item lists are built once from BillData with the label used as both label and value, so
    // a confirmed value is the same text that was shown and that currentX is later matched
    // against.
    val motorBrandItems = remember {
        BillData.motorBrand.map { PickerItem(label = it.label, value = it.label) }
    }
    val energyTypeItems = remember {
        BillData.energyType.map { PickerItem(label = it.label, value = it.label) }
    }
    // The local copies let typed text appear immediately without waiting for the parent. Keying
    // remember on the parameter resets the copy whenever the parent passes a new value.
    var currentMotorBrand by remember(motorBrand) { mutableStateOf(motorBrand) }
    var currentEnergyType by remember(energyType) { mutableStateOf(energyType) }
    var currentDisplacement by remember(displacement) { mutableStateOf(displacement) }
    // The row is editable only when all three permission flags are true; for example,
    // canModifyBasicInfo true, canModifyInfo true and overviewAuth false still disables it.
    val disabled = !(canModifyBasicInfo && canModifyInfo && overviewAuth)

    // Returns true and fires the permission-denied callback (by default the read-only tip) when
    // the row is disabled, so callers can return early. The Boolean result also lets it serve
    // directly as the displacement row's click handler.
    fun denyIfDisabled(): Boolean {
        if (!disabled) return false
        latestOnPermissionDenied()
        return true
    }

    fun openMotorBrandPicker() {
        if (denyIfDisabled()) return
        // 中文注释：定位当前品牌在选项中的下标，找不到时默认选中第一项。
        val selectedIndex = motorBrandItems.indexOfFirst { it.label == currentMotorBrand }.takeIf { it >= 0 } ?: 0
        // The picker is given a single-column selection holding the index found above.
        motorBrandPickerController.open(
            LabelPickerOptions(
                data = motorBrandItems,
                value = listOf(selectedIndex),
                onConfirm = { selected ->
                    val nextMotorBrand = selected.value.firstOrNull().orEmpty().ifBlank { selected.label }
                    currentMotorBrand = nextMotorBrand
                    latestOnMotorBrandChange(nextMotorBrand)
                }
            )
        )
    }

    fun openEnergyTypePicker() {
        if (denyIfDisabled()) return
        // 中文注释：私家车选择纯电动、氢燃料以外的类型时，选中值写入发动机字段并清空燃料类型。
        val selectedIndex = energyTypeItems.indexOfFirst { it.label == currentEnergyType }.takeIf { it >= 0 } ?: 0
        // If the stored energy type was cleared by the private-car branch below, the lookup misses
        // and the picker opens on index 0.
        energyTypePickerController.open(
            LabelPickerOptions(
                data = energyTypeItems,
                value = listOf(selectedIndex),
                onConfirm = { selected ->
                    val nextEnergyType = selected.value.firstOrNull().orEmpty().ifBlank { selected.label }
                    if (carType == "私家车" && nextEnergyType != "纯电动" && nextEnergyType != "氢燃料") {
                        currentEnergyType = ""
                        latestOnCarMotorChange(nextEnergyType)
                        latestOnEnergyTypeChange("")
                    } else {
                        currentEnergyType = nextEnergyType
                        latestOnEnergyTypeChange(nextEnergyType)
                    }
                }
            )
        )
    }

    // Runs on each keystroke. The callback fires only when the truncated text differs from the
    // local copy, so typing past the limit produces no further updates.
    fun handleMotorBrandInput(value: String) {
        if (denyIfDisabled()) return
        // 中文注释：按品牌最大长度截断输入。
        val nextMotorBrand = value.take(MOTOR_BRAND_MAX_LENGTH)
        if (currentMotorBrand != nextMotorBrand) {
            currentMotorBrand = nextMotorBrand
            latestOnMotorBrandChange(nextMotorBrand)
        }
    }

    // Only truncation is applied here; the Decimal keyboard set on the field is a keyboard hint,
    // and characters are not filtered in this function.
    fun handleDisplacementInput(value: String) {
        if (denyIfDisabled()) return
        // 中文注释：排量最多保留 5 个字符。
        val nextDisplacement = value.take(DISPLACEMENT_MAX_LENGTH)
        if (currentDisplacement != nextDisplacement) {
            currentDisplacement = nextDisplacement
            latestOnDisplacementChange(nextDisplacement)
        }
    }

    // These effects assign the parameter to the local copy whenever it changes, matching the reset
    // done by the keyed remember above.
    LaunchedEffect(motorBrand) {
        // 中文注释：父输入变化时，同步本地品牌展示值。
        currentMotorBrand = motorBrand
    }
    LaunchedEffect(energyType) {
        // 中文注释：父输入变化时，同步本地燃料类型展示值。
        currentEnergyType = energyType
    }
    LaunchedEffect(displacement) {
        // 中文注释：父输入变化时，同步本地排量展示值。
        currentDisplacement = displacement
    }

    // Local functions are passed as references. The displacement row's click goes straight to
    // denyIfDisabled, which only has an effect while the row is disabled.
    CarMotorContent(
        modifier = modifier,
        motorBrand = currentMotorBrand,
        energyType = currentEnergyType,
        displacement = currentDisplacement,
        sync = sync,
        disabled = disabled,
        onMotorBrandClick = ::openMotorBrandPicker,
        onMotorBrandChange = ::handleMotorBrandInput,
        onEnergyTypeClick = ::openEnergyTypePicker,
        onDisplacementClick = ::denyIfDisabled,
        onDisplacementChange = ::handleDisplacementInput
    )

    // Both pickers are composed alongside the row, and openMotorBrandPicker and
    // openEnergyTypePicker open them through their controllers.
    LabelPicker(controller = motorBrandPickerController)
    LabelPicker(controller = energyTypePickerController)
}

/**
 * Pure layout: the header row sits in a Box so the sync hint can be overlaid at its bottom-left,
 * followed by a 0.5dp divider; all state and permission logic arrive through the parameters.
 */
@Composable
private fun CarMotorContent(
    modifier: Modifier,
    motorBrand: String,
    energyType: String,
    displacement: String,
    sync: Boolean,
    disabled: Boolean,
    onMotorBrandClick: () -> Unit,
    onMotorBrandChange: (String) -> Unit,
    onEnergyTypeClick: () -> Unit,
    onDisplacementClick: () -> Boolean,
    onDisplacementChange: (String) -> Unit
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.color_FFFFFF)),
            contentAlignment = Alignment.Center
        ) {
            // The minimum height goes through getDisplayService().getFontSize, the same scaling
            // used for the text sizes, so the row grows together with the text.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = getDisplayService().getFontSize(41F).dp)
                    .padding(start = 15.dp, end = 15.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "发动机",
                    color = colorResource(R.color.color_000000),
                    fontSize = getDisplayService().getFontSize(14F).sp,
                    fontWeight = FontWeight.Normal,
                    style = createFormCompactTextStyle
                )
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Tapping the brand Box calls openMotorBrandPicker, which either shows the
                    // read-only tip or opens the brand picker. When enabled, the inner field also
                    // accepts typed text through handleMotorBrandInput.
                    MotorBrandInput(
                        value = motorBrand,
                        disabled = disabled,
                        modifier = Modifier
                            .weight(1f)
                            .padding(start = 10.dp, end = 5.dp),
                        onClick = onMotorBrandClick,
                        onValueChange = onMotorBrandChange
                    )
                    // The whole fuel-type label and icon area is one tap target. Permission is
                    // checked inside openEnergyTypePicker, not here.
                    Row(
                        modifier = Modifier
                            .height(40.dp)
                            .padding(start = 15.dp)
                            .clickable { onEnergyTypeClick() },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // A blank value shows the grey normal-weight placeholder, and a set value
                        // shows in bold black, ellipsized to one line.
                        Text(
                            text = if (energyType.isBlank()) "燃料类型" else energyType,
                            color = if (energyType.isBlank()) colorResource(R.color.color_A9A9A9) else colorResource(R.color.color_000000),
                            fontSize = getDisplayService().getFontSize(16F).sp,
                            fontWeight = if (energyType.isBlank()) FontWeight.Normal else FontWeight.Bold,
                            textAlign = TextAlign.End,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = createFormCompactTextStyle
                        )
                        Icon(
                            "\ueab5",
                            14F,
                            colorResource(R.color.color_8B8B8B),
                            FontWeight.Normal,
                            Modifier.padding(start = 6.dp)
                        )
                    }
                    // This outer row calls denyIfDisabled on tap. When editable, that returns
                    // false and does nothing, leaving input to the text field.
                    Row(
                        modifier = Modifier
                            .height(40.dp)
                            .clickable { onDisplacementClick() },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        DisplacementInput(
                            value = displacement,
                            disabled = disabled,
                            onDisabledClick = onDisplacementClick,
                            onValueChange = onDisplacementChange
                        )
                        Text(
                            text = "L",
                            color = colorResource(R.color.color_000000),
                            fontSize = getDisplayService().getFontSize(16F).sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(start = 3.dp),
                            style = createFormCompactTextStyle
                        )
                    }
                }
            }

            // Sell-car mode is read from the BillService singleton directly, not from a parameter,
            // so the hint follows the singleton even when CarMotor was given another service. The
            // default sync is true for any bill type other than "新车".
            if (sync && !BillService.getInstance().isSellCarMode()) {
                // 中文注释：同步店铺提示仅在开启同步且不处于卖车模式时显示。
                Text(
                    text = "(同步店铺)",
                    color = colorResource(R.color.color_C4C4C4),
                    fontSize = getDisplayService().getFontSize(10F).sp,
                    fontWeight = FontWeight.Normal,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = 15.dp),
                    style = createFormCompactTextStyle
                )
            }
        }

        // The divider is inset 15dp on both sides and drawn as a 0.5dp box filling the remaining
        // width.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, end = 15.dp),
            verticalAlignment = Alignment.Top
        ) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(0.5.dp)
                    .background(colorResource(R.color.color_F0F0F0))
            )
        }
    }
}

/** 发动机品牌输入框，只负责展示占位符和输入。 */
@Composable
private fun MotorBrandInput(
    value: String,
    disabled: Boolean,
    onClick: () -> Unit,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .height(40.dp)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.CenterEnd
    ) {
        // When disabled, the field is both not enabled and read-only, so it takes no focus or
        // input, and the Box's click handler is what responds to taps.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            enabled = !disabled,
            readOnly = disabled,
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(16F).sp,
                fontWeight = if (value.isBlank()) FontWeight.Normal else FontWeight.Bold,
                textAlign = TextAlign.End
            ),
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            decorationBox = { innerTextField ->
                // 中文注释：值为空时显示占位符。
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.CenterEnd
                ) {
                    // The placeholder sits in the same end-aligned Box as the inner text field.
                    // innerTextField is still composed when the value is blank, so a focused empty
                    // field keeps its cursor.
                    if (value.isBlank()) {
                        Text(
                            text = "填写品牌",
                            color = colorResource(R.color.color_A9A9A9),
                            fontSize = getDisplayService().getFontSize(16F).sp,
                            fontWeight = FontWeight.Normal,
                            textAlign = TextAlign.End,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            modifier = Modifier.fillMaxWidth(),
                            style = createFormCompactTextStyle
                        )
                    }
                    innerTextField()
                }
            }
        )
    }
}

/** 排量输入框，禁用时点击交给外层统一拦截。 */
@Composable
private fun DisplacementInput(
    value: String,
    disabled: Boolean,
    onDisabledClick: () -> Boolean,
    onValueChange: (String) -> Unit
) {
    // The Box is clickable only while disabled, so in editable mode it does not intercept taps
    // meant for the text field. In disabled mode a tap calls onDisabledClick, which is
    // denyIfDisabled and shows the read-only tip. The fixed 60dp width fits the 5-character limit.
    Box(
        modifier = Modifier
            .width(60.dp)
            .height(40.dp)
            .clickable(enabled = disabled) { onDisabledClick() },
        contentAlignment = Alignment.CenterEnd
    ) {
        // Same enabled and read-only pairing as the brand field, with a Decimal keyboard type.
        // Input still passes through handleDisplacementInput, which truncates it.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            enabled = !disabled,
            readOnly = disabled,
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 5.dp, end = 5.dp),
            textStyle = TextStyle(
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(16F).sp,
                fontWeight = if (value.isBlank()) FontWeight.Normal else FontWeight.Bold,
                textAlign = TextAlign.End
            ),
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Decimal,
                imeAction = ImeAction.Done
            ),
            decorationBox = { innerTextField ->
                // 中文注释：值为空时显示占位符。
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.CenterEnd
                ) {
                    // Same placeholder arrangement as the brand field: the "排量" hint is drawn
                    // under the inner text field and shown only while the value is blank.
                    if (value.isBlank()) {
                        Text(
                            text = "排量",
                            color = colorResource(R.color.color_A9A9A9),
                            fontSize = getDisplayService().getFontSize(16F).sp,
                            fontWeight = FontWeight.Normal,
                            textAlign = TextAlign.End,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            modifier = Modifier.fillMaxWidth(),
                            style = createFormCompactTextStyle
                        )
                    }
                    innerTextField()
                }
            }
        )
    }
}
