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
import androidx.compose.ui.platform.LocalFocusManager
import cn.valrorio.book.services.BillService
import cn.valrorio.common.components.CustomKeyboardPanSuppressionEffect
import cn.valrorio.common.components.SelectSingle
import cn.valrorio.common.components.SelectSingleController
import cn.valrorio.common.components.SelectThird
import cn.valrorio.common.components.SelectThirdController
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.models.BillDetail
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusManager
import cn.valrorio.common.components.SelectSingleOpenParams
import cn.valrorio.common.services.bookService
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.colorResource
import cn.valrorio.book.R
import cn.valrorio.common.components.SelectSingleResult
import cn.valrorio.common.components.SelectThirdResult
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.unit.dp
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.layout.Box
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import cn.valrorio.common.services.getDisplayService
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import androidx.compose.foundation.layout.height
import androidx.compose.ui.graphics.Color
import cn.valrorio.common.constants.CarEnergyData
import cn.valrorio.common.constants.CarGearboxData
import java.util.Locale
import org.json.JSONObject

private const val CAR_SYSTEM_ROUTE = "pages/common/carsystem/carsystem"

private const val SWITCH_TEMPLATE_ROUTE = "pages/book/car/default-billtype/default-billtype"

private val energyTypeOptions = listOf(
    "汽油",
    "柴油",
    "纯电动",
    "插电式混动",
    "混动",
    "增程式",
    "氢燃料",
    "CNG"
)

private val driveModeOptions = listOf(
    "前置前驱",
    "前置后驱",
    "前置四驱",
    "中置前驱",
    "中置后驱",
    "中置四驱",
    "后置后驱",
    "后置四驱"
)

private val motorEnergyPrefixes = listOf("插电式混动", "纯电动", "氢燃料", "增程式", "柴油", "混动", "汽油", "CNG")

@Composable
fun CarSystem(
    billService: BillService = BillService.getInstance(),
    modifier: Modifier = Modifier,
    showManualToggleRow: Boolean = true,
    isSellCar: Boolean = false,
    canModifyBasicInfo: Boolean = billService.canModifyBasicInfo(),
    canModifyInfo: Boolean = billService.canModifyInfo(),
    overviewAuth: Boolean = billService.overviewAuth(),
    onNavigate: (String, Map<String, Any>?) -> Unit = { _, _ -> },
    onPermissionDenied: () -> Unit = {
        billService.showPermissionDenied()
    },
    onSwitchTemplateClick: ((Map<String, Any>) -> Unit)? = null,
    onModified: () -> Unit = {},
    onAutoBookApplied: () -> Unit = {},
    onCarSystemSelected: () -> Unit = {},
    onManualInputFocusChange: (Boolean) -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    var pickerOpenRequest by remember { mutableIntStateOf(0) }
    var pickerPanSuppressed by remember { mutableStateOf(false) }
    val latestOnNavigate by rememberUpdatedState(onNavigate)
    val latestOnPermissionDenied by rememberUpdatedState(onPermissionDenied)
    rememberUpdatedState(onSwitchTemplateClick)
    val latestOnModified by rememberUpdatedState(onModified)
    val latestOnAutoBookApplied by rememberUpdatedState(onAutoBookApplied)
    val latestOnCarSystemSelected by rememberUpdatedState(onCarSystemSelected)
    val latestOnManualInputFocusChange by rememberUpdatedState(onManualInputFocusChange)
    val energyTypePicker = remember { SelectSingleController() }
    val driveModePicker = remember { SelectSingleController() }
    val motorPicker = remember { SelectThirdController() }
    CustomKeyboardPanSuppressionEffect(pickerPanSuppressed)

    // Blank bill fields fall back to defaults: "精准" info type, "私家车" car type and "二手车" bill type.
    var carInfoType by remember { mutableStateOf(billService.getBill().carInfoType.takeIf { it.isNotBlank() } ?: "精准") }
    var carType by remember { mutableStateOf(billService.getBill().carType.takeIf { it.isNotBlank() } ?: "私家车") }
    var billType by remember { mutableStateOf(billService.getBill().billType.takeIf { it.isNotBlank() } ?: "二手车") }
    var carSystem by remember { mutableStateOf(billService.getBill().carSystem) }
    var carBrandId by remember { mutableStateOf(billService.getBill().carBrandId) }
    var carSeriesIdValue by remember { mutableStateOf(billService.getBill().carSeriesId) }
    var carIdValue by remember { mutableStateOf(billService.getBill().carId) }
    var carMotor by remember { mutableStateOf(billService.getBill().carMotor) }
    // A blank gearbox starts as "自动".
    var carGearbox by remember { mutableStateOf(billService.getBill().carGearbox.takeIf { it.isNotBlank() } ?: "自动") }
    var driveMode by remember { mutableStateOf(billService.getBill().driveMode) }
    var energyType by remember { mutableStateOf(billService.getBill().energyType) }
    var oldCarSystem by remember { mutableStateOf("") }
    // Starts as the raw bill value, but it is replaced with carGearbox before each navigation and
    // after each toggle.
    var oldCarGearbox by remember { mutableStateOf(billService.getBill().carGearbox) }
    var refreshVersion by remember { mutableIntStateOf(0) }

    // Editing needs all three permissions. Every action handler checks this and reports a denial
    // instead.
    val disabled = !(canModifyBasicInfo && canModifyInfo && overviewAuth)
    // A blank info type counts as "精准", matching the default used in state.
    val isManual = (carInfoType.ifBlank { "精准" }) == "手动"
    // Reports focus lost when this composable leaves composition, so the caller is not left
    // believing the manual field is focused.
    DisposableEffect(Unit) {
        onDispose {
            latestOnManualInputFocusChange(false)
        }
    }
    // The manual field cannot be focused outside manual mode or without permission, so focus loss
    // is reported whenever either holds.
    LaunchedEffect(isManual, disabled) {
        if (!isManual || disabled) {
            latestOnManualInputFocusChange(false)
        }
    }
    val hasCarSystem = isManual || carSystem.isNotBlank()
    // "纯电动" and "氢燃料" mark the energy type as electric, and either one disables the motor picker.
    val isElectric = energyType == "纯电动" || energyType == "氢燃料"
    // The motor also needs a system, which is either picked or implied by manual mode.
    val motorDisabled = !hasCarSystem || isElectric

    fun syncFromBill() {
        carInfoType = billService.getBill().carInfoType.takeIf { it.isNotBlank() } ?: "精准"
        carType = billService.getBill().carType.takeIf { it.isNotBlank() } ?: "私家车"
        billType = billService.getBill().billType.takeIf { it.isNotBlank() } ?: "二手车"
        carSystem = billService.getBill().carSystem
        carBrandId = billService.getBill().carBrandId
        carSeriesIdValue = billService.getBill().carSeriesId
        carIdValue = billService.getBill().carId
        carMotor = billService.getBill().carMotor
        carGearbox = billService.getBill().carGearbox.takeIf { it.isNotBlank() } ?: "自动"
        driveMode = billService.getBill().driveMode
        energyType = billService.getBill().energyType
    }

    fun openCarSystemPage() {
        if (disabled) {
            latestOnPermissionDenied()
            return
        }
        if (isManual) return
        oldCarSystem = carSystem
        oldCarGearbox = carGearbox
        latestOnNavigate(
            CAR_SYSTEM_ROUTE,
            mapOf(
                "carType" to carType,
                "billType" to billType,
                "onSelected" to {
                    // The selection page passes nothing back, so the chosen values are re-read
                    // from the bill.
                    carSystem = billService.getBill().carSystem
                    carBrandId = billService.getBill().carBrandId
                    carSeriesIdValue = billService.getBill().carSeriesId
                    carIdValue = billService.getBill().carId
                    carMotor = billService.getBill().carMotor
                    driveMode = billService.getBill().driveMode
                    energyType = billService.getBill().energyType
                    // A blank gearbox becomes "自动", the same default used at start-up, so a blank
                    // value alone does not count as a gearbox change.
                    carGearbox = billService.getBill().carGearbox.ifBlank { "自动" }
                    // Counts as a change only if the system or gearbox differs from the snapshot
                    // taken just before navigating, so re-picking the same car does not report a
                    // modification.
                    if (carSystem != oldCarSystem || carGearbox != oldCarGearbox) {
                        refreshVersion++
                        latestOnModified()
                    }
                    latestOnCarSystemSelected()
                    // Runs in this composable's scope, so it is cancelled if CarSystem leaves
                    // composition first.
                    scope.launch {
                        latestOnAutoBookApplied()
                    }
                }
            )
        )
    }

    fun handleCarSystemInput(input: String) {
        if (disabled) {
            latestOnPermissionDenied()
            return
        }
        // Typed text is not tied to any catalogue entry, so the brand, series and car ids are
        // cleared in state and in the bill. The saved system is cleared too, so leaving manual
        // mode will not bring back the earlier pick.
        carSystem = input
        carBrandId = ""
        carSeriesIdValue = ""
        carIdValue = ""
        oldCarSystem = ""
        billService.updateBillSync(
            mutableMapOf<String, Any>(
                "carSystem" to input,
                "carBrandId" to "",
                "carSeriesId" to "",
                "carId" to ""
            )
        )
    }

    fun openMotorPicker() {
        if (disabled) {
            latestOnPermissionDenied()
            return
        }
        focusManager.clearFocus()
        driveModePicker.close()
        energyTypePicker.close()
        pickerPanSuppressed = true
        // Only the most recent open request shows its picker.
        val request = ++pickerOpenRequest
        // Opening waits 50 ms after focus is cleared and the other two pickers are closed. A newer
        // tap within that window replaces this one.
        scope.launch {
            delay(50)
            if (request == pickerOpenRequest) {
                motorPicker.open(carType, energyType, carMotor)
            }
        }
    }

    fun toggleGearbox() {
        if (disabled) {
            latestOnPermissionDenied()
            return
        }
        carGearbox = if (carGearbox == "自动") "手动" else "自动"
        // Keeps the snapshot in step with the toggle, so a later car-system selection compares
        // against the new gearbox.
        oldCarGearbox = carGearbox
        billService.updateBillSync(mutableMapOf<String, Any>("carGearbox" to carGearbox))
        refreshVersion++
        latestOnModified()
    }

    fun openEnergyTypePicker() {
        if (disabled) {
            latestOnPermissionDenied()
            return
        }
        focusManager.clearFocus()
        motorPicker.close()
        driveModePicker.close()
        pickerPanSuppressed = true
        // Only the most recent open request shows its picker.
        val request = ++pickerOpenRequest
        scope.launch {
            delay(50)
            if (request == pickerOpenRequest) {
                energyTypePicker.open(energyTypeOptions, energyType)
            }
        }
    }

    fun openDriveModePicker() {
        if (disabled) {
            latestOnPermissionDenied()
            return
        }
        focusManager.clearFocus()
        motorPicker.close()
        energyTypePicker.close()
        pickerPanSuppressed = true
        // Only the most recent open request shows its picker.
        val request = ++pickerOpenRequest
        scope.launch {
            delay(50)
            if (request == pickerOpenRequest) {
                driveModePicker.open(driveModeOptions, driveMode)
            }
        }
    }

    // Keyed on the bill instance. It resyncs only when getBill() returns a different object, not
    // when the same object is changed in place.
    LaunchedEffect(billService.getBill()) {
        syncFromBill()
    }

    // Read so that a bump of refreshVersion recomposes the displayed values.
    refreshVersion
    val displayCarSystem = carSystem
    val displayMotor = resolveMotorText(carMotor, isManual)
    val displayGearbox = resolveGearboxText(carGearbox, isManual)
    val displayEnergyType = energyType
    val displayDriveMode = resolveDriveModeText(driveMode, isManual)

    CarSystemContent(
        modifier,
        showManualToggleRow,
        isManual,
        disabled,
        isSellCar,
        displayCarSystem,
        displayMotor,
        displayGearbox,
        displayEnergyType,
        displayDriveMode,
        hasCarSystem,
        isElectric,
        motorDisabled,
        {
            if (disabled) {
                latestOnPermissionDenied()
            } else {
                if (!isManual) {
                    oldCarSystem = carSystem
                } else if (carBrandId.isBlank()) {
                    carSystem = oldCarSystem
                }
                // Flips between "精准" and "手动". The bill is written with the system as it stands
                // after the restore above.
                carInfoType = if (isManual) "精准" else "手动"
                billService.updateBillSync(
                    mutableMapOf<String, Any>("carInfoType" to carInfoType, "carSystem" to carSystem)
                )
                refreshVersion++
                latestOnModified()
            }
        },
        ::openCarSystemPage,
        ::handleCarSystemInput,
        latestOnManualInputFocusChange,
        ::openMotorPicker,
        ::toggleGearbox,
        ::openEnergyTypePicker,
        ::openDriveModePicker
    )

    SelectSingle(
        controller = energyTypePicker,
        onConfirm = { result ->
            energyType = result.value
            billService.updateBillSync(mutableMapOf<String, Any>("energyType" to energyType))
            refreshVersion++
            latestOnModified()
        }
    )

    SelectSingle(
        controller = driveModePicker,
        onConfirm = { result ->
            driveMode = result.value
            billService.updateBillSync(mutableMapOf<String, Any>("driveMode" to driveMode))
            refreshVersion++
            latestOnModified()
        }
    )

    SelectThird(
        controller = motorPicker,
        title = "发动机",
        onConfirm = { result ->
            carMotor = result.secondValue
            if (result.firstValue.isNotBlank()) {
                energyType = result.firstValue
            }
            billService.updateBillSync(
                mutableMapOf<String, Any>("carMotor" to carMotor, "energyType" to energyType)
            )
            refreshVersion++
            latestOnModified()
        }
    )
}

private fun ignoreEvent(name: String, data: Map<String, Any>) {
}

private fun showReadonlyTip(billService: BillService) {
    billService.showReadonlyTip()
}

private fun noOpAction() {
}

private fun noOpSecondaryAction() {
}

private fun noOpTertiaryAction() {
}

private fun ignoreToggle(checked: Boolean) {
}

private fun getIntStateValue(state: MutableIntState): Int = state.intValue

private fun getBooleanState(state: MutableState<Boolean>): Boolean = state.value

private fun setBooleanState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getCarInfoType(state: MutableState<String>): String = state.value

private fun getCarType(state: MutableState<String>): String = state.value

private fun getBillType(state: MutableState<String>): String = state.value

private fun getCarSystem(state: MutableState<String>): String = state.value

private fun getCarBrandId(state: MutableState<String>): String = state.value

private fun getCarSeriesId(state: MutableState<String>): String = state.value

private fun getCarId(state: MutableState<String>): String = state.value

private fun getCarMotor(state: MutableState<String>): String = state.value

private fun getCarGearbox(state: MutableState<String>): String = state.value

private fun getDriveMode(state: MutableState<String>): String = state.value

private fun getEnergyType(state: MutableState<String>): String = state.value

private fun getLastCarSystem(state: MutableState<String>): String = state.value

private fun getCarGearboxMemo(state: MutableState<String>): String = state.value

private fun readRefreshCounter(state: MutableIntState): Int = state.intValue

/**
 * The counter is bumped before the callback runs, so the callback sees the new value.
 */
private fun markRefresh(refreshCounter: MutableIntState, latestOnRefresh: State<() -> Unit>) {
    writeRefreshCounter(refreshCounter, readRefreshCounter(refreshCounter) + 1)
    getRefreshCallback(latestOnRefresh)()
}

// Runs the disabled callback and reports true when editing is not allowed.
private fun denyIfDisabled(disabled: Boolean, latestOnDisabled: State<() -> Unit>): Boolean {
    if (!disabled) {
        return false
    }
    getDisabledCallback(latestOnDisabled)()
    return true
}

// Only bills that have not been saved yet get their auto-book items reloaded.
private fun reloadAutoBookItems(
    billService: BillService,
    scope: CoroutineScope,
    latestOnAutoBookApplied: State<() -> Unit>
) {
    if (billService.bill.billId > 0L) {
        return
    }
    scope.launch {
        // The reload runs on the IO dispatcher, and the callback then runs back in the scope's
        // context, only if items were applied.
        val applied = withContext(Dispatchers.IO) {
            billService.reloadAutoBookItems()
        }
        if (applied) {
            getAutoBookAppliedCallback(latestOnAutoBookApplied)()
        }
    }
}

private fun acknowledgeTemplateSelection(data: Map<String, Any>, ok: Boolean = true) {
    // A blank ackEvent means no event is fired. The reply carries "ok", which defaults to true.
    val ackEvent = data["ackEvent"].asCarSystemString()
    if (ackEvent.isNotBlank()) {
        EventUtil.fire(ackEvent, mapOf("ok" to ok))
    }
}

private fun syncFromBill(
    billService: BillService,
    carInfoType: MutableState<String>,
    carType: MutableState<String>,
    billType: MutableState<String>,
    carSystem: MutableState<String>,
    carBrandId: MutableState<String>,
    carSeriesId: MutableState<String>,
    carId: MutableState<String>,
    carMotor: MutableState<String>,
    carGearbox: MutableState<String>,
    driveMode: MutableState<String>,
    energyType: MutableState<String>
) {
    val bill: BillDetail = billService.bill
    // Blank bill fields fall back to the form defaults. The ids, motor, drive mode and energy type
    // are copied as they are, blank included.
    setCarInfoType(carInfoType, bill.carInfoType.ifBlank { "精准" })
    setCarType(carType, bill.carType.ifBlank { "私家车" })
    setBillType(billType, bill.billType.ifBlank { "二手车" })
    setCarSystem(carSystem, bill.carSystem)
    setCarBrandId(carBrandId, bill.carBrandId)
    setCarSeriesId(carSeriesId, bill.carSeriesId)
    setCarId(carId, bill.carId)
    setCarMotor(carMotor, bill.carMotor)
    setCarGearbox(carGearbox, bill.carGearbox.ifBlank { "自动" })
    setDriveMode(driveMode, bill.driveMode)
    setEnergyType(energyType, bill.energyType)
}

private fun updateCarInfoType(
    billService: BillService,
    disabled: Boolean,
    latestOnDisabled: State<() -> Unit>,
    carInfoType: MutableState<String>,
    carBrandId: MutableState<String>,
    carSystem: MutableState<String>,
    lastCarSystem: MutableState<String>,
    carType: MutableState<String>,
    refreshCounter: MutableIntState,
    latestOnRefresh: State<() -> Unit>,
    newValue: String
) {
    if (denyIfDisabled(disabled, latestOnDisabled)) {
        return
    }
    Uni.hideKeyboard()
    // A blank choice falls back to precise mode. The bill is updated before the state.
    val nextInfoType = newValue.ifBlank { "精准" }
    billService.bill.carInfoType = nextInfoType
    setCarInfoType(carInfoType, nextInfoType)
    // Leaving manual mode without a chosen brand: keep the typed model aside and ask for a precise one.
    if (getCarBrandId(carBrandId).trim().isEmpty() && nextInfoType != "手动" && getCarSystem(carSystem).isNotBlank()) {
        // The typed model is kept here so a later switch back to manual can restore it.
        setLastCarSystem(lastCarSystem, getCarSystem(carSystem))
        setCarSystem(carSystem, "")
        billService.bill.carSystem = ""
        Uni.showToast("请选择精准车型")
    }
    // Switching back to manual restores the model typed earlier, but only if the field is still
    // empty.
    if (nextInfoType == "手动" && getLastCarSystem(lastCarSystem).isNotBlank() && getCarSystem(carSystem).isBlank()) {
        setCarSystem(carSystem, getLastCarSystem(lastCarSystem))
        billService.bill.carSystem = getLastCarSystem(lastCarSystem)
    }
    // Trucks in manual mode get default truck and tonnage values, but only where the bill has none
    // yet.
    if (nextInfoType == "手动" && getCarType(carType) == "卡车货车") {
        if (billService.bill.truckType.isBlank()) {
            billService.bill.truckType = "载货车"
        }
        if (billService.bill.tonnageLevel.isBlank()) {
            billService.bill.tonnageLevel = "轻卡"
        }
    }
    // In manual mode with a model present, the bill is marked modified and the counter is bumped,
    // but the refresh callback is not run; every other path ends in markRefresh.
    if (nextInfoType == "手动" && getCarSystem(carSystem).isNotBlank()) {
        billService.markModified()
        writeRefreshCounter(refreshCounter, readRefreshCounter(refreshCounter) + 1)
        return
    }
    markRefresh(refreshCounter, latestOnRefresh)
}

private fun handleCarSystemInput(
    billService: BillService,
    disabled: Boolean,
    latestOnDisabled: State<() -> Unit>,
    carSystem: MutableState<String>,
    carBrandId: MutableState<String>,
    carSeriesId: MutableState<String>,
    carId: MutableState<String>,
    lastCarSystem: MutableState<String>,
    newValue: String
) {
    // Short-circuit order matters: when disabled, only the disabled callback runs. An unchanged
    // value returns before the ids are cleared.
    if (denyIfDisabled(disabled, latestOnDisabled) ||
        !canApplyManualCarSystemChange(newValue, getCarSystem(carSystem)) ||
        newValue == getCarSystem(carSystem)
    ) {
        return
    }
    // A typed model no longer matches any picked brand, series or car, so all three ids are
    // cleared in both state and bill.
    setCarSystem(carSystem, newValue)
    setCarBrandId(carBrandId, "")
    setCarSeriesId(carSeriesId, "")
    setCarId(carId, "")
    // Remember the typed text so updateCarInfoType can bring it back after a precise-mode round
    // trip.
    setLastCarSystem(lastCarSystem, newValue)
    billService.bill.carSystem = newValue
    billService.bill.carBrandId = ""
    billService.bill.carSeriesId = ""
    billService.bill.carId = ""
    billService.markModified()
}

private fun applyTemplateSelection(
    billService: BillService,
    carType: MutableState<String>,
    carGearbox: MutableState<String>,
    billType: MutableState<String>,
    refreshCounter: MutableIntState,
    latestOnRefresh: State<() -> Unit>,
    data: Map<String, Any>
) {
    val nextCarType = data["carType"].asCarSystemString()
    val nextBillType = data["billType"].asCarSystemString()
    // Only these three car types are taken. A blank or unknown value leaves the current type
    // alone.
    if (setOf("私家车", "卡车货车", "摩托车").contains(nextCarType) && nextCarType != getCarType(carType)) {
        setCarType(carType, nextCarType)
        billService.bill.carType = nextCarType
        // Motorcycles carry no gearbox, so the previous one is cleared.
        if (nextCarType == "摩托车") {
            setCarGearbox(carGearbox, "")
            billService.bill.carGearbox = ""
        }
    }
    if (nextBillType.isNotBlank() && nextBillType != getBillType(billType)) {
        setBillType(billType, nextBillType)
        billService.bill.billType = nextBillType
    }
    // The refresh runs even when neither the car type nor the bill type changed.
    markRefresh(refreshCounter, latestOnRefresh)
}

private fun applyPrivateCarSystemSelection(
    billService: BillService,
    carMotor: MutableState<String>,
    carGearbox: MutableState<String>,
    driveMode: MutableState<String>,
    energyType: MutableState<String>,
    carGearboxMemo: MutableState<String>,
    billType: MutableState<String>,
    data: Map<String, Any>
) {
    val energyName = data["nengyuanleixing"].asCarSystemString()
    var motor = data["carMotor"].asCarSystemString()
    // Hybrid and diesel engines get their energy kind as a prefix.
    if (energyName == "插电式混合动力") {
        motor = if (motor.isNotBlank()) "插电式混动 $motor" else ""
    } else if (energyName.contains("混合")) {
        motor = if (motor.isNotBlank()) "混动 $motor" else ""
    } else if (energyName.contains("柴油")) {
        motor = if (motor.isNotBlank()) "柴油 $motor" else ""
    }
    setCarMotor(carMotor, motor)
    setCarGearbox(carGearbox, data["carGearbox"].asCarSystemString())
    setDriveMode(driveMode, data["qudongfangshi"].asCarSystemString().ifBlank { "前置前驱" })
    // The comparison uses motor after any prefix was added, so only an unprefixed "纯电动" or "氢燃料"
    // motor replaces the energy name.
    setEnergyType(energyType, if (motor == "纯电动" || motor == "氢燃料") motor else energyName)
    // The memo copies the gearbox value that was just set from the selection data.
    setCarGearboxMemo(carGearboxMemo, getCarGearbox(carGearbox))
    billService.bill.carMotor = motor
    billService.bill.carGearbox = getCarGearbox(carGearbox)
    billService.bill.environmentalStandard = data["huanbaobiaozhun"].asCarSystemString()
    billService.bill.driveMode = getDriveMode(driveMode)
    billService.bill.energyType = getEnergyType(energyType)
    // For any other bill type, huandian is left as it was. Here "支持" becomes "-" and anything else
    // becomes empty.
    if (getBillType(billType) == "二手车") {
        billService.bill.huandian = if (data["huandian"].asCarSystemString() == "支持") "-" else ""
    }
    billService.bill.zuoweishu = data["zuoweishu"].asCarSystemString()
}

private fun applyTruckCarSystemSelection(
    billService: BillService,
    energyType: MutableState<String>,
    data: Map<String, Any>
) {
    // Without a carInfo map, nothing on the bill or in state is touched.
    val carInfo = data["carInfo"].asCarSystemMap() ?: return
    billService.bill.truckType = carInfo["truckType"].asCarSystemString()
    billService.bill.truckActuator = carInfo["truckActuator"].asCarSystemString()
    billService.bill.horsepower = carInfo["horsepower"].asCarSystemString()
    billService.bill.tonnageLevel = carInfo["tonnageLevel"].asCarSystemString()
    billService.bill.motorBrand = carInfo["motorBrand"].asCarSystemString()
    billService.bill.energyType = carInfo["energyType"].asCarSystemString()
    billService.bill.displacement = carInfo["displacement"].asCarSystemString()
    billService.bill.truckGearbox = carInfo["truckGearbox"].asCarSystemString()
    billService.bill.truckL = carInfo["truckL"].asCarSystemString()
    billService.bill.truckW = carInfo["truckW"].asCarSystemString()
    billService.bill.truckH = carInfo["truckH"].asCarSystemString()
    billService.bill.rearAxle = carInfo["rearAxle"].asCarSystemString()
    billService.bill.tractionWeight = carInfo["tractionWeight"].asCarSystemString()
    billService.bill.truckSeating = carInfo["truckSeating"].asCarSystemString()
    billService.bill.selfWeight = carInfo["selfWeight"].asCarSystemString()
    billService.bill.ratedWeight = carInfo["ratedWeight"].asCarSystemString()
    billService.bill.loadWeight = carInfo["loadWeight"].asCarSystemString()
    billService.bill.containerLength = carInfo["containerLength"].asCarSystemString()
    billService.bill.containerType = carInfo["containerType"].asCarSystemString()
    billService.bill.trailerType = carInfo["trailerType"].asCarSystemString()
    billService.bill.suspendType = carInfo["suspendType"].asCarSystemString()
    billService.bill.axlesNumber = carInfo["axlesNumber"].asCarSystemString()
    billService.bill.truckMeasure = carInfo["truckMeasure"].asCarSystemString()
    billService.bill.agitatorTank = carInfo["agitatorTank"].asCarSystemString()
    // The state copies the bill after the write, so both hold the same energy type.
    setEnergyType(energyType, billService.bill.energyType)
}

private fun applyMotorCarSystemSelection(
    billService: BillService,
    carMotor: MutableState<String>,
    carGearbox: MutableState<String>,
    data: Map<String, Any>
) {
    billService.bill.ctype = data["cartype"].asCarSystemString()
    billService.bill.carMotor = data["carMotor"].asCarSystemString()
    billService.bill.carGearbox = data["carGearbox"].asCarSystemString()
    billService.bill.motorPailiang = data["pailiang"].asCarSystemString()
    billService.bill.motorCooldown = data["cooldown"].asCarSystemString()
    billService.bill.motorCylinder = data["cylinder"].asCarSystemString()
    // The bill is written first and the state fields are then read back from it.
    setCarMotor(carMotor, billService.bill.carMotor)
    setCarGearbox(carGearbox, billService.bill.carGearbox)
}

/**
 * 把车型选择页回传的车系写入表单与账单，再按车辆类型（摩托车/私家车/卡车货车）补充对应字段。
 */
private fun applyCarSystemSelection(
    service: BillService,
    carTypeState: MutableState<String>,
    carMotorState: MutableState<String>,
    billTypeState: MutableState<String>,
    refreshRequest: MutableIntState,
    onRefresh: State<(() -> Unit)?>,
    carCategoryState: MutableState<String>,
    carSystemState: MutableState<String>,
    carBrandIdState: MutableState<String>,
    carSeriesIdState: MutableState<String>,
    carIdState: MutableState<String>,
    motorLabelState: MutableState<String>,
    privateGearboxState: MutableState<String>,
    truckState: MutableState<String>,
    privateLabelState: MutableState<String>,
    onApplied: State<(() -> Unit)?>,
    map: Map<String, Any?>,
) {
    // The template is applied first so that the carTypeOf check below sees any car type the
    // template just changed.
    applyTemplateSelection(service, carTypeState, carMotorState, billTypeState, refreshRequest, onRefresh, map)
    // Every car-system selection clears the car category.
    storeCarCategory(carCategoryState, "")
    storeCarSystem(carSystemState, asCarSystemString(map["carSystem"]))
    // The pinpaiId value is passed as the second argument, which is the fallback when carBrandId
    // gives nothing. Series and car id follow the same pattern.
    storeCarBrandId(carBrandIdState, asCarSystemString(map["carBrandId"], asCarSystemString(map["pinpaiId"])))
    storeCarSeriesId(carSeriesIdState, asCarSystemString(map["carSeriesId"], asCarSystemString(map["chexiId"])))
    storeCarId(carIdState, asCarSystemString(map["carId"], asCarSystemString(map["chexingId"])))
    // The bill takes its values back from the state after storing, so the form and the bill hold
    // the same strings.
    service.bill.carSystem = carSystemOf(carSystemState)
    service.bill.carBrandId = carBrandIdOf(carBrandIdState)
    service.bill.carSeriesId = carSeriesIdOf(carSeriesIdState)
    service.bill.carId = carIdOf(carIdState)
    // Car types other than these three get only the common fields above.
    when (carTypeOf(carTypeState)) {
        "摩托车" -> applyMotorCarSystemSelection(service, motorLabelState, carMotorState, map)
        "私家车" -> applyPrivateCarSystemSelection(
            service,
            motorLabelState,
            carMotorState,
            privateGearboxState,
            truckState,
            privateLabelState,
            billTypeState,
            map,
        )
        "卡车货车" -> applyTruckCarSystemSelection(service, truckState, map)
    }
    markRefresh(refreshRequest, onRefresh)
    val selectedSystem = carSystemOf(carSystemState)
    // onApplied fires only when a car system actually ended up set. A blank selection still
    // refreshes but does not notify.
    if (selectedSystem.isNotBlank()) {
        onAppliedOf(onApplied)()
    }
}

private fun openCarSystemPage(
    alreadyOpen: Boolean,
    service: BillService,
    disabledFlag: Boolean,
    onDeniedState: State<(() -> Unit)?>,
    carTypeState: MutableState<String>,
    carMotorState: MutableState<String>,
    billTypeState: MutableState<String>,
    refreshRequest: MutableIntState,
    onRefresh: State<(() -> Unit)?>,
    scope: CoroutineScope,
    reloadAutoBookItemsState: State<(() -> Unit)?>,
    carCategoryState: MutableState<String>,
    carSystemState: MutableState<String>,
    carBrandIdState: MutableState<String>,
    carSeriesIdState: MutableState<String>,
    carIdState: MutableState<String>,
    motorLabelState: MutableState<String>,
    privateGearboxState: MutableState<String>,
    truckState: MutableState<String>,
    privateLabelState: MutableState<String>,
    onApplied: State<(() -> Unit)?>,
    pageOpenerState: State<((String, Map<String, Any?>) -> Unit)?>,
) {
    if (denyIfDisabled(disabledFlag, onDeniedState)) return
    Uni.hideKeyboard()
    // The disabled check and keyboard hide run before this guard. A tap while the page is already
    // open still hides the keyboard, but it registers no listener and opens nothing.
    if (alreadyOpen) return
    // The millisecond suffix gives each opening its own event name, so handlers from different
    // openings do not share a name.
    val callbackId = "car_create_updateCarSystem_cb_${System.currentTimeMillis()}"
    // This starts empty and is assigned the id returned by EventUtil.on. The handler reads it when
    // it calls EventUtil.off.
    var callbackIdRef = ""
    // The handler captures callbackIdRef so it can unregister itself. A switchTemplateOnly event
    // leaves the listener registered, so the same page can still deliver a later car-system
    // selection. Only a full selection removes it.
    callbackIdRef = EventUtil.on(callbackId) { data ->
        val map = asCarSystemMap(data) ?: emptyMap()
        if (asCarSystemBoolean(map["switchTemplateOnly"])) {
            applyTemplateSelection(service, carTypeState, carMotorState, billTypeState, refreshRequest, onRefresh, map)
            acknowledgeTemplateSelection(map)
            reloadAutoBookItems(service, scope, reloadAutoBookItemsState)
        } else {
            applyCarSystemSelection(
                service = service,
                carTypeState = carTypeState,
                carMotorState = carMotorState,
                billTypeState = billTypeState,
                refreshRequest = refreshRequest,
                onRefresh = onRefresh,
                carCategoryState = carCategoryState,
                carSystemState = carSystemState,
                carBrandIdState = carBrandIdState,
                carSeriesIdState = carSeriesIdState,
                carIdState = carIdState,
                motorLabelState = motorLabelState,
                privateGearboxState = privateGearboxState,
                truckState = truckState,
                privateLabelState = privateLabelState,
                onApplied = onApplied,
                map = map,
            )
            EventUtil.off(callbackId, callbackIdRef)
        }
    }
    // The current car is sent twice, at the top level and under "car". A blank car type or bill
    // type falls back to 私家车 or 二手车.
    pageOpenerOf(pageOpenerState)(
        "pages/common/carsystem/carsystem",
        mapOf(
            "carSystem" to carSystemOf(carSystemState),
            "carBrandId" to carBrandIdOf(carBrandIdState),
            "carSeriesId" to carSeriesIdOf(carSeriesIdState),
            "carId" to carIdOf(carIdState),
            "carType" to carTypeOf(carTypeState).ifBlank { "私家车" },
            "billType" to billTypeOf(billTypeState).ifBlank { "二手车" },
            "selectCartype" to (service.bill.billId <= 0L),
            "event" to callbackId,
            "callbackId" to callbackId,
            "car" to mapOf(
                "carSystem" to carSystemOf(carSystemState),
                "carBrandId" to carBrandIdOf(carBrandIdState),
                "carSeriesId" to carSeriesIdOf(carSeriesIdState),
                "carId" to carIdOf(carIdState),
            ),
        ),
    )
}

private fun openSwitchTemplate(
    disabledFlag: Boolean,
    onDeniedState: State<(() -> Unit)?>,
    carTypeState: MutableState<String>,
    billTypeState: MutableState<String>,
    onTemplateSwitchedState: State<((Map<String, Any?>) -> Unit)?>,
    service: BillService,
    carMotorState: MutableState<String>,
    refreshRequest: MutableIntState,
    onRefresh: State<(() -> Unit)?>,
    scope: CoroutineScope,
    reloadAutoBookItemsState: State<(() -> Unit)?>,
    pageOpenerState: State<((String, Map<String, Any?>) -> Unit)?>,
) {
    if (denyIfDisabled(disabledFlag, onDeniedState)) return
    val params = mapOf(
        "bookId" to bookService.bookId,
        "isSelect" to true,
        "carType" to carTypeOf(carTypeState).ifBlank { "私家车" },
        "billType" to billTypeOf(billTypeState).ifBlank { "二手车" },
    )
    // When a handler is supplied, it receives the params and no listener is registered here.
    val onTemplateSwitched = templateSwitchedOf(onTemplateSwitchedState)
    if (onTemplateSwitched != null) {
        onTemplateSwitched(params)
        return
    }

    // Without a handler, open the template page and sync the form from its callback event.
    val callbackId = "car_create_switch_type_cb_${System.currentTimeMillis()}"
    var callbackIdRef = ""
    callbackIdRef = EventUtil.on(callbackId) { data ->
        val map = asCarSystemMap(data) ?: emptyMap()
        applyTemplateSelection(service, carTypeState, carMotorState, billTypeState, refreshRequest, onRefresh, map)
        acknowledgeTemplateSelection(map)
        reloadAutoBookItems(service, scope, reloadAutoBookItemsState)
        // This is a one-shot listener. It unregisters after the first callback, after the form and
        // the auto-book items have been updated.
        EventUtil.off(callbackId, callbackIdRef)
    }
    pageOpenerOf(pageOpenerState)(
        "pages/book/car/default-billtype/default-billtype",
        params + mapOf("event" to callbackId, "callbackId" to callbackId),
    )
}

/**
 * Serialises picker opening so that only the most recent request opens. For example, if two taps
 * bump the id to 5 and then 6, the first coroutine sees 6 ≠ 5 after its frame. It neither opens
 * its picker nor releases pan suppression; the second one does both.
 */
private fun schedulePickerOpen(
    focusManager: FocusManager,
    thirdPicker: SelectThirdController,
    drivePicker: SelectSingleController,
    energyPicker: SelectSingleController,
    scope: CoroutineScope,
    pickerOpenRequestState: MutableIntState,
    pickerPanSuppressedState: MutableState<Boolean>,
    open: () -> Unit,
) {
    // Each call bumps the request id; a newer request supersedes this one.
    storePickerOpenRequest(pickerOpenRequestState, pickerOpenRequestOf(pickerOpenRequestState) + 1)
    val requestId = pickerOpenRequestOf(pickerOpenRequestState)
    // Pan suppression is set before any picker closes and is released only by the latest request,
    // two frames after its picker opens.
    storePickerPanSuppressed(pickerPanSuppressedState, true)
    // Clear focus, hide the keyboard and close every picker before opening the requested one.
    focusManager.clearFocus(force = true)
    Uni.hideKeyboard()
    // All three pickers close, including the one about to reopen, so it reopens with fresh params.
    thirdPicker.close()
    drivePicker.close()
    energyPicker.close()
    scope.launch {
        // Open after one frame, then wait two more frames before releasing pan suppression.
        withFrameNanos {}
        // A superseded request skips open() and goes straight to the second check, which also
        // fails for it.
        if (requestId == pickerOpenRequestOf(pickerOpenRequestState)) {
            open()
            withFrameNanos {}
            withFrameNanos {}
        }
        // Only the latest request releases pan suppression.
        if (requestId == pickerOpenRequestOf(pickerOpenRequestState)) {
            storePickerPanSuppressed(pickerPanSuppressedState, false)
        }
    }
}

private fun openEnergyTypePicker(
    disabledFlag: Boolean,
    onDeniedState: State<(() -> Unit)?>,
    energyPicker: SelectSingleController,
    energyTypeState: MutableState<String>,
    focusManager: FocusManager,
    thirdPicker: SelectThirdController,
    drivePicker: SelectSingleController,
    scope: CoroutineScope,
    pickerOpenRequestState: MutableIntState,
    pickerPanSuppressedState: MutableState<Boolean>,
) {
    if (denyIfDisabled(disabledFlag, onDeniedState)) return
    schedulePickerOpen(focusManager, thirdPicker, drivePicker, energyPicker, scope, pickerOpenRequestState, pickerPanSuppressedState) {
        energyPicker.open(
            SelectSingleOpenParams(
                value = energyTypeOf(energyTypeState),
                tip = "能源类型",
                options = energyTypeOptions,
            ),
        )
    }
}

private fun openDriveModePicker(
    disabledFlag: Boolean,
    onDeniedState: State<(() -> Unit)?>,
    drivePicker: SelectSingleController,
    driveModeState: MutableState<String>,
    focusManager: FocusManager,
    thirdPicker: SelectThirdController,
    energyPicker: SelectSingleController,
    scope: CoroutineScope,
    pickerOpenRequestState: MutableIntState,
    pickerPanSuppressedState: MutableState<Boolean>,
) {
    if (denyIfDisabled(disabledFlag, onDeniedState)) return
    schedulePickerOpen(focusManager, thirdPicker, drivePicker, energyPicker, scope, pickerOpenRequestState, pickerPanSuppressedState) {
        drivePicker.open(
            SelectSingleOpenParams(
                value = driveModeOf(driveModeState),
                tip = "驱动方式",
                options = driveModeOptions,
            ),
        )
    }
}

private fun openMotorPicker(
    disabledFlag: Boolean,
    onDeniedState: State<(() -> Unit)?>,
    thirdPicker: SelectThirdController,
    carTypeState: MutableState<String>,
    carMotorState: MutableState<String>,
    energyTypeState: MutableState<String>,
    focusManager: FocusManager,
    drivePicker: SelectSingleController,
    energyPicker: SelectSingleController,
    scope: CoroutineScope,
    pickerOpenRequestState: MutableIntState,
    pickerPanSuppressedState: MutableState<Boolean>,
) {
    if (denyIfDisabled(disabledFlag, onDeniedState)) return
    schedulePickerOpen(focusManager, thirdPicker, drivePicker, energyPicker, scope, pickerOpenRequestState, pickerPanSuppressedState) {
        thirdPicker.open(
            buildMotorPickerDefaultValue(
                carType = carTypeOf(carTypeState),
                carMotor = carMotorOf(carMotorState),
                legacyEnergyType = energyTypeOf(energyTypeState),
            ),
        )
    }
}

/** 把规范化后的动力标签写入表单和账单；纯电动/氢燃料同时作为能源类型，并补默认驱动方式。 */
private fun applyMotorLabelSelection(
    service: BillService,
    carTypeState: MutableState<String>,
    carMotorState: MutableState<String>,
    energyTypeState: MutableState<String>,
    driveModeState: MutableState<String>,
    refreshRequest: MutableIntState,
    onRefresh: State<(() -> Unit)?>,
    raw: String,
) {
    val label = normalizeMotorLabelForBill(raw, carTypeOf(carTypeState))
    // A label that normalizes to blank changes nothing and triggers no refresh.
    if (label.isBlank()) return
    storeCarMotor(carMotorState, label)
    service.bill.carMotor = label
    // 纯电动 and 氢燃料 also become the energy type. The default drive mode is written only when none is
    // set, so an existing choice is kept.
    if (label == "纯电动" || label == "氢燃料") {
        storeEnergyType(energyTypeState, label)
        service.bill.energyType = label
        if (driveModeOf(driveModeState).isBlank()) {
            storeDriveMode(driveModeState, "前置前驱")
            service.bill.driveMode = driveModeOf(driveModeState)
        }
    }
    markRefresh(refreshRequest, onRefresh)
}

private fun toggleGearbox(
    service: BillService,
    disabledFlag: Boolean,
    onDeniedState: State<(() -> Unit)?>,
    gearboxState: MutableState<String>,
    altGearboxState: MutableState<String>,
    refreshRequest: MutableIntState,
    onRefresh: State<(() -> Unit)?>,
) {
    if (denyIfDisabled(disabledFlag, onDeniedState)) return
    val current = gearboxOf(gearboxState)
    val next = when {
        current == "自动" -> "手动"
        // The cycle runs 自动 → 手动 → alternate → 自动. For example, with alternate "双离合": 自动 → 手动 →
        // 双离合 → 自动. If the alternate is blank, 自动 or 手动, then 手动 goes back to 自动.
        current == "手动" -> altGearboxOf(altGearboxState).takeIf { it.isNotBlank() && it != "自动" && it != "手动" } ?: "自动"
        // Any other current value, such as blank, switches to the alternate unless it already
        // equals it, in which case it goes to 自动.
        altGearboxOf(altGearboxState).isNotBlank() && current != altGearboxOf(altGearboxState) -> altGearboxOf(altGearboxState)
        else -> "自动"
    }
    storeGearbox(gearboxState, next)
    service.bill.carGearbox = next
    markRefresh(refreshRequest, onRefresh)
}

private fun applyEnergyType(
    service: BillService,
    energyTypeState: MutableState<String>,
    carMotorState: MutableState<String>,
    driveModeState: MutableState<String>,
    carTypeState: MutableState<String>,
    refreshRequest: MutableIntState,
    onRefresh: State<(() -> Unit)?>,
    raw: String,
) {
    // Input is trimmed, and blank input is ignored without a refresh.
    val normalized = raw.trim()
    if (normalized.isBlank()) return
    storeEnergyType(energyTypeState, normalized)
    service.bill.energyType = normalized
    // For these two types the motor label is the energy type itself, and a drive mode is filled in
    // only when missing.
    if (normalized == "纯电动" || normalized == "氢燃料") {
        storeCarMotor(carMotorState, normalized)
        service.bill.carMotor = normalized
        if (driveModeOf(driveModeState).isBlank()) {
            storeDriveMode(driveModeState, "前置前驱")
            service.bill.driveMode = driveModeOf(driveModeState)
        }
    } else {
        // For any other energy type, the existing motor label is rebased onto the new energy type
        // instead of being replaced.
        storeCarMotor(carMotorState, rebaseCarMotorEnergy(carMotorOf(carMotorState), normalized, carTypeOf(carTypeState)))
        service.bill.carMotor = carMotorOf(carMotorState)
    }
    markRefresh(refreshRequest, onRefresh)
}

private fun applyDriveMode(
    service: BillService,
    driveModeText: MutableState<String>,
    refreshToken: MutableIntState,
    refreshCarsInfo: State<() -> Unit>,
    selectedLabel: String
) {
    // Surrounding whitespace is stripped before the blank check, so a label of only spaces counts
    // as empty and the stored value never carries padding.
    val driveText = selectedLabel.trim()
    // A blank selection is ignored. The previous drive mode stays in both the field and the bill,
    // and no refresh is requested.
    if (driveText.isBlank()) {
        return
    }
    // The displayed text and the bill's drive mode get the same trimmed value. The refresh is
    // requested only after both are updated.
    driveModeText.value = driveText
    service.bill.driveMode = driveText
    markRefresh(refreshToken, refreshCarsInfo)
}

// Switches the car info type between the accurate and the manual entry mode.
private fun selectCarInfoType(
    isAccurate: Boolean,
    service: BillService,
    isManualEntry: Boolean,
    carInfoState: State<String>,
    carSystemText: MutableState<String>,
    motorText: MutableState<String>,
    gearboxText: MutableState<String>,
    energyTypeText: MutableState<String>,
    driveModeText: MutableState<String>,
    refreshToken: MutableIntState,
    refreshCarsInfo: State<() -> Unit>
) {
    // The mode reaches updateCarInfoType as a label string, "精准" for accurate and "手动" for manual,
    // not as a boolean.
    updateCarInfoType(
        service, isManualEntry, carInfoState, carSystemText, motorText, gearboxText,
        energyTypeText, driveModeText, refreshToken, refreshCarsInfo,
        if (isAccurate) "精准" else "手动"
    )
}

private fun onEnergyTypeSelected(
    service: BillService,
    energyTypeText: MutableState<String>,
    motorText: MutableState<String>,
    gearboxText: MutableState<String>,
    driveModeText: MutableState<String>,
    refreshToken: MutableIntState,
    refreshCarsInfo: State<() -> Unit>,
    result: SelectSingleResult
) {
    // Only the selected label is forwarded, and every other field of the result is ignored.
    applyEnergyType(
        service, energyTypeText, motorText, gearboxText, driveModeText,
        refreshToken, refreshCarsInfo, result.label
    )
}

private fun onDriveModeSelected(
    service: BillService,
    driveModeText: MutableState<String>,
    refreshToken: MutableIntState,
    refreshCarsInfo: State<() -> Unit>,
    result: SelectSingleResult
) {
    applyDriveMode(service, driveModeText, refreshToken, refreshCarsInfo, result.label)
}

private fun onMotorLabelSelected(
    service: BillService,
    labelText: MutableState<String>,
    motorText: MutableState<String>,
    gearboxText: MutableState<String>,
    engineText: MutableState<String>,
    refreshToken: MutableIntState,
    refreshCarsInfo: State<() -> Unit>,
    result: SelectThirdResult
) {
    applyMotorLabelSelection(
        service, labelText, motorText, gearboxText, engineText,
        refreshToken, refreshCarsInfo, result.label
    )
}

@Composable
private fun CarSystemContent(
    modifier: Modifier,
    showManualToggleRow: Boolean,
    isManualType: Boolean,
    disabled: Boolean,
    isSellCar: Boolean,
    carSystem: String,
    motorText: String,
    gearboxText: String,
    energyType: String,
    driveModeText: String,
    hasSystemInfo: Boolean,
    isElectric: Boolean,
    showMainDivider: Boolean,
    onToggleManual: () -> Unit,
    onCarSystemClick: () -> Unit,
    onCarSystemInput: (String) -> Unit,
    onManualInputFocusChange: (Boolean) -> Unit,
    onMotorClick: () -> Unit,
    onGearboxClick: () -> Unit,
    onEnergyTypeClick: () -> Unit,
    onDriveModeClick: () -> Unit
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Column(
            modifier = Modifier.background(colorResource(id = R.color.color_FFFFFF)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            CarSystemBrandRow(
                isManualType,
                disabled,
                isSellCar,
                carSystem,
                showManualToggleRow,
                onToggleManual,
                onCarSystemClick,
                onCarSystemInput,
                onManualInputFocusChange
            )
            if (showMainDivider) {
                CarSystemDivider(15, 15, R.color.color_F0F0F0)
            }
        }

        // The two sub rows never show together. With system info, electric cars get energy type
        // and drive mode and all others get motor and gearbox. Without system info, neither row
        // appears.
        if (hasSystemInfo && !isElectric) {
            CarSystemSubRow("发动机/变速箱") {
                // The fourth argument is true only while the motor text still equals the "请选择"
                // placeholder.
                MotorGearboxSlot(
                    motorText,
                    gearboxText,
                    isManualType,
                    motorText == "请选择",
                    onMotorClick,
                    onGearboxClick
                )
            }
        }
        if (hasSystemInfo && isElectric) {
            CarSystemSubRow("能源类型/驱动方式") {
                EnergyDriveSlot(
                    energyType,
                    driveModeText,
                    isManualType,
                    onEnergyTypeClick,
                    onDriveModeClick
                )
            }
        }
    }
}

// Brand row: a pressable header with the manual title and the brand slot laid out side by side.
@Composable
private fun CarSystemBrandRow(
    isManualType: Boolean,
    disabled: Boolean,
    isSellCar: Boolean,
    carSystem: String,
    showManualToggle: Boolean,
    onToggleManual: () -> Unit,
    onClick: () -> Unit,
    onInput: (String) -> Unit,
    onManualInputFocusChange: (Boolean) -> Unit) {
    // The same interaction source feeds both clickable and the pressed flag, so the row's
    // background tracks its own presses. With indication set to null, that colour swap is the only
    // press feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val pressedState = interactionSource.collectIsPressedWithQuickTapAsState()

    // The minimum height comes from displayService.getFontSize(56f) rather than a fixed 56.dp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = displayService.getFontSize(56f).dp)
            .background(
                colorResource(
                    if (pressedState.value) R.color.color_pressed
                    else R.color.color_FFFFFF
                )
            )
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(end = 15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The title shows its placeholder state only when carSystem is blank and the car is not a
        // sell car. A sell car never gets it, even when blank.
        CarSystemManualTitle(
            isManualType = isManualType,
            isPlaceholderState = carSystem.isBlank() && !isSellCar,
            showManualToggle = showManualToggle,
            onToggleManual = onToggleManual
        )
        // weight(1f) gives the slot all width left after the title.
        BrandCarSystemSlot(
            isManualType = isManualType,
            disabled = disabled,
            carSystem = carSystem,
            onInput = onInput,
            onManualInputFocusChange = onManualInputFocusChange,
            modifier = Modifier
                .weight(1f)
                .padding(start = 5.dp)
        )
    }
}

@Composable
private fun BrandCarSystemSlot(
    isManualType: Boolean,
    disabled: Boolean,
    carSystem: String,
    onInput: (String) -> Unit,
    onFocusChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembered without a key, so this holds the live selection across recompositions. The
    // LaunchedEffect below handles outside changes to carSystem.
    var state by remember {
        mutableStateOf(TextFieldValue(carSystem, TextRange.Zero))
    }
    // Keep the editable value in sync when the car system changes from outside
    LaunchedEffect(carSystem) {
        // Comparing the text first matters because onInput echoes each edit back as carSystem.
        // Without the check, typing would rebuild the value and move the cursor to the start on
        // every keystroke.
        if (state.text != carSystem) {
            // An outside change replaces the text and puts the cursor back at the start.
            state = TextFieldValue(carSystem, TextRange.Zero)
        }
    }

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Manual entry is editable only when not disabled. A disabled manual slot falls through to
        // the read-only Text, which shows "请选择" when blank.
        if (isManualType && !disabled) {
            BasicTextField(
                value = state,
                onValueChange = { next ->
                    if (canApplyManualCarSystemChange(next.text, state.text)) {
                        // An edit rejected by canApplyManualCarSystemChange is dropped. The field
                        // keeps its previous value and onInput is not called.
                        state = next
                        onInput(next.text)
                    }
                },
                modifier = Modifier
                    .weight(1f)
                    .onFocusChanged { onFocusChange(it.isFocused) }
                    .heightIn(min = 33.dp),
                textStyle = TextStyle(
                    color = carSystemInputColor(carSystem),
                    fontSize = displayService.getFontSize(16f).sp,
                    fontWeight = if (carSystem.isBlank()) FontWeight.Normal else FontWeight.Bold,
                    textAlign = TextAlign.End,
                    lineHeight = (displayService.getFontSize(16f) + 3).sp,
                ),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                singleLine = false,
                decorationBox = { innerTextField ->
                    Box(
                        modifier = Modifier.fillMaxWidth(),
                        contentAlignment = Alignment.CenterEnd,
                    ) {
                        // The placeholder depends on carSystem, not the local state, so it shows
                        // only while the parent's value is blank.
                        if (carSystem.isBlank()) {
                            Text(
                                text = "请手动填写",
                                color = colorResource(R.color.color_A9A9A9),
                                fontSize = displayService.getFontSize(16f).sp,
                                textAlign = TextAlign.End,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                        }
                        // Drawn after the placeholder so the input sits on top of it in the same
                        // end-aligned Box.
                        innerTextField()
                    }
                },
            )
        } else {
            Text(
                text = carSystem.ifBlank { "请选择" },
                modifier = Modifier.weight(1f),
                color = carSystemInputColor(carSystem),
                fontSize = displayService.getFontSize(16f).sp,
                fontWeight = if (carSystem.isBlank()) FontWeight.Normal else FontWeight.Bold,
                textAlign = TextAlign.End,
                lineHeight = (displayService.getFontSize(16f) + 2).sp,
            )
        }
        // The trailing icon appears only for the non-manual type. Both manual states show none.
        if (!isManualType) {
            Icon(
                symbol = "\ueac3",
                iconSize = 14f,
                iconColor = colorResource(R.color.color_8B8B8B),
                modifier = Modifier.padding(start = 5.dp),
            )
        }
    }
}

@Composable
private fun CarSystemSubRow(
    label: String,
    content: @Composable RowScope.() -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = getDisplayService().getFontSize(32f).dp)
            .background(colorResource(R.color.color_F0F0F0))
            .padding(start = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            fontSize = getDisplayService().getFontSize(14f).sp,
            color = colorResource(R.color.color_8B8B8B),
        )
        content()
    }
}

@Composable
private fun RowScope.MotorGearboxSlot(
    motor: String,
    gearbox: String,
    hasValue: Boolean,
    isWaitingFill: Boolean,
    onPickMotor: () -> Unit,
    onPickGearbox: () -> Unit,
) {
    // weight(1f) gives this slot the row width left after the label.
    BoxWithConstraints(modifier = Modifier.weight(1f)) {
        val density = LocalDensity.current
        // This is the width left after reserving 73.dp. It is clamped at zero so a very narrow
        // slot gives 0 instead of a negative width.
        val availableWidthPx =
            with(density) {
                (maxWidth - 73.dp)
                    .coerceAtLeast(0.dp)
                    .toPx()
            }
        val measurer = rememberTextMeasurer()
        val mainFontSizePx: Float = getDisplayService().getFontSize(14f)
        // The motor is highlighted only when it has a value and is waiting to be filled.
        val displayWaitingFill = hasValue && isWaitingFill
        val motorWidthPx =
            measurer
                .measure(
                    text = motor,
                    style =
                        TextStyle(
                            fontSize = mainFontSizePx.sp,
                            fontWeight =
                                if (!displayWaitingFill &&
                                    motor.isNotBlank() &&
                                    !motor.equals("/")
                                ) {
                                    FontWeight.Bold
                                } else {
                                    FontWeight.Normal
                                },
                        ),
                    softWrap = false,
                    maxLines = 1,
                ).size.width
                .toFloat()
        val gearboxWidthPx =
            measurer
                .measure(
                    text = gearbox,
                    style =
                        TextStyle(
                            fontSize = mainFontSizePx.sp,
                            fontWeight =
                                if (gearbox.isNotBlank() && !gearbox.equals("/")) {
                                    FontWeight.Bold
                                } else {
                                    FontWeight.Normal
                                },
                        ),
                    softWrap = false,
                    maxLines = 1,
                ).size.width
                .toFloat()
        // Shrink both labels together when they don't fit the remaining width
        val scale =
            if (motorWidthPx + gearboxWidthPx <= availableWidthPx ||
                motorWidthPx + gearboxWidthPx <= 0f
            ) {
                1f
            } else {
                ((availableWidthPx / (motorWidthPx + gearboxWidthPx)) * 0.98f).coerceIn(0.1f, 1f)
            }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PickerTextButton(
                text = motor,
                highlight = displayWaitingFill,
                enabled = true,
                onClick = onPickMotor,
                scale = scale,
                modifier = Modifier.padding(start = 10.dp, end = 5.dp),
            )
            PickerTextButton(
                text = gearbox,
                highlight = false,
                enabled = true,
                onClick = onPickGearbox,
                scale = scale,
                modifier = Modifier.padding(start = 5.dp, end = 13.dp),
            )
        }
    }
}

@Composable
private fun RowScope.EnergyDriveSlot(
    energyType: String,
    driveModeText: String,
    isManualType: Boolean,
    onEnergyTypeClick: () -> Unit,
    onDriveModeClick: () -> Unit
) {
    Row(
        modifier = Modifier.weight(1f),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A blank energy type always shows the prompt, but it is greyed only for manual entry.
        val energyDisplayText = if (energyType.isBlank()) "请选择" else energyType
        PickerTextButton(
            text = energyDisplayText,
            isPlaceholder = isManualType && energyType.isBlank(),
            onClick = onEnergyTypeClick
        )
        PickerTextButton(
            text = driveModeText,
            isPlaceholder = isManualType && driveModeText == "请选择",
            modifier = Modifier.padding(start = 10.dp, end = 13.dp),
            onClick = onDriveModeClick
        )
    }
}

@Composable
private fun PickerTextButton(
    text: String,
    isPlaceholder: Boolean,
    onClick: () -> Unit,
    textScale: Float = 1f,
    clipOverflow: Boolean = false,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier
            .height(32.dp)
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            color = colorResource(if (isPlaceholder) R.color.color_A9A9A9 else R.color.color_000000),
            fontSize = displayService.getFontSize(14f).times(textScale).sp,
            fontWeight = if (isPlaceholder || text.isBlank() || text == "/") FontWeight.Normal else FontWeight.Bold,
            overflow = if (clipOverflow) TextOverflow.Clip else TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1
        )
        Icon(
            modifier = Modifier.padding(start = 6.dp),
            symbol = "\uEAB5",
            iconSize = 14f,
            iconColor = colorResource(R.color.color_8B8B8B)
        )
    }
}

@Composable
private fun CarSystemDivider(startPadding: Int, endPadding: Int, lineColorResId: Int) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = startPadding.dp, end = endPadding.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Box(
            modifier = Modifier
                .weight(1f)
                .height(0.5f.dp)
                .background(colorResource(lineColorResId))
        )
    }
}

/**
 * Non-blank input gets the accent colour and blank input gets the placeholder grey.
 */
@Composable
private fun carSystemInputColor(value: String): Color =
    colorResource(if (value.isNotBlank()) R.color.color_A90000 else R.color.color_A9A9A9)

// Shortens the plug-in hybrid label; blank values fall back to a prompt or "/".
private fun resolveMotorText(carMotor: String, isManualType: Boolean): String {
    // The shortening runs first, but the blank checks below test the raw carMotor.
    val normalized = carMotor.replace("插电式混动", "插电式")
    return when {
        isManualType && carMotor.isBlank() -> "请选择"
        isManualType -> normalized
        carMotor.isBlank() -> "/"
        else -> normalized
    }
}

private fun resolveGearboxText(carGearbox: String, isManualType: Boolean): String =
    when {
        // A blank manual gearbox defaults to "自动" instead of a prompt, so this field never shows
        // as a placeholder.
        isManualType && carGearbox.isBlank() -> "自动"
        isManualType -> carGearbox
        carGearbox.isBlank() -> "/"
        else -> carGearbox
    }

private fun resolveDriveModeText(driveMode: String, isManualType: Boolean): String =
    when {
        isManualType && driveMode.isBlank() -> "请选择"
        isManualType -> driveMode
        driveMode.isBlank() -> "/"
        else -> driveMode
    }

// 发动机选择器默认选中项：[能量索引, 排量索引, 进气方式索引]
private fun buildMotorPickerDefaultValue(carType: String, carMotor: String, energyType: String): List<Int> {
    val energyLabel = resolveMotorEnergyLabel(carType, carMotor, energyType)
    val energyIndex = CarEnergyData.items
        .indexOfFirst { normalizeMotorEnergyLabel(it.label) == energyLabel }
        .takeIf { it >= 0 } ?: 0
    val gearboxItems = CarGearboxData.data.getOrNull(energyIndex) ?: emptyList()
    if (gearboxItems.isEmpty()) {
        return listOf(energyIndex, 0, 0)
    }
    val info = parseMotorCoreInfo(carMotor)
    // When the parsed displacement is blank or not in the list, this stays as the fifth entry if
    // the list has more than four, otherwise the first.
    var displacementIndex = if (gearboxItems.size > 4) 4 else 0
    if (info.displacement.isNotBlank()) {
        displacementIndex = gearboxItems
            .indexOfFirst { it.label == info.displacement }
            .takeIf { it >= 0 } ?: displacementIndex
    }
    // Only a T suffix selects 1; L and no suffix both give 0.
    val motorTypeIndex = if (info.motorType == "T") 1 else 0
    return listOf(energyIndex, displacementIndex, motorTypeIndex)
}

// 根据发动机文本推断能量类型，无法推断时回退到能量字段，最后默认汽油
private fun resolveMotorEnergyLabel(carType: String, carMotor: String, energyType: String): String {
    val motor = carMotor.trim()
    if (motor.isNotBlank()) {
        // The first entry of motorEnergyPrefixes that matches wins, with or without a space after
        // it, so "汽油1.5T" resolves to 汽油.
        val prefix = motorEnergyPrefixes.firstOrNull { motor == it || motor.startsWith(it) }
        if (prefix != null) {
            return normalizeMotorEnergyLabel(prefix)
        }
        val info = parseMotorCoreInfo(motor)
        // For 私家车, a readable displacement without an energy word means petrol, even if energyType
        // says otherwise.
        if (carType == "私家车" && info.displacement.isNotBlank()) {
            return "汽油"
        }
    }
    return normalizeMotorEnergyLabel(energyType.trim()).ifBlank { "汽油" }
}

private fun normalizeMotorEnergyLabel(energy: String): String {
    val label = energy.trim()
    return if (label == "插电式混合动力") "插电式混动" else label
}

// 解析发动机文本中的排量与进气方式（T/L）
private fun parseMotorCoreInfo(rawMotorText: String): MotorCoreInfo {
    // For example, "汽油 1.5 t" becomes "1.5T". The text is upper-cased before the suffix check, so
    // a lower-case t also counts as T.
    var core = stripEnergyPrefixFromMotor(rawMotorText)
        .replace(Regex("\\s+"), "")
        .uppercase(Locale.ROOT)
    if (core.isBlank()) {
        return MotorCoreInfo()
    }
    val motorType = when {
        core.endsWith("T") -> "T"
        core.endsWith("L") -> "L"
        else -> ""
    }
    if (motorType.isNotBlank()) {
        core = core.dropLast(1)
    }
    val displacement = core.takeIf { it.isNumericWithSingleDot() } ?: ""
    return MotorCoreInfo(displacement, motorType)
}

// 去掉发动机文本开头的能量类型
private fun stripEnergyPrefixFromMotor(rawMotorText: String): String {
    val text = rawMotorText.trim()
    if (text.isBlank()) {
        return ""
    }
    for (prefix in motorEnergyPrefixes) {
        if (text == prefix) {
            return ""
        }
        if (text.startsWith("$prefix ")) {
            return text.substring(prefix.length + 1).trim()
        }
        if (text.startsWith(prefix)) {
            val rest = text.substring(prefix.length).trim()
            if (rest.isNotBlank()) {
                return rest
            }
        }
    }
    return text
}

private fun String.isNumericWithSingleDot(): Boolean {
    if (isBlank()) {
        return false
    }
    var dotCount = 0
    for (ch in this) {
        if (ch == '.') {
            if (++dotCount > 1) {
                return false
            }
        } else if (!ch.isDigit()) {
            return false
        }
    }
    return true
}

private fun normalizeMotorLabelForBill(labelText: String, carType: String): String {
    val label = labelText.trim()
    if (label.isBlank()) {
        return ""
    }
    val cleaned = label.replace("-", "").replace("-", "")
    return (if (carType == "私家车") cleaned.replace("汽油", "") else cleaned).trim()
}

// 将发动机文本的能量前缀替换为新的能量类型
private fun rebaseCarMotorEnergy(carMotor: String, newEnergy: String, carType: String): String {
    val motor = carMotor.trim()
    if (motor.isBlank() || motor == "纯电动" || motor == "氢燃料") {
        return newEnergy
    }
    var remainder = motor
    var matchedEnergy = ""
    // Each option is tried in turn on the shrinking remainder, so several space-separated energy
    // words at the start can all be removed.
    for (energy in energyTypeOptions) {
        if (remainder.startsWith("$energy ")) {
            remainder = remainder.substring(energy.length + 1)
            matchedEnergy = energy
        }
    }
    var core = ""
    if (matchedEnergy.isBlank()) {
        for (energy in energyTypeOptions) {
            if (motor == energy) {
                matchedEnergy = energy
            }
        }
    } else {
        core = remainder
    }
    // Text with no known energy word keeps everything and gets the new energy prepended, even for
    // petrol 私家车.
    if (matchedEnergy.isBlank()) {
        return "$newEnergy $motor"
    }
    // Petrol 私家车 store the motor without an energy word; this may return an empty string.
    if (newEnergy == "汽油" && carType == "私家车") {
        return core
    }
    if (core.isNotBlank()) {
        return "$newEnergy $core"
    }
    return newEnergy
}

// 将 Map / JSONObject / JSON 字符串统一转换为 Map
private fun Any?.asCarSystemMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { it.key.toString() to it.value }
        is JSONObject -> {
            val map = LinkedHashMap<String, Any?>()
            val keys = keys()
            while (keys.hasNext()) {
                val key = keys.next()
                map[key] = opt(key)
            }
            map
        }
        is String -> runCatching { JSONObject(this).asCarSystemMap() }.getOrNull()
        else -> null
    }
}

// The same reader in the call form part of the page uses.
private fun asCarSystemString(value: Any?, defaultValue: String = ""): String = value.asCarSystemString(defaultValue)

private fun Any?.asCarSystemString(defaultValue: String = ""): String {
    val value = when {
        this == null || this == JSONObject.NULL -> defaultValue
        this is String -> this
        this is Number || this is Boolean -> toString()
        else -> defaultValue
    }
    return value.trim()
}

private fun Any?.asCarSystemBoolean(defaultValue: Boolean = false): Boolean {
    if (this == null || this == JSONObject.NULL) {
        return defaultValue
    }
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> when (lowercase(Locale.ROOT)) {
            "1", "true", "yes", "y" -> true
            "0", "false", "no", "n" -> false
            else -> defaultValue
        }
        else -> defaultValue
    }
}
