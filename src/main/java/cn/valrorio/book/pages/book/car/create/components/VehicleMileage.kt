/*
 * Renders a compact, tappable form row for the vehicle mileage and edits it through a custom
 * numeric keypad. VehicleMileage keeps a local copy of the value and refuses to open the keypad
 * when any permission flag is false. Each keypad change or confirm goes through
 * normalizeVehicleMileageInput, then updates the local copy, calls onVehicleMileageChange and
 * calls billService.markModified. A per-session flag is set by edits and cleared when the keypad
 * shows, so onModified fires once when the keypad hides. VehicleMileageContent draws the label,
 * required marker, value, unit and tip from the state it is given, and the small private helpers
 * decide the required rule, unit and tip colour.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.services.BillService
import cn.valrorio.common.components.KeyboardCustom
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.components.KeyboardCustomOptions
import cn.valrorio.common.components.KeyboardCustomPanelType
import cn.valrorio.common.services.getDisplayService

/**
 * 表显里程 -
 * 紧凑型实现：汽车-表显里程项。
 *
 * 点击后打开自定义数字键盘（NUMX）录入，键盘收起且值有变化时通知 onModified。
 */
@Composable
fun VehicleMileage(
    billService: BillService = BillService.getInstance(),
    modifier: Modifier = Modifier,
    // 表显里程
    vehicleMileage: String = billService.bill.vehicleMileage,
    // 车辆类型（决定单位）
    carType: String = billService.bill.carType.ifBlank { "私家车" },
    // 子类型（卡车货车 专用车）
    truckType: String = billService.bill.truckType,
    // 开单类型（决定必填逻辑）
    billType: String = billService.bill.billType,
    // 是否显示同步提示
    sync: Boolean = (billType != "新车"),
    // 是否批发（批发必填）
    isWholesale: Boolean = billService.bill.wholesaleFlag,
    // 是否售车模式
    isSellCar: Boolean = false,

    // 权限控制注入
    canModifyBasicInfo: Boolean = billService.canModifyBasicInfo(),
    canModifyInfo: Boolean = billService.canModifyInfo(),
    overviewAuth: Boolean = billService.overviewAuth(),

    // 表显里程变化
    onVehicleMileageChange: (String) -> Unit = { billService.bill.vehicleMileage = it },
    // 键盘收起且值有变化时触发
    onModified: () -> Unit = {},
    // 权限拦截回调
    onPermissionDenied: () -> Unit = { billService.showReadonlyTip() }
) {
    // These holders let the keypad options built in openKeyboard always call the parent's latest
    // lambdas, even after recomposition passes new ones.
    val onVMChangeState = rememberUpdatedState(onVehicleMileageChange)
    val onModifiedState = rememberUpdatedState(onModified)
    val onPermissionDeniedState = rememberUpdatedState(onPermissionDenied)

    // The controller is remembered so that openKeyboard and KeyboardCustom below share one
    // instance across recompositions.
    val keyboardCustomController = remember { KeyboardCustomController() }

    // The local copy is seeded once from the parameter, and later parameter changes reach it only
    // through the LaunchedEffect below.
    var currentVehicleMileage by remember { mutableStateOf(vehicleMileage) }
    var keyboardVisible by remember { mutableStateOf(false) }
    // This is true once an edit has landed since the keypad last showed, and it gates the single
    // onModified call on hide.
    var valueChangedDuringSession by remember { mutableStateOf(false) }

    // Any one false flag disables the row: with canModifyBasicInfo and canModifyInfo true but
    // overviewAuth false, disabled is still true.
    val disabled = when {
        !canModifyBasicInfo -> true
        !canModifyInfo -> true
        !overviewAuth -> true
        else -> false
    }

    val required = resolveVehicleMileageRequired(billType, carType, truckType)

    // onChange and onConfirm share this function. Because the normalized input is compared with
    // the current value, a confirm that repeats the last change, or input that normalizes to the
    // same text, makes no callback or markModified call and leaves the session flag unchanged.
    fun applyVehicleMileage(raw: String) {
        val normalizedVehicleMileage = normalizeVehicleMileageInput(raw)
        if (normalizedVehicleMileage == currentVehicleMileage) return
        currentVehicleMileage = normalizedVehicleMileage
        onVMChangeState.value(normalizedVehicleMileage)
        billService.markModified()
        valueChangedDuringSession = true
    }

    fun openKeyboard() {
        // On a disabled row a tap only runs onPermissionDenied, and the keypad never opens.
        if (disabled) {
            onPermissionDeniedState.value()
            return
        }

        // The length limit of 9 is given to the keypad, and the normalizer does not check length
        // itself.
        keyboardCustomController.open(
            KeyboardCustomOptions(
                type = KeyboardCustomPanelType.NUMX,
                defaultValue = currentVehicleMileage,
                maxlength = 9,
                title = "表显里程",
                unit = vehicleMileageUnit(carType),
                onChange = ::applyVehicleMileage,
                onConfirm = ::applyVehicleMileage,
                // 键盘显隐回调：收起时若本次有改动则通知 onModified
                onShowOrHide = { visible ->
                    keyboardVisible = visible
                    if (visible) {
                        // Resetting on show keeps edits from an earlier session from firing
                        // onModified again, and the labelled return exits only this lambda.
                        valueChangedDuringSession = false
                        return@KeyboardCustomOptions
                    }
                    if (valueChangedDuringSession) {
                        // The flag is cleared before the callback, so a later hide with no new
                        // edits does not repeat onModified.
                        valueChangedDuringSession = false
                        onModifiedState.value()
                    }
                }
            )
        )
    }

    // While the keypad is visible, a new incoming value is skipped so it cannot overwrite typing.
    // Because the effect reruns only when the key changes, that skipped value is not applied later
    // unless the parameter changes again.
    LaunchedEffect(vehicleMileage) {
        if (!keyboardVisible) {
            currentVehicleMileage = vehicleMileage
        }
    }

    VehicleMileageContent(
        modifier = modifier,
        vehicleMileage = currentVehicleMileage,
        carType = carType,
        required = required,
        sync = sync,
        isWholesale = isWholesale,
        isSellCar = isSellCar,
        onClick = ::openKeyboard
    )

    // This hosts the keypad that openKeyboard shows through the shared controller.
    KeyboardCustom(controller = keyboardCustomController)
}

/**
 * Mileage is required for every billType except "新车". For carType "卡车货车" it is also not required
 * when truckType is "专用车" or "挂车", or when billType is "抵押车". For example, "抵押车" with "卡车货车" gives
 * false, but "抵押车" with "私家车" gives true.
 */
private fun resolveVehicleMileageRequired(billType: String, carType: String, truckType: String): Boolean {
    return billType != "新车" &&
            !(carType == "卡车货车"
                    && (truckType == "专用车" || truckType == "挂车" || billType == "抵押车"))
}

/**
 * Only "摩托车" gets "公里", and every other value gets "万公里", including a blank carType passed
 * explicitly.
 */
private fun vehicleMileageUnit(carType: String): String {
    return if (carType == "摩托车") "公里" else "万公里"
}

private fun normalizeVehicleMileageInput(value: String): String {
    var normalized = value.trim()
    // Without this check, "." would become "0." and then "0", so a lone dot clears the field
    // instead of setting zero.
    if (normalized == ".") return ""
    // A leading dot gets a zero, so ".5" becomes "0.5".
    if (normalized.startsWith('.')) normalized = "0$normalized"
    if (normalized.endsWith('.')) {
        normalized = normalized.dropLast(1)
    }
    // Text that does not parse, such as "" or "1.2.3", is returned trimmed but otherwise
    // unchanged.
    val number = normalized.toDoubleOrNull() ?: return normalized
    // Whole numbers go through Long to drop the fraction, so "007" gives "7" and "12.0" gives
    // "12". Fractions go through BigDecimal, and toPlainString avoids exponent form: "0.00001",
    // whose Double prints as 1.0E-5, stays "0.00001", and "3.50" gives "3.5".
    return if (number % 1.0 == 0.0) number.toLong().toString() else number.toBigDecimal().stripTrailingZeros().toPlainString()
}

@Composable
private fun VehicleMileageContent(
    modifier: Modifier,
    vehicleMileage: String,
    carType: String,
    required: Boolean,
    sync: Boolean,
    isWholesale: Boolean,
    isSellCar: Boolean,
    onClick: () -> Unit
) {
    // The same source is passed to clickable below, so its pressed state drives the background
    // swap.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedWithQuickTapAsState()
    // The required marker appears only when the value is blank and the rule says it is required.
    val showRequired = vehicleMileage.isBlank() && required
    // The wholesale text wins over sell-car mode. Sell-car mode is read from the BillService
    // singleton here, not from the isSellCar parameter or the injected billService.
    val vmTipText = when {
        isWholesale -> "(批发必填项)"
        BillService.getInstance().isSellCarMode() -> ""
        else -> "(同步店铺)"
    }
    // The tip is hidden while the required marker shows, when sync is false, and in sell-car mode
    // without wholesale, where the text is empty.
    val showTip = !showRequired && sync && vmTipText.isNotBlank()

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        // With indication set to null, the background colour swap is the only press feedback. The
        // minimum height is scaled by the display service.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = getDisplayService().getFontSize(41f).dp)
                .background(colorResource(if (isPressed) R.color.color_pressed else R.color.color_FFFFFF))
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = { onClick() }
                )
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = getDisplayService().getFontSize(41f).dp)
                    .padding(start = 15.dp, end = 13.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    modifier = Modifier.heightIn(
                        min = getDisplayService().getFontSize(40f).dp
                    ),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "表显里程",
                        color = colorResource(R.color.color_000000),
                        fontSize = getDisplayService().getFontSize(14f).sp,
                        fontWeight = FontWeight.Normal,
                        style = createFormCompactTextStyle
                    )
                    // In sell-car mode the marker is hidden even when the field is required and
                    // empty.
                    if (showRequired && !isSellCar) {
                        Image(
                            painter = painterResource(R.drawable.required),
                            contentDescription = null,
                            modifier = Modifier
                                .padding(bottom = 6.dp)
                                .size(7.dp),
                            contentScale = ContentScale.Fit
                        )
                    }
                }
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A blank value shows the grey, normal-weight placeholder. weight(1f) pushes
                    // the unit to the end and cuts a long value with an ellipsis on a single line.
                    Text(
                        text = if (vehicleMileage.isBlank()) "请输入" else vehicleMileage,
                        modifier = Modifier.weight(1f),
                        color = colorResource(if (vehicleMileage.isBlank()) R.color.color_A9A9A9 else R.color.color_000000),
                        fontSize = getDisplayService().getFontSize(16f).sp,
                        fontWeight = if (vehicleMileage.isBlank()) FontWeight.Normal else FontWeight.Bold,
                        textAlign = TextAlign.End,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = createFormCompactTextStyle
                    )
                    Text(
                        text = vehicleMileageUnit(carType),
                        modifier = Modifier.padding(start = 5.dp),
                        color = colorResource(R.color.color_000000),
                        fontSize = getDisplayService().getFontSize(16f).sp,
                        fontWeight = FontWeight.Bold,
                        style = createFormCompactTextStyle
                    )
                }
            }
            // The tip is aligned to the bottom-left of the Box, so it overlays the row instead of
            // adding a line below it.
            if (showTip) {
                Text(
                    text = vmTipText,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = 15.dp, bottom = 0.dp),
                    color = colorResource(vehicleMileageTipColor(vehicleMileage, isWholesale)),
                    fontSize = getDisplayService().getFontSize(10f).sp,
                    fontWeight = FontWeight.Normal,
                    style = createFormCompactTextStyle
                )
            }
        }
        // The 15dp padding on each side insets the divider from the row edges.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, end = 15.dp),
            verticalAlignment = Alignment.Top
        ) {
            // 0.5dp 高度分割线
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(0.5f.dp)
                    .background(colorResource(R.color.color_F0F0F0))
            )
        }
    }
}

/**
 * Red marks a wholesale bill whose mileage is still blank, and every other case gets grey.
 */
private fun vehicleMileageTipColor(vehicleMileage: String, isWholesale: Boolean): Int {
    return if (vehicleMileage.isBlank() && isWholesale) {
        R.color.color_C40000
    } else {
        R.color.color_C4C4C4
    }
}
