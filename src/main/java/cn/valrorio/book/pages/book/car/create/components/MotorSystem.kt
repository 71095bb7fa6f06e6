package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import cn.valrorio.book.services.BillService
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.components.KeyboardCustom
import cn.valrorio.common.components.KeyboardCustomOptions
import cn.valrorio.common.components.MotorCooldown
import cn.valrorio.common.components.MotorCooldownController
import cn.valrorio.common.components.MotorCooldownOptions
import cn.valrorio.common.components.MotorCooldownResult
import cn.valrorio.common.components.SelectSingle
import cn.valrorio.common.components.SelectSingleController
import cn.valrorio.common.components.SelectSingleOptions
import cn.valrorio.common.components.SelectSingleResult
import kotlinx.coroutines.launch

/**
 * Motor section of the car form: car system, displacement, cooling and gearbox,
 * kept in sync with the bill held by [service].
 */
@Composable
fun MotorSystem(
    service: BillService = BillService.instance,
    modifier: Modifier = Modifier,
    isSellCar: Boolean = false,
    canModifyBasicInfo: Boolean = service.canModifyBasicInfo(),
    canModifyInfo: Boolean = service.canModifyInfo(),
    overviewAuth: Boolean = service.overviewAuth(),
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
    onPermissionDenied: () -> Unit = { service.showAlertReadOnly() },
    onModified: () -> Unit = {},
    onTextInputModified: () -> Unit = onModified,
    onAutoBookApplied: () -> Unit = {},
    onCarSystemSelected: () -> Unit = {},
    onManualInputFocusChange: (Boolean) -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    // Remembered lambdas below are keyed on only a few values; these wrappers make them call the
    // newest callbacks anyway.
    val latestOnNavigate by rememberUpdatedState(onNavigate)
    val latestOnPermissionDenied by rememberUpdatedState(onPermissionDenied)
    val latestOnModified by rememberUpdatedState(onModified)
    val latestOnTextInputModified by rememberUpdatedState(onTextInputModified)
    val latestOnAutoBookApplied by rememberUpdatedState(onAutoBookApplied)
    val latestOnCarSystemSelected by rememberUpdatedState(onCarSystemSelected)
    val latestOnManualInputFocusChange by rememberUpdatedState(onManualInputFocusChange)
    val controller = remember { KeyboardCustomController() }
    val cooldownController = remember { MotorCooldownController() }
    val gearboxController = remember { SelectSingleController() }

    // Blank bill fields fall back to fixed defaults so the section always shows a type.
    var carInfoType by remember { mutableStateOf(service.bill.carInfoType.ifBlank { "精准" }) }
    var carType by remember { mutableStateOf(service.bill.carType.ifBlank { "摩托车" }) }
    var billType by remember { mutableStateOf(service.bill.billType.ifBlank { "二手车" }) }
    var carSystem by remember { mutableStateOf(service.bill.carSystem) }
    var carBrandId by remember { mutableStateOf(service.bill.carBrandId) }
    var carSeriesId by remember { mutableStateOf(service.bill.carSeriesId) }
    var carId by remember { mutableStateOf(service.bill.carId) }
    var motorPailiang by remember { mutableStateOf(service.bill.motorPailiang) }
    var motorCooldown by remember { mutableStateOf(service.bill.motorCooldown) }
    var motorCylinder by remember { mutableStateOf(service.bill.motorCylinder) }
    var carGearbox by remember { mutableStateOf(service.bill.carGearbox) }
    var oldCarSystem by remember { mutableStateOf("") }
    var motorPailiangChangedDuringSession by remember { mutableStateOf(false) }
    var refreshVersion by remember { mutableIntStateOf(0) }
    val isManualType = carInfoType.ifBlank { "精准" } == "手动"
    // Editing needs all three permissions; lacking any one disables the whole section.
    val disabled = !(canModifyBasicInfo && canModifyInfo && overviewAuth)
    // Manual mode may submit with an empty car system; otherwise a car system is required.
    val canSubmitCarSystem = if (isManualType) true else carSystem.isNotBlank()
    // Leaving the composition always reports focus as lost, so the parent is never left thinking
    // the manual field still holds focus.
    DisposableEffect(Unit) {
        onDispose {
            latestOnManualInputFocusChange(false)
        }
    }
    // Focus is also reported lost whenever the section leaves manual mode or becomes disabled,
    // because the manual input no longer accepts typing then.
    LaunchedEffect(isManualType, disabled) {
        if (!isManualType || disabled) {
            latestOnManualInputFocusChange(false)
        }
    }
    // Keyed on the bill, so replacing it re-reads every field into local state. The blank
    // fallbacks match the initial values.
    LaunchedEffect(service.bill) {
        fun syncFromBill() {
            val bill = service.bill
            carInfoType = bill.carInfoType.ifBlank { "精准" }
            carType = bill.carType.ifBlank { "摩托车" }
            billType = bill.billType.ifBlank { "二手车" }
            carSystem = bill.carSystem
            carBrandId = bill.carBrandId
            carSeriesId = bill.carSeriesId
            carId = bill.carId
            motorPailiang = bill.motorPailiang
            motorCooldown = bill.motorCooldown
            motorCylinder = bill.motorCylinder
            carGearbox = bill.carGearbox
        }

        syncFromBill()
    }
    // Reading the version makes this section recompose whenever it is bumped.
    refreshVersion
    val carSystemText = carSystem
    val motorPailiangText = motorPailiang
    val motorCooldownText = buildMotorCooldownText(motorCylinder, motorCooldown)
    val carGearboxText = carGearbox
    // Only a manual, editable section redraws and reports a change; otherwise this does nothing.
    val onBillChanged: () -> Unit = remember(isManualType, disabled, service) {
        {
            if (isManualType && !disabled) {
                refreshVersion += 1
                latestOnModified()
            }
        }
    }
    // In manual mode no page opens. Type defaults are written locally and to the store, and
    // onAutoBookApplied fires without waiting for the write.
    val openCarSystemPage: () -> Unit = remember(isManualType, service, disabled) {
        openPage@{
            if (isManualType) {
                if (!disabled) {
                    carType = "摩托车"
                    billType = "二手车"
                    refreshVersion += 1
                    latestOnModified()
                    scope.launch {
                        BillStore.updateBill(service) {
                            it.copy(
                                carType = "摩托车",
                                billType = "二手车"
                            )
                        }
                    }
                    latestOnAutoBookApplied()
                } else {
                    latestOnPermissionDenied()
                }
            } else {
                // The current car system is kept before a pending selection can overwrite it.
                oldCarSystem = carSystem
                // A pending selection is consumed, so it is applied only once. While one exists it
                // is applied here and navigation is skipped. Local state is set first so the
                // section redraws at once; the store write runs afterwards in a coroutine.
                CarSystemStore.consumePendingSelection()?.let { selection ->
                    carSystem = selection.carSystemName
                    carBrandId = selection.carBrandId
                    carSeriesId = selection.carSeriesId
                    carId = selection.carId
                    motorPailiang = selection.engineDisplacement
                    motorCooldown = selection.engineCooldownType
                    motorCylinder = selection.engineCylinderCount
                    carGearbox = selection.gearboxType
                    refreshVersion += 1
                    latestOnModified()
                    scope.launch {
                        BillStore.updateBill(service) {
                            it.copy(
                                carType = "摩托车",
                                billType = "二手车",
                                carSystem = selection.carSystemName,
                                carBrandOrigin = selection.carBrandOrigin,
                                carBrandId = selection.carBrandId,
                                carBrandSource = selection.carBrandSource,
                                carSeriesId = selection.carSeriesId,
                                carGearbox = selection.gearboxType,
                                motorCylinder = selection.engineCylinderCount,
                                motorCooldown = selection.engineCooldownType,
                                motorPailiang = selection.engineDisplacement,
                                carId = selection.carId
                            )
                        }
                    }
                    latestOnAutoBookApplied()
                    latestOnCarSystemSelected()
                    return@openPage
                }
                // With no pending selection, an editable section navigates to the picker; a
                // disabled one shows the read-only alert instead.
                if (!disabled) {
                    latestOnNavigate(
                        MOTOR_CAR_SYSTEM_ROUTE,
                        mapOf(
                            "back" to "1",
                            "source" to "book"
                        )
                    )
                } else {
                    latestOnPermissionDenied()
                }
            }
        }
    }
    // Typed text clears carId because the id no longer matches a free-typed name. Only local state
    // changes here.
    val onCarSystemInput: (String) -> Unit = remember(service, disabled) {
        { value: String ->
            if (disabled) {
                latestOnPermissionDenied()
            } else {
                carSystem = value
                carId = ""
            }
        }
    }
    val openPailiangKeyboard: () -> Unit = remember(disabled, service) {
        {
            if (!disabled) {
                // onConfirm keeps only digits and dots and collapses runs of dots. For example, "
                // 12..5cc" becomes "12.5". A value such as "1.2.3" keeps both dots.
                controller.open(
                    KeyboardCustomOptions(
                        title = "请输入：排量",
                        placeholder = "请输入排量",
                        value = motorPailiang,
                        inputType = "number",
                        maxlength = 10,
                        decimalLength = 1,
                        maxValue = 0,
                        onConfirm = { value: String, block: () -> Unit ->
                            val newValue =
                                value.trim().replace(Regex("[^0-9.]"), "").replace(Regex("\\.+"), ".")
                            val changed = newValue != motorPailiang
                            motorPailiang = newValue
                            if (changed) {
                                // A new displacement clears cylinder and cooling, which were tied
                                // to the previous value, and requires a car id again. Confirming
                                // an unchanged value leaves all of these alone.
                                motorCylinder = ""
                                motorCooldown = ""
                                motorPailiangChangedDuringSession = true
                                service.mustCarId = true
                                latestOnTextInputModified()
                            }
                            block()
                            refreshVersion += 1
                            if (changed) {
                                // The modified callback runs only after block() and the redraw
                                // bump, and only for a real change.
                                latestOnModified()
                            }
                        }
                    )
                )
            } else {
                latestOnPermissionDenied()
            }
        }
    }
    // The cylinder and cooling values come from delegated state, so the picker opens with the
    // current values even though the lambda is remembered only on disabled.
    val openCooldownPicker: () -> Unit = remember(disabled) {
        {
            if (!disabled) {
                cooldownController.open(
                    MotorCooldownOptions(
                        cylinderCount = motorCylinder,
                        cooldownType = motorCooldown
                    )
                )
            } else {
                latestOnPermissionDenied()
            }
        }
    }
    val openGearboxPicker: () -> Unit = remember(disabled) {
        {
            if (!disabled) {
                gearboxController.open(
                    SelectSingleOptions(
                        title = "请选择：变速箱类型",
                        options = listOf("电动车", "手动挡", "自动挡"),
                        current = carGearbox
                    )
                )
            } else {
                latestOnPermissionDenied()
            }
        }
    }
    MotorSystemContent(
        modifier = modifier,
        isManualType = isManualType,
        disabled = disabled,
        isSellCar = isSellCar,
        carSystemText = carSystemText,
        motorPailiangText = motorPailiangText,
        motorCooldownText = motorCooldownText,
        carGearboxText = carGearboxText,
        canSubmitCarSystem = canSubmitCarSystem,
        onBillChanged = onBillChanged,
        openCarSystemPage = openCarSystemPage,
        onCarSystemInput = onCarSystemInput,
        onManualInputFocusChange = latestOnManualInputFocusChange,
        openPailiangKeyboard = openPailiangKeyboard,
        openCooldownPicker = openCooldownPicker,
        openGearboxPicker = openGearboxPicker,
    )
    MotorCooldown(
        controller = cooldownController,
        onConfirm = remember(service) {
            { result: MotorCooldownResult ->
                service.mustCarId = true
                // Null picker results become empty strings so the text builder can skip them.
                motorCylinder = result.value ?: ""
                motorCooldown = result.typeValue ?: ""
            }
        }
    )
    SelectSingle(
        controller = gearboxController,
        onConfirm = remember(service) {
            { result: SelectSingleResult ->
                carGearbox = result.value
                // A gearbox choice updates local state and bumps the version to force a redraw.
                refreshVersion += 1
            }
        }
    )
    KeyboardCustom(controller = controller)
}

/**
 * Blank parts are dropped before joining. ("X", "Y") gives "X / Y", ("X", "") gives "X", and both
 * blank gives "".
 */
private fun buildMotorCooldownText(cylinder: String, cooldown: String): String {
    val parts = listOf(cylinder, cooldown).filter { it.isNotBlank() }
    return parts.joinToString(" / ")
}

private val motorCooldownCylinders = listOf("单缸", "双缸", "三缸", "四缸", "六缸", "八缸", "十缸", "其他")

private val motorCooldownTypes = listOf("水冷", "风冷", "油冷", "水冷+油冷")

/**
 * This is the picker page opened when no pending car system selection is waiting.
 */
private const val MOTOR_CAR_SYSTEM_ROUTE = "pages/common/carsystem/carsystem"

private const val MOTOR_SWITCH_TEMPLATE_ROUTE = "pages/book/car/default-billtype/default-billtype"
