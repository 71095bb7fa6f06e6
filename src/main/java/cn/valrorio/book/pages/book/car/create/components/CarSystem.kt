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
