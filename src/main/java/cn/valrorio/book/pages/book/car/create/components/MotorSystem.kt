/*
 * Renders and edits the motor section of a car bill: the car system (picked on another page or
 * typed by hand), displacement, cylinder and cooling, and gearbox. MotorSystem copies each bill
 * field into a remembered MutableState and reloads them whenever service.bill is replaced. Its
 * click handlers pass those State objects to top-level helper functions, which write both the
 * state and service.bill, then usually bump a refresh counter and fire the parent's callbacks. A
 * car system pick goes through EventUtil: a one-shot listener is registered under a timestamped
 * id, the id is sent to the opened page, and the returned payload is mapped back into states and
 * bill. Layout lives in stateless composables that receive only strings and lambdas.
 */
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
import cn.valrorio.common.components.MotorCooldownResult
import cn.valrorio.common.components.SelectSingle
import cn.valrorio.common.components.SelectSingleController
import cn.valrorio.common.components.SelectSingleResult
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import cn.valrorio.common.components.KeyboardCustomPanelType
import cn.valrorio.common.services.bookService
import kotlin.jvm.internal.Ref
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.res.colorResource
import cn.valrorio.book.R
import cn.valrorio.common.components.SelectSingleOpenParams
import cn.valrorio.common.components.SelectSingleOptionInputItem
import cn.valrorio.common.constants.BillData
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import org.json.JSONObject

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
    // This scope belongs to the composition, so the auto-book reload launched by
    // reloadAutoBookItems is cancelled if the section leaves the screen.
    val scope = rememberCoroutineScope()
    // rememberUpdatedState wrappers let long-lived lambdas, such as remembered confirm handlers
    // and the EventUtil listener, call the newest callback the parent passed rather than the one
    // captured at first composition; helpers take State<() -> Unit> and read .value only when they
    // fire.
    val latestOnNavigate = rememberUpdatedState(onNavigate)
    val latestOnPermissionDenied = rememberUpdatedState(onPermissionDenied)
    val latestOnModified = rememberUpdatedState(onModified)
    val latestOnTextInputModified = rememberUpdatedState(onTextInputModified)
    val latestOnAutoBookApplied = rememberUpdatedState(onAutoBookApplied)
    val latestOnCarSystemSelected = rememberUpdatedState(onCarSystemSelected)
    // Delegated with by, so this is a plain function value that always holds the latest callback;
    // it is called from the effects below and handed straight to the text field.
    val latestOnManualInputFocusChange by rememberUpdatedState(onManualInputFocusChange)
    // Remembered so the same controller instance survives recomposition; KeyboardCustom,
    // MotorCooldown and SelectSingle at the end of this function host whatever these controllers
    // are asked to open.
    val controller = remember { KeyboardCustomController() }
    val cooldownController = remember { MotorCooldownController() }
    val gearboxController = remember { SelectSingleController() }

    // Each bill field gets a MutableState that is seeded once from service.bill, with blank
    // carInfoType, carType and billType replaced by "精准", "摩托车" and "二手车". The helpers receive the
    // State objects themselves so they can write them.
    val carInfoTypeState = remember { mutableStateOf(service.bill.carInfoType.ifBlank { "精准" }) }
    var carInfoType by carInfoTypeState
    val carTypeState = remember { mutableStateOf(service.bill.carType.ifBlank { "摩托车" }) }
    var carType by carTypeState
    val billTypeState = remember { mutableStateOf(service.bill.billType.ifBlank { "二手车" }) }
    var billType by billTypeState
    val carSystemState = remember { mutableStateOf(service.bill.carSystem) }
    var carSystem by carSystemState
    val carBrandIdState = remember { mutableStateOf(service.bill.carBrandId) }
    var carBrandId by carBrandIdState
    val carSeriesIdState = remember { mutableStateOf(service.bill.carSeriesId) }
    var carSeriesId by carSeriesIdState
    val carIdState = remember { mutableStateOf(service.bill.carId) }
    var carId by carIdState
    val motorPailiangState = remember { mutableStateOf(service.bill.motorPailiang) }
    var motorPailiang by motorPailiangState
    val motorCooldownState = remember { mutableStateOf(service.bill.motorCooldown) }
    var motorCooldown by motorCooldownState
    val motorCylinderState = remember { mutableStateOf(service.bill.motorCylinder) }
    var motorCylinder by motorCylinderState
    val carGearboxState = remember { mutableStateOf(service.bill.carGearbox) }
    var carGearbox by carGearboxState
    // Holds a car system set aside on leaving manual mode or set by manual typing, so
    // updateCarInfoType can restore it on switching back to "手动"; it starts empty and is never
    // loaded from the bill.
    val oldCarSystemState = remember { mutableStateOf("") }
    // Set by applyMotorPailiang while the displacement keyboard is open and checked when it
    // closes, so the refresh callback runs once per keyboard session instead of on every
    // keystroke.
    val motorPailiangChangedDuringSessionState = remember { mutableStateOf(false) }
    // Incremented through markRefresh and by some handlers; it is read further down so that each
    // bump recomposes this section.
    val refreshVersionState = remember { mutableIntStateOf(0) }
    var refreshVersion by refreshVersionState
    // Manual mode only when the stored type is exactly "手动"; a blank type counts as "精准".
    val isManualType = carInfoType.ifBlank { "精准" } == "手动"
    // Editing is disabled unless all three permission flags are true; every handler checks this
    // and calls onPermissionDenied instead of changing anything.
    val disabled = !(canModifyBasicInfo && canModifyInfo && overviewAuth)
    // In manual mode the engine and gearbox rows always show; in picker mode they show only once a
    // car system is set.
    val canSubmitCarSystem = if (isManualType) true else carSystem.isNotBlank()
    // When the section leaves composition, reports focus lost so the parent is not left believing
    // the manual input still has focus.
    DisposableEffect(Unit) {
        onDispose {
            latestOnManualInputFocusChange(false)
        }
    }
    // Leaving manual mode or becoming disabled swaps the text field for a plain Text, which never
    // reports focus loss itself, so false is reported here.
    LaunchedEffect(isManualType, disabled) {
        if (!isManualType || disabled) {
            latestOnManualInputFocusChange(false)
        }
    }
    // Keyed on the bill object, so every state is reloaded when service.bill is replaced by
    // another instance; changes made to fields of the same instance do not restart it. It also
    // runs on first composition and writes the same seeded values again.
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
    // Plain snapshots for the layout; for example cylinder "双缸" and cooling "水冷" give the engine
    // label "双缸 / 水冷".
    val carSystemText = carSystem
    val motorPailiangText = motorPailiang
    val motorCooldownText = buildMotorCooldownText(motorCylinder, motorCooldown)
    val carGearboxText = carGearbox
    // Remembered per disabled value; carGearbox is read through its delegate when the lambda runs,
    // so the picker opens with the current gearbox preselected among its three options.
    val openGearboxPicker: () -> Unit = remember(disabled) {
        {
            if (!disabled) {
                gearboxController.open(
                    SelectSingleOpenParams(
                        tip = "请选择：变速箱类型",
                        options = listOf("电动车", "手动挡", "自动挡"),
                        value = carGearbox
                    )
                )
            } else {
                latestOnPermissionDenied.value()
            }
        }
    }
    // onToggleManual flips to "精准" when in manual mode and to "手动" otherwise; the other handlers
    // forward to the helper functions with the shared states.
    MotorSystemContent(
        modifier = modifier,
        isManualType = isManualType,
        disabled = disabled,
        isSellCar = isSellCar,
        carSystem = carSystemText,
        motorPailiang = motorPailiangText,
        motorValue = motorCooldownText,
        carGearbox = carGearboxText,
        showEngineRows = canSubmitCarSystem,
        onToggleManual = {
            updateCarInfoType(
                service, disabled, latestOnPermissionDenied, carInfoTypeState, carBrandIdState, carSystemState,
                oldCarSystemState, refreshVersionState, latestOnModified, if (isManualType) "精准" else "手动"
            )
        },
        onCarSystemClick = {
            openCarSystemPage(
                isManualType, service, disabled, latestOnPermissionDenied, carTypeState, billTypeState,
                refreshVersionState, latestOnModified, scope, latestOnAutoBookApplied, oldCarSystemState,
                carSystemState, carBrandIdState, carSeriesIdState, carIdState, motorPailiangState,
                motorCooldownState, motorCylinderState, carGearboxState, latestOnCarSystemSelected, latestOnNavigate
            )
        },
        onCarSystemInput = { value ->
            handleCarSystemInput(
                service, disabled, latestOnPermissionDenied, carSystemState, carBrandIdState, carSeriesIdState,
                carIdState, oldCarSystemState, value
            )
        },
        onManualInputFocusChange = latestOnManualInputFocusChange,
        onMotorPailiangClick = {
            openMotorPailiangKeyboard(
                controller, disabled, latestOnPermissionDenied, motorPailiangState, service, motorCylinderState,
                motorCooldownState, latestOnTextInputModified, motorPailiangChangedDuringSessionState,
                refreshVersionState, latestOnModified
            )
        },
        onMotorCooldownClick = {
            openMotorCooldownPicker(cooldownController, disabled, latestOnPermissionDenied, motorCylinderState, motorCooldownState)
        },
        onMotorGearboxClick = openGearboxPicker,
    )
    // Confirming a cylinder and cooling choice first sets service.mustCarId, then stores the
    // chosen names and rebuilds carMotor through applyMotorCooldown.
    MotorCooldown(
        controller = cooldownController,
        onConfirm = remember(service) {
            { result: MotorCooldownResult ->
                service.mustCarId = true
                applyMotorCooldown(
                    service, motorCylinderState, motorCooldownState, motorPailiangState, refreshVersionState,
                    latestOnModified, result
                )
            }
        }
    )
    // A gearbox confirm writes the state and the bill, bumps the refresh counter, marks the bill
    // modified and then calls onModified, in that order.
    SelectSingle(
        controller = gearboxController,
        onConfirm = remember(service) {
            { result: SelectSingleResult ->
                carGearbox = result.value
                service.bill.carGearbox = result.value
                refreshVersion += 1
                service.markModified()
                latestOnModified.value()
            }
        }
    )
    // Host for the displacement keyboard opened by openMotorPailiangKeyboard.
    KeyboardCustom(controller = controller)
}

/**
 * Drops blank parts before joining, so "" with "风冷" gives "风冷", and two blanks give an empty
 * string that the slot shows as its placeholder.
 */
private fun buildMotorCooldownText(cylinder: String, cooldown: String): String {
    val parts = listOf(cylinder, cooldown).filter { it.isNotBlank() }
    return parts.joinToString(" / ")
}

/**
 * Picker positions map to these lists by index: openMotorCooldownPicker turns the stored names
 * into indices and applyMotorCooldown turns returned indices back into names, so reordering either
 * list changes what stored values mean to the picker.
 */
private val motorCooldownCylinders = listOf("单缸", "双缸", "三缸", "四缸", "六缸", "八缸", "十缸", "其他")

private val motorCooldownTypes = listOf("水冷", "风冷", "油冷", "水冷+油冷")

private const val MOTOR_CAR_SYSTEM_ROUTE = "pages/common/carsystem/carsystem"

private const val MOTOR_SWITCH_TEMPLATE_ROUTE = "pages/book/car/default-billtype/default-billtype"

/**
 * Thin accessors; the helpers read states through them at call time, so each read sees the value
 * written by any earlier step in the same handler.
 */
private fun readCarInfoType(carInfoTypeState: MutableState<String>): String = carInfoTypeState.value

private fun readCarType(carTypeState: MutableState<String>): String = carTypeState.value

private fun readBillType(billTypeState: MutableState<String>): String = billTypeState.value

private fun readCarSystem(carSystemState: MutableState<String>): String = carSystemState.value

private fun readCarBrandId(carBrandIdState: MutableState<String>): String = carBrandIdState.value

private fun readCarSeriesId(carSeriesIdState: MutableState<String>): String = carSeriesIdState.value

private fun readCarId(carIdState: MutableState<String>): String = carIdState.value

private fun readMotorPailiang(motorPailiangState: MutableState<String>): String = motorPailiangState.value

private fun readMotorCooldown(motorCooldownState: MutableState<String>): String = motorCooldownState.value

private fun readMotorCylinder(motorCylinderState: MutableState<String>): String = motorCylinderState.value

private fun readCarGearbox(carGearboxState: MutableState<String>): String = carGearboxState.value

private fun readManualCarSystem(manualCarSystemState: MutableState<String>): String = manualCarSystemState.value

private fun readFlag(flagState: MutableState<Boolean>): Boolean = flagState.value

private fun writeFlag(
    stateValue: MutableState<Boolean>,
    value: Boolean,
) {
    stateValue.value = value
}

private fun readCounter(counterState: MutableIntState): Int = counterState.intValue

/**
 * Increments the counter, which MotorSystem reads and so recomposes on, then runs the callback;
 * for example a counter of 3 becomes 4 before onRefresh fires.
 */
private fun markRefresh(
    refreshCounter: MutableIntState,
    onRefresh: State<() -> Unit>,
) {
    refreshCounter.intValue = readCounter(refreshCounter) + 1
    onRefresh.value()
}

// Returns true (and notifies) when the editor is disabled.
private fun denyIfDisabled(
    disabled: Boolean,
    onDisabled: State<() -> Unit>,
): Boolean {
    // Callers return early on true, so a disabled editor only shows the permission notice and
    // changes no state.
    if (!disabled) return false
    onDisabled.value()
    return true
}

/**
 * Rebuilds bill.carMotor from displacement with a "cc" suffix, cylinder and cooling, joined by
 * single spaces and skipping blanks: "150", "单缸", "水冷" gives "150cc 单缸 水冷", and a blank
 * displacement gives "单缸 水冷". Only the bill is written here; no state holds carMotor.
 */
private fun rebuildMotorBikeMotor(
    bill: BillService,
    motorPailiang: MutableState<String>,
    cylinder: MutableState<String>,
    cooldown: MutableState<String>,
) {
    val parts = mutableListOf<String>()
    if (readMotorPailiang(motorPailiang).isNotBlank()) parts.add("${readMotorPailiang(motorPailiang)}cc")
    if (readMotorCylinder(cylinder).isNotBlank()) parts.add(readMotorCylinder(cylinder))
    if (readMotorCooldown(cooldown).isNotBlank()) parts.add(readMotorCooldown(cooldown))
    bill.bill.carMotor = parts.joinToString(" ")
}

private fun updateCarInfoType(
    bill: BillService,
    disabled: Boolean,
    onDisabled: State<() -> Unit>,
    carInfoType: MutableState<String>,
    carBrandId: MutableState<String>,
    carSystem: MutableState<String>,
    manualCarSystem: MutableState<String>,
    refreshCounter: MutableIntState,
    onRefresh: State<() -> Unit>,
    value: String,
) {
    // Sets the new type in state and bill, then handles the car system text so that switching
    // modes neither keeps an unverified typed name in precise mode nor loses it.
    if (denyIfDisabled(disabled, onDisabled)) return
    Uni.hideKeyboard()
    // A blank requested type is stored as "精准", matching the default used when the bill is loaded.
    val normalized = value.ifBlank { "精准" }
    carInfoType.value = normalized
    bill.bill.carInfoType = normalized
    // Leaving manual mode without a chosen brand: park the typed car system and ask for a precise pick.
    if (readCarBrandId(carBrandId).trim().length <= 0 && normalized != "手动" && readCarSystem(carSystem).isNotBlank()) {
        manualCarSystem.value = readCarSystem(carSystem)
        carSystem.value = ""
        bill.bill.carSystem = ""
        Uni.showToast("请选择精准车型")
    }
    // Returning to manual mode brings the set-aside text back only when no car system is currently
    // set, so a name picked in the meantime is not overwritten.
    if (normalized == "手动" && readManualCarSystem(manualCarSystem).isNotBlank() && readCarSystem(carSystem).isBlank()) {
        carSystem.value = readManualCarSystem(manualCarSystem)
        bill.bill.carSystem = readManualCarSystem(manualCarSystem)
    }
    // Manual mode with a car system marks the bill modified and bumps the counter but skips
    // onRefresh; every other path ends in markRefresh, which bumps the counter and calls onRefresh
    // without calling markModified.
    if (normalized == "手动" && readCarSystem(carSystem).isNotBlank()) {
        bill.markModified()
        refreshCounter.intValue = readCounter(refreshCounter) + 1
        return
    }
    markRefresh(refreshCounter, onRefresh)
}

private fun handleCarSystemInput(
    bill: BillService,
    disabled: Boolean,
    onDisabled: State<() -> Unit>,
    carSystem: MutableState<String>,
    carBrandId: MutableState<String>,
    carSeriesId: MutableState<String>,
    carId: MutableState<String>,
    manualCarSystem: MutableState<String>,
    nextValue: String,
) {
    // The change is dropped when canApplyManualCarSystemChange rejects it or the text is
    // unchanged; otherwise the typed text replaces the car system in state, bill and the set-aside
    // slot.
    if (denyIfDisabled(disabled, onDisabled)) return
    if (!canApplyManualCarSystemChange(nextValue, readCarSystem(carSystem)) || nextValue == readCarSystem(carSystem)) {
        return
    }
    carSystem.value = nextValue
    // Brand, series and car ids are cleared in both state and bill, so ids from an earlier pick do
    // not stay attached to a typed name; only markModified runs afterwards, with no refresh bump
    // or onModified.
    carBrandId.value = ""
    carSeriesId.value = ""
    carId.value = ""
    manualCarSystem.value = nextValue
    bill.bill.carSystem = nextValue
    bill.bill.carBrandId = ""
    bill.bill.carSeriesId = ""
    bill.bill.carId = ""
    bill.markModified()
}

private fun applyTemplateSelection(
    bill: BillService,
    carType: MutableState<String>,
    billType: MutableState<String>,
    refreshCounter: MutableIntState,
    onRefresh: State<() -> Unit>,
    payload: Map<String, Any?>,
) {
    // Only non-blank values overwrite carType and billType; a missing, null or empty entry keeps
    // the current value. markRefresh runs in every case.
    val nextCarType = payload["carType"].asMotorSystemString()
    val nextBillType = payload["billType"].asMotorSystemString()
    if (nextCarType.isNotBlank()) {
        carType.value = nextCarType
        bill.bill.carType = nextCarType
    }
    if (nextBillType.isNotBlank()) {
        billType.value = nextBillType
        bill.bill.billType = nextBillType
    }
    markRefresh(refreshCounter, onRefresh)
}

private fun applyCarSystemSelection(
    bill: BillService,
    carType: MutableState<String>,
    billType: MutableState<String>,
    refreshCounter: MutableIntState,
    onRefresh: State<() -> Unit>,
    manualCarSystem: MutableState<String>,
    carSystem: MutableState<String>,
    carBrandId: MutableState<String>,
    carSeriesId: MutableState<String>,
    carId: MutableState<String>,
    motorPailiang: MutableState<String>,
    cooldown: MutableState<String>,
    cylinder: MutableState<String>,
    carGearbox: MutableState<String>,
    onCarSystemSelected: State<() -> Unit>,
    payload: Map<String, Any?>,
) {
    // The template part runs markRefresh, and this function runs it again at the end, so one
    // selection bumps the counter twice and calls onRefresh twice.
    applyTemplateSelection(bill, carType, billType, refreshCounter, onRefresh, payload)
    // Cleared so text set aside from earlier manual entry is not brought back by a later switch to
    // manual mode.
    manualCarSystem.value = ""
    // Each field is overwritten whether or not its key is present, so a payload without "pailiang"
    // clears the displacement to "".
    carSystem.value = payload["carSystem"].asMotorSystemString()
    // Ids fall back to alternate keys only when the main key is missing or null: {"pinpaiId": 12}
    // gives "12", while {"carBrandId": "", "pinpaiId": 12} gives "".
    carBrandId.value = payload["carBrandId"].asMotorSystemString(payload["pinpaiId"].asMotorSystemString())
    carSeriesId.value = payload["carSeriesId"].asMotorSystemString(payload["chexiId"].asMotorSystemString())
    carId.value = payload["carId"].asMotorSystemString(payload["chexingId"].asMotorSystemString())
    motorPailiang.value = payload["pailiang"].asMotorSystemString()
    cooldown.value = payload["cooldown"].asMotorSystemString()
    cylinder.value = payload["cylinder"].asMotorSystemString()
    carGearbox.value = payload["carGearbox"].asMotorSystemString()
    bill.bill.carSystem = readCarSystem(carSystem)
    bill.bill.carBrandId = readCarBrandId(carBrandId)
    bill.bill.carSeriesId = readCarSeriesId(carSeriesId)
    bill.bill.carId = readCarId(carId)
    // ctype and carMotor go to the bill only; no local state mirrors them, and carMotor is taken
    // from the payload rather than rebuilt from the parts.
    bill.bill.ctype = payload["cartype"].asMotorSystemString()
    bill.bill.motorPailiang = readMotorPailiang(motorPailiang)
    bill.bill.motorCooldown = readMotorCooldown(cooldown)
    bill.bill.motorCylinder = readMotorCylinder(cylinder)
    bill.bill.carGearbox = readCarGearbox(carGearbox)
    bill.bill.carMotor = payload["carMotor"].asMotorSystemString()
    markRefresh(refreshCounter, onRefresh)
    // The selection callback fires only when the payload produced a non-blank car system.
    if (readCarSystem(carSystem).isNotBlank()) {
        onCarSystemSelected.value()
    }
}

private fun openCarSystemPage(
    sheetMode: Boolean,
    bill: BillService,
    disabled: Boolean,
    onDisabled: State<() -> Unit>,
    carType: MutableState<String>,
    billType: MutableState<String>,
    refreshCounter: MutableIntState,
    onRefresh: State<() -> Unit>,
    scope: CoroutineScope,
    onAutoBookApplied: State<() -> Unit>,
    manualCarSystem: MutableState<String>,
    carSystem: MutableState<String>,
    carBrandId: MutableState<String>,
    carSeriesId: MutableState<String>,
    carId: MutableState<String>,
    motorPailiang: MutableState<String>,
    cooldown: MutableState<String>,
    cylinder: MutableState<String>,
    carGearbox: MutableState<String>,
    onCarSystemSelected: State<() -> Unit>,
    openPage: State<(String, Map<String, Any?>) -> Unit>,
) {
    // sheetMode carries isManualType, so in manual mode a row click only hides the keyboard and no
    // page opens.
    if (denyIfDisabled(disabled, onDisabled)) return
    Uni.hideKeyboard()
    if (sheetMode) {
        return
    }
    // The id is made unique with the current time so a new listener does not receive events meant
    // for an earlier one.
    val callbackId = "car_create_updateCarSystem_cb_" + System.currentTimeMillis()
    // Declared before assignment so the listener can refer to its own handle and unregister
    // itself.
    var callbackHandle = ""
    // One-shot listener: it removes itself on the first payload and then applies it; a payload
    // that is not a map, JSONObject or parseable JSON string becomes an empty map, which clears
    // every car system field.
    callbackHandle = EventUtil.on(callbackId) { payload ->
        EventUtil.off(callbackId, callbackHandle)
        applyCarSystemSelection(
            bill,
            carType,
            billType,
            refreshCounter,
            onRefresh,
            manualCarSystem,
            carSystem,
            carBrandId,
            carSeriesId,
            carId,
            motorPailiang,
            cooldown,
            cylinder,
            carGearbox,
            onCarSystemSelected,
            payload.asMotorSystemMap() ?: emptyMap(),
        )
        // Auto-book items are reloaded after the selection has been written into the bill.
        reloadAutoBookItems(bill, scope, onAutoBookApplied)
    }
    // The page receives the current selection both as top-level keys and nested under "car", with
    // blank carType and billType defaulted as on load. selectCartype is true only for an unsaved
    // bill (billId <= 0), and the callback id is sent as both "event" and "callbackId".
    openPage.value(
        "pages/common/carsystem/carsystem",
        mapOf(
            "carSystem" to readCarSystem(carSystem),
            "carBrandId" to readCarBrandId(carBrandId),
            "carSeriesId" to readCarSeriesId(carSeriesId),
            "carId" to readCarId(carId),
            "carType" to readCarType(carType).ifBlank { "摩托车" },
            "billType" to readBillType(billType).ifBlank { "二手车" },
            "selectCartype" to (bill.bill.billId <= 0),
            "event" to callbackId,
            "callbackId" to callbackId,
            "car" to
                mapOf(
                    "carSystem" to readCarSystem(carSystem),
                    "carBrandId" to readCarBrandId(carBrandId),
                    "carSeriesId" to readCarSeriesId(carSeriesId),
                    "carId" to readCarId(carId),
                ),
        ),
    )
}

// Auto-book items are only reloaded for bills that have not been saved yet.
private fun reloadAutoBookItems(
    bill: BillService,
    scope: CoroutineScope,
    onAutoBookApplied: State<() -> Unit>,
) {
    if (bill.bill.billId > 0) return
    // applyAutoBookItems runs on the IO dispatcher; onAutoBookApplied is called back on the
    // scope's own context and only when it returns true.
    scope.launch {
        val applied =
            withContext(Dispatchers.IO) {
                applyAutoBookItems(bill)
            }
        if (applied) {
            onAutoBookApplied.value()
        }
    }
}


private fun applyMotorPailiang(
  service: BillService,
  pailiangState: MutableState<String>,
  cylinderState: MutableState<String>,
  cooldownState: MutableState<String>,
  onChange: State<() -> Unit>,
  pailiangChangedDuringSessionState: MutableState<Boolean>,
  value: String,
  ): String {
  // The input is trimmed before comparison, so " 150 " against a stored "150" is a no-op that
  // returns "150" without touching state, bill or callbacks.
  val next = value.trim()
  return if (next == readMotorPailiang(pailiangState)) {
    next
  } else {
    // A real change updates state and bill, rebuilds carMotor, fires onChange, which is
    // onTextInputModified, and flags the keyboard session as changed.
    pailiangState.value = next
    service.bill.motorPailiang = next
    rebuildMotorBikeMotor(service, pailiangState, cylinderState, cooldownState)
    onChange.value()
    pailiangChangedDuringSessionState.value = true
    next
  }
}

private fun openMotorPailiangKeyboard(
  controller: KeyboardCustomController,
  disabled: Boolean,
  onDenied: State<() -> Unit>,
  pailiangState: MutableState<String>,
  service: BillService,
  cylinderState: MutableState<String>,
  cooldownState: MutableState<String>,
  onChange: State<() -> Unit>,
  pailiangChangedDuringSessionState: MutableState<Boolean>,
  refreshCounter: MutableIntState,
  onReload: State<() -> Unit>,
) {
  // Opens a numeric panel with a "cc" unit, at most 6 characters, no decimal point, prefilled with
  // the stored value.
  if (denyIfDisabled(disabled, onDenied)) return
  controller.open(
    KeyboardCustomOptions(
      type = KeyboardCustomPanelType.NUMX,
      title = "排量",
      unit = "cc",
      defaultValue = readMotorPailiang(pailiangState),
      maxlength = 6,
      showPoint = false,
      onInput = { input ->
        applyMotorPailiang(service, pailiangState, cylinderState, cooldownState, onChange, pailiangChangedDuringSessionState, input)
      },
      onChange = { value ->
        applyMotorPailiang(service, pailiangState, cylinderState, cooldownState, onChange, pailiangChangedDuringSessionState, value)
      },
      onShowOrHide = { opened ->
        if (opened) {
          // Opening starts a fresh session; closing after any change resets the flag and calls
          // markRefresh once, so onModified fires once per session while onTextInputModified fires
          // on each change.
          pailiangChangedDuringSessionState.value = false
        } else if (pailiangChangedDuringSessionState.value) {
          pailiangChangedDuringSessionState.value = false
          markRefresh(refreshCounter, onReload)
        }
      },
      onConfirm = { value ->
        applyMotorPailiang(service, pailiangState, cylinderState, cooldownState, onChange, pailiangChangedDuringSessionState, value)
      }
    )
  )
}

private fun openMotorCooldownPicker(
  controller: MotorCooldownController,
  disabled: Boolean,
  onDenied: State<() -> Unit>,
  cylinderState: MutableState<String>,
  cooldownState: MutableState<String>
) {
  if (denyIfDisabled(disabled, onDenied)) return
  // Stored names are turned into picker indices, with unknown or blank values falling back to 0;
  // for example "三缸" and "" open at [2, 0].
  val firstIndex = motorCooldownCylinders.indexOf(readMotorCylinder(cylinderState)).takeIf { it >= 0 } ?: 0
  val secondIndex = motorCooldownTypes.indexOf(readMotorCooldown(cooldownState)).takeIf { it >= 0 } ?: 0
  controller.open(listOf(firstIndex, secondIndex))
}

private fun applyMotorCooldown(
  service: BillService,
  cylinderState: MutableState<String>,
  cooldownState: MutableState<String>,
  pailiangState: MutableState<String>,
  refreshCounter: MutableIntState,
  onChange: State<() -> Unit>,
  result: MotorCooldownResult
) {
  // Returned indices are clamped and missing ones default to 0; for example [9, -1] becomes [7,
  // 0], which is "其他" and "水冷".
  val firstIndex = result.value.getOrNull(0)?.coerceIn(0, motorCooldownCylinders.lastIndex) ?: 0
  val secondIndex = result.value.getOrNull(1)?.coerceIn(0, motorCooldownTypes.lastIndex) ?: 0
  cylinderState.value = motorCooldownCylinders.getOrElse(firstIndex) { "" }
  cooldownState.value = motorCooldownTypes.getOrElse(secondIndex) { "" }
  // The names are copied into the bill and carMotor is rebuilt with the current displacement
  // before markRefresh bumps the counter and calls onModified.
  service.bill.motorCylinder = readMotorCylinder(cylinderState)
  service.bill.motorCooldown = readMotorCooldown(cooldownState)
  rebuildMotorBikeMotor(service, pailiangState, cylinderState, cooldownState)
  markRefresh(refreshCounter, onChange)
}

@Composable
private fun MotorSystemContent(
    modifier: Modifier,
    isManualType: Boolean,
    disabled: Boolean,
    isSellCar: Boolean,
    carSystem: String,
    motorPailiang: String,
    motorValue: String,
    carGearbox: String,
    showEngineRows: Boolean,
    onToggleManual: () -> Unit,
    onCarSystemClick: () -> Unit,
    onCarSystemInput: (String) -> Unit,
    onManualInputFocusChange: (Boolean) -> Unit,
    onMotorPailiangClick: () -> Unit,
    onMotorCooldownClick: () -> Unit,
    onMotorGearboxClick: () -> Unit
) {
    // The brand row and divider always show; the engine and gearbox rows show only when
    // showEngineRows is true.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        Column(
            modifier = Modifier.background(colorResource(R.color.color_FFFFFF))
        ) {
            MotorSystemBrandRow(
                isManualType = isManualType,
                disabled = disabled,
                isSellCar = isSellCar,
                carSystem = carSystem,
                onToggleManual = onToggleManual,
                onClick = onCarSystemClick,
                onInput = onCarSystemInput,
                onManualInputFocusChange = onManualInputFocusChange
            )
            MotorSystemDivider(
                left = 15,
                right = 15,
                colorRes = R.color.color_F0F0F0
            )
        }
        if (showEngineRows) {
            MotorSystemSubRow(
                title = "发动机",
                content = {
                    MotorEngineSlot(
                    motorPailiang = motorPailiang,
                    motorValue = motorValue,
                    onMotorPailiangClick = onMotorPailiangClick,
                    onMotorCooldownClick = onMotorCooldownClick
                )
                }
            )
            MotorSystemSubRow(
                title = "变速箱",
                topBorder = true,
                rightPadding = 13,
                onClick = onMotorGearboxClick,
                content = {
                    MotorGearboxSlot(
                    carGearbox = carGearbox,
                    onClick = onMotorGearboxClick
                )
                }
            )
        }
    }
}

@Composable
private fun MotorSystemBrandRow(
    isManualType: Boolean,
    disabled: Boolean,
    isSellCar: Boolean,
    carSystem: String,
    onToggleManual: () -> Unit,
    onClick: () -> Unit,
    onInput: (String) -> Unit,
    onManualInputFocusChange: (Boolean) -> Unit,
) {
    // The row has no ripple (indication is null); instead its background switches to the pressed
    // colour while the shared interaction source reports a press.
    val interactionSource = remember { MutableInteractionSource() }
    val modifier = getDisplayService().run {
        Modifier
            .fillMaxWidth()
            .heightIn(min = getFontSize(56f).dp)
            .background(
                colorResource(
                    if (interactionSource.collectIsPressedWithQuickTapAsState().value)
                        R.color.color_pressed
                    else
                        R.color.color_FFFFFF
                )
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .padding(end = 15.dp)
    }
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The required marker beside the title shows only when no car system is set and the
        // section is not in sell-car mode.
        val isHistory = carSystem.isBlank() && !isSellCar
        CarSystemManualTitle(
            isManualType = isManualType,
            showRequired = isHistory,
            onToggleManual = onToggleManual
        )
        // Weight 1 gives the slot all the row width left after the title.
        MotorBrandCarSystemSlot(
            isManualType = isManualType,
            disabled = disabled,
            carSystem = carSystem,
            onInput = onInput,
            onFocusChange = onManualInputFocusChange,
            modifier = Modifier
                .weight(1f)
                .padding(start = 5.dp)
        )
    }
}

// The motor-system slot of the car create form, which shows either an editable input
// or a read-only label.
@Composable
private fun MotorBrandCarSystemSlot(
    isManualType: Boolean,
    disabled: Boolean,
    carSystem: String,
    onInput: (String) -> Unit,
    onFocusChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Local TextFieldValue keeps the cursor and selection across keystrokes; the carSystem
    // parameter remains the value the parent owns.
    var textFieldValue by remember {
        mutableStateOf(TextFieldValue(carSystem, TextRange.Zero))
    }

    // Resets the field only when the parent's value differs from the field text, as after a pick
    // or a mode switch, placing the cursor at 0. Text that came from typing already matches, so
    // the cursor stays where it is.
    LaunchedEffect(carSystem) {
        if (textFieldValue.text != carSystem) {
            textFieldValue = TextFieldValue(carSystem, TextRange.Zero)
        }
    }

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Editable only in manual mode with editing enabled; otherwise a read-only Text shows the
        // value or the "请选择" placeholder.
        if (isManualType && !disabled) {
            BasicTextField(
                value = textFieldValue,
                onValueChange = { value ->
                    if (canApplyManualCarSystemChange(value.text, textFieldValue.text)) {
                        textFieldValue = value
                        onInput(value.text)
                    }
                },
                textStyle = TextStyle(
                    color = motorSystemCarInputColor(carSystem),
                    fontSize = displayService.getFontSize(16f).sp,
                    textAlign = TextAlign.End,
                    fontWeight = if (carSystem.isBlank()) FontWeight.Normal else FontWeight.Bold,
                    lineHeight = (displayService.getFontSize(16f) + 3f).sp,
                ),
                keyboardOptions = KeyboardOptions(
                    imeAction = ImeAction.Done,
                ),
                modifier = Modifier
                    .weight(1f)
                    .onFocusChanged { focusState ->
                        onFocusChange(focusState.isFocused)
                    }
                    .heightIn(min = 40.dp),
                decorationBox = { innerField ->
                    motorBrandCarSystemSlotInnerField(carSystem, innerField)
                },
            )
        } else {
            Text(
                carSystem.ifBlank { "请选择" },
                Modifier.weight(1f),
                color = motorSystemCarInputColor(carSystem),
                fontSize = displayService.getFontSize(16f).sp,
                fontWeight = if (carSystem.isBlank()) FontWeight.Normal else FontWeight.Bold,
                textAlign = TextAlign.End,
                lineHeight = (displayService.getFontSize(16f) + 2f).sp,
            )
        }

        // The trailing icon shows only outside manual mode, where a click on the row opens the car
        // system page.
        if (!isManualType) {
            Icon(
                "\ueac3", 14f,
                colorResource(id = R.color.color_8B8B8B),
                modifier = Modifier.padding(start = 5.dp)
            )
        }
    }
}

// Engine slot: displacement input box followed by the cooldown picker button.
@Composable
private fun RowScope.MotorEngineSlot(
    motorPailiang: String,
    motorValue: String,
    onMotorPailiangClick: () -> Unit,
    onMotorCooldownClick: () -> Unit,
) {
    Row(
        modifier = Modifier.weight(1f).height(32.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Fixed 100dp box for the displacement; tapping it opens the keyboard, and the "cc" unit
        // shows even when the value is the placeholder.
        Row(
            modifier = Modifier.width(100.dp).height(26.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(colorResource(R.color.color_FFFFFF))
                .padding(start = 10.dp, top = 5.dp, end = 10.dp, bottom = 5.dp)
                .clickable { onMotorPailiangClick() },
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = motorPailiang.ifBlank { "请输入" },
                color = colorResource(if (motorPailiang.isBlank()) R.color.color_A9A9A9 else R.color.color_000000),
                fontSize = getDisplayService().getFontSize(14f).sp,
                fontWeight = FontWeight.Bold,
                lineHeight = getDisplayService().getFontSize(16f).sp,
            )
            Text(
                text = "cc",
                modifier = Modifier.padding(start = 4.dp),
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(14f).sp,
                fontWeight = FontWeight.Bold,
                lineHeight = getDisplayService().getFontSize(16f).sp,
            )
        }
        // The cooling button shows the combined "cylinder / cooling" text, or "请选择" when both are
        // blank.
        PickerTextButton(
            text = motorValue.ifBlank { "请选择" },
            placeholder = motorValue.isBlank(),
            onClick = onMotorCooldownClick,
            modifier = Modifier.heightIn(min = getDisplayService().getFontSize(40f).dp)
                .padding(start = 10.dp, top = 0.dp, end = 13.dp, bottom = 0.dp),
        )
    }
}

// Gearbox slot: a single picker button aligned to the end of the row.
@Composable
private fun RowScope.MotorGearboxSlot(
    carGearbox: String,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier.weight(1f),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PickerTextButton(
            text = carGearbox.ifBlank { "请选择" },
            placeholder = carGearbox.isBlank(),
            onClick = onClick,
            modifier = Modifier.height(32.dp),
        )
    }
}

@Composable
private fun PickerTextButton(
    text: String,
    placeholder: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The label is kept to one line and cut with an ellipsis, so long values cannot push the
    // trailing icon out of the row.
    Row(
        modifier = modifier.clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            color = colorResource(
                if (placeholder) R.color.color_A9A9A9 else R.color.color_000000,
            ),
            fontSize = getDisplayService().getFontSize(14f).sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
        )
        Icon(
            symbol = "\uEAB5",
            iconSize = 14f,
            iconColor = colorResource(R.color.color_8B8B8B),
            modifier = Modifier.padding(start = 6.dp),
        )
    }
}

@Composable
private fun MotorSystemDivider(left: Int, right: Int, colorRes: Int) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = left.dp, end = right.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // A 0.5dp line that fills the width left between the start and end insets.
        Box(
            modifier = Modifier
                .weight(1f)
                .height(0.5.dp)
                .background(colorResource(colorRes)),
        )
    }
}

@Composable
private fun motorSystemCarInputColor(carSystem: String): Color =
    colorResource(if (carSystem.isBlank()) R.color.color_A9A9A9 else R.color.color_A90000)

private fun Any?.asMotorSystemMap(): Map<String, Any?>? {
    // Keys become strings via toString, so a null key becomes "null"; JSONObject values are copied
    // with opt, which can yield JSONObject.NULL, and asMotorSystemString treats that as missing.
    return when (this) {
        is Map<*, *> -> LinkedHashMap<String, Any?>().apply {
            for ((key, value) in this@asMotorSystemMap) {
                put(key.toString(), value)
            }
        }
        is JSONObject -> LinkedHashMap<String, Any?>().apply {
            val iterator = keys()
            while (iterator.hasNext()) {
                val key = iterator.next()
                put(key, opt(key))
            }
        }
        // Strings are parsed as JSON; unparseable input yields null
        is String -> runCatching { JSONObject(this).asMotorSystemMap() }.getOrNull()
        else -> null
    }
}

private fun Any?.asMotorSystemString(defaultValue: String = ""): String {
    // Strings are returned as they are, including "", so an empty value does not fall back to
    // defaultValue; numbers and booleans are converted with toString, so 5 gives "5" and true
    // gives "true", while maps, lists and other types give defaultValue.
    return when {
        this == null || this == JSONObject.NULL -> defaultValue
        this is String -> this
        this is Number || this is Boolean -> toString()
        else -> defaultValue
    }
}

private fun Any?.asMotorSystemBoolean(defaultValue: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> this == "true" || this == "1"
        else -> defaultValue
    }
}
