/*
 * Shows and edits the car-system part of a bill. It covers the picked brand and series, or free
 * text in "手动" mode. A second row shows engine and gearbox, or energy type and drive mode for
 * "纯电动" and "氢燃料" cars. CarSystem keeps its own state copies of the bill fields held by
 * BillService. Each user action first checks the permission flags, then writes the change into the
 * bill with updateBillSync, bumps refreshVersion and reports onModified. Three picker controllers
 * share one request counter, so only the last requested picker opens. Private helpers turn stored
 * motor text into default picker indexes and turn picker labels back into bill text.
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

/**
 * Route handed to onNavigate in "精准" mode. The argument map carries carType, billType, the live
 * bill and an onSelected callback that the opened page is expected to invoke.
 */
private const val CAR_SYSTEM_ROUTE = "pages/common/carsystem/carsystem"

private const val SWITCH_TEMPLATE_ROUTE = "pages/book/car/default-billtype/default-billtype"

/**
 * Options of the energy-type picker, opened with the current energyType as its value.
 * rebaseCarMotorEnergy walks the same list in this order to split an energy word off a motor
 * string.
 */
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

/**
 * Options of the drive-mode picker. The current driveMode is passed as the preselected value each
 * time it opens.
 */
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

/**
 * Energy words that may lead a motor string, matched either as the whole text or as its start. The
 * first match in list order wins, both in resolveMotorEnergyLabel and in
 * stripEnergyPrefixFromMotor.
 */
private val motorEnergyPrefixes = listOf("插电式混动", "纯电动", "氢燃料", "增程式", "柴油", "混动", "汽油", "CNG")

/**
 * Stateful entry point. The permission flags and the permission-denied handler default to
 * BillService, and all field values are seeded from billService.getBill(). Callers react through
 * the callbacks: onModified after any stored change, onCarSystemSelected after each return from
 * the selection page, and onManualInputFocusChange for the manual text field.
 */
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
    // Scope for the delayed picker openings and the auto-book callback. Its coroutines are
    // cancelled when this composable leaves the composition.
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    // Counter of picker-open requests. A delayed opening only goes ahead if no newer request has
    // bumped it in the meantime.
    var pickerOpenRequest by remember { mutableIntStateOf(0) }
    // Set to true by every picker-opening function and passed to
    // CustomKeyboardPanSuppressionEffect.
    var pickerPanSuppressed by remember { mutableStateOf(false) }
    // These wrappers let lambdas that outlive one composition call the newest callbacks passed in,
    // not the ones captured at first composition. Such lambdas include the onSelected closure
    // given to another page, launched coroutines and the dispose handler.
    val latestOnNavigate by rememberUpdatedState(onNavigate)
    val latestOnPermissionDenied by rememberUpdatedState(onPermissionDenied)
    rememberUpdatedState(onSwitchTemplateClick)
    val latestOnModified by rememberUpdatedState(onModified)
    val latestOnAutoBookApplied by rememberUpdatedState(onAutoBookApplied)
    val latestOnCarSystemSelected by rememberUpdatedState(onCarSystemSelected)
    val latestOnManualInputFocusChange by rememberUpdatedState(onManualInputFocusChange)
    // Remembered so each picker keeps its open state across recompositions. Each open function
    // closes the two other controllers first.
    val energyTypePicker = remember { SelectSingleController() }
    val driveModePicker = remember { SelectSingleController() }
    val motorPicker = remember { SelectThirdController() }
    CustomKeyboardPanSuppressionEffect(pickerPanSuppressed)

    // Each local copy starts from the bill. Blank carInfoType, carType, billType and carGearbox
    // fall back to "精准", "私家车", "二手车" and "自动"; the other fields stay blank. syncFromBill applies
    // the same defaults.
    var carInfoType by remember { mutableStateOf(billService.getBill().carInfoType.takeIf { it.isNotBlank() } ?: "精准") }
    var carType by remember { mutableStateOf(billService.getBill().carType.takeIf { it.isNotBlank() } ?: "私家车") }
    var billType by remember { mutableStateOf(billService.getBill().billType.takeIf { it.isNotBlank() } ?: "二手车") }
    var carSystem by remember { mutableStateOf(billService.getBill().carSystem) }
    var carBrandId by remember { mutableStateOf(billService.getBill().carBrandId) }
    var carSeriesIdValue by remember { mutableStateOf(billService.getBill().carSeriesId) }
    var carIdValue by remember { mutableStateOf(billService.getBill().carId) }
    var carMotor by remember { mutableStateOf(billService.getBill().carMotor) }
    var carGearbox by remember { mutableStateOf(billService.getBill().carGearbox.takeIf { it.isNotBlank() } ?: "自动") }
    var driveMode by remember { mutableStateOf(billService.getBill().driveMode) }
    var energyType by remember { mutableStateOf(billService.getBill().energyType) }
    // Snapshot used twice. openCarSystemPage stores the pre-navigation system here so onSelected
    // can detect a change. The mode toggle stores the picked system here so it can be restored
    // when leaving manual mode.
    var oldCarSystem by remember { mutableStateOf("") }
    // Seeded from the raw bill value without the "自动" default. openCarSystemPage and toggleGearbox
    // overwrite it before it is compared.
    var oldCarGearbox by remember { mutableStateOf(billService.getBill().carGearbox) }
    // Incremented after every stored change. It is read in the body, so a bump forces a
    // recomposition.
    var refreshVersion by remember { mutableIntStateOf(0) }

    // Any one missing permission disables the section. For example, canModifyInfo = false alone
    // makes every action call the permission-denied handler.
    val disabled = !(canModifyBasicInfo && canModifyInfo && overviewAuth)
    // A blank carInfoType counts as "精准", so only an explicit "手动" enables manual entry.
    val isManual = (carInfoType.ifBlank { "精准" }) == "手动"
    // When the section leaves the composition, focus is reported as lost, so the caller is not
    // left believing the manual field still holds focus.
    DisposableEffect(Unit) {
        onDispose {
            latestOnManualInputFocusChange(false)
        }
    }
    // The manual text field is only shown in manual mode when not disabled. Once either condition
    // fails, focus is reported as false. This also runs on first composition.
    LaunchedEffect(isManual, disabled) {
        if (!isManual || disabled) {
            latestOnManualInputFocusChange(false)
        }
    }
    // In manual mode the second row shows even before any text is typed. In "精准" mode it waits
    // until a system has been picked.
    val hasCarSystem = isManual || carSystem.isNotBlank()
    // These two energy types replace the engine/gearbox row with the energy-type/drive-mode row.
    val isElectric = energyType == "纯电动" || energyType == "氢燃料"
    // Passed to CarSystemContent in the showMainDivider slot. The divider under the brand row is
    // drawn only when no system is known or the car is electric.
    val motorDisabled = !hasCarSystem || isElectric

    // Re-reads every bill-backed copy with the same defaults as the initial values. The old*
    // snapshots and refreshVersion are left alone.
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

    // In manual mode the row is a text field, so a tap returns silently. Otherwise the current
    // system and gearbox are snapshotted before navigating, so onSelected can tell whether the
    // pick changed anything.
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
                "bill" to billService.getBill(),
                "onSelected" to {
                    // The selection page writes the pick into the bill handed over and passes
                    // nothing back, so the chosen values are re-read from the bill.
                    carSystem = billService.getBill().carSystem
                    carBrandId = billService.getBill().carBrandId
                    carSeriesIdValue = billService.getBill().carSeriesId
                    carIdValue = billService.getBill().carId
                    carMotor = billService.getBill().carMotor
                    driveMode = billService.getBill().driveMode
                    energyType = billService.getBill().energyType
                    // Same "自动" default as the initial value. Without it, a blank bill gearbox
                    // would compare unequal to a snapshot of "自动".
                    carGearbox = billService.getBill().carGearbox.ifBlank { "自动" }
                    // Picking the same system again with the same gearbox skips onModified and the
                    // refresh. onCarSystemSelected and the auto-book callback still run.
                    if (carSystem != oldCarSystem || carGearbox != oldCarGearbox) {
                        refreshVersion++
                        latestOnModified()
                    }
                    latestOnCarSystemSelected()
                    // Launched rather than called, so the auto-book callback runs after onSelected
                    // has returned. It is dropped if the section has left the composition.
                    scope.launch {
                        latestOnAutoBookApplied()
                    }
                }
            )
        )
    }

    // Typed text replaces the system and clears the three ids in both the local copies and the
    // bill, so the bill no longer points at a catalog entry. Clearing oldCarSystem means a later
    // switch back to "精准" restores an empty system.
    fun handleCarSystemInput(input: String) {
        if (disabled) {
            latestOnPermissionDenied()
            return
        }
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

    // Clears focus, which closes the manual field's keyboard, and closes the other two pickers
    // before opening this one.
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
        scope.launch {
            // Example: motor tapped, then energy tapped within 50 ms. Requests 1 and 2 are issued;
            // the first coroutine wakes, sees 2 ≠ 1 and does nothing, so only the energy picker
            // opens.
            delay(50)
            if (request == pickerOpenRequest) {
                // Default indexes are rebuilt from the current carType, carMotor and energyType on
                // every opening.
                motorPicker.open(buildMotorPickerDefaultValue(carType, carMotor, energyType))
            }
        }
    }

    // Flips between "自动" and "手动". Any other stored value also becomes "自动". The new value is
    // written straight to the bill and counts as a modification.
    fun toggleGearbox() {
        if (disabled) {
            latestOnPermissionDenied()
            return
        }
        carGearbox = if (carGearbox == "自动") "手动" else "自动"
        oldCarGearbox = carGearbox
        billService.updateBillSync(mutableMapOf<String, Any>("carGearbox" to carGearbox))
        refreshVersion++
        latestOnModified()
    }

    // Same close-others, delay and latest-request-wins sequence as openMotorPicker, preselecting
    // the current energyType.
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
                energyTypePicker.open(SelectSingleOpenParams(value = energyType, options = energyTypeOptions))
            }
        }
    }

    // Same sequence again for drive mode, preselecting the current driveMode.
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
                driveModePicker.open(SelectSingleOpenParams(value = driveMode, options = driveModeOptions))
            }
        }
    }

    // Keyed on the bill returned by the service. The local copies are reloaded on first
    // composition and whenever getBill() yields a value unequal to the previous key.
    LaunchedEffect(billService.getBill()) {
        syncFromBill()
    }

    // Read so that a bump of refreshVersion recomposes the displayed values.
    refreshVersion
    // System and energy type are shown raw. Motor, gearbox and drive mode go through resolvers
    // that replace blanks with a prompt in manual mode or "/" in "精准" mode.
    val displayCarSystem = carSystem
    val displayMotor = resolveMotorText(carMotor, isManual)
    val displayGearbox = resolveGearboxText(carGearbox, isManual)
    val displayEnergyType = energyType
    val displayDriveMode = resolveDriveModeText(driveMode, isManual)

    // Arguments are positional, so their order must match CarSystemContent's parameter list
    // exactly.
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
            // Mode toggle handler.
            if (disabled) {
                latestOnPermissionDenied()
            } else {
                // Example: a picked system "X" with a brand id is toggled to manual, so "X" is
                // saved. If the user then types, handleCarSystemInput clears the brand id and
                // oldCarSystem. Toggling back finds a blank brand id and restores "", the emptied
                // snapshot.
                if (!isManual) {
                    oldCarSystem = carSystem
                } else if (carBrandId.isBlank()) {
                    carSystem = oldCarSystem
                }
                // carInfoType and the possibly restored carSystem are written to the bill in one
                // update.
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

    // Confirming an energy type stores only energyType. carMotor is left as it was.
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

    // Confirming a motor normalizes the picker label before storing it. A result of "纯电动" or "氢燃料"
    // also overwrites energyType, which makes isElectric true and swaps in the energy/drive-mode
    // row. Both fields are written together so the bill matches the local copies.
    SelectThird(
        controller = motorPicker,
        onConfirm = { result ->
            carMotor = normalizeMotorLabelForBill(result.label, carType)
            if (carMotor == "纯电动" || carMotor == "氢燃料") {
                energyType = carMotor
            }
            billService.updateBillSync(
                mutableMapOf<String, Any>("carMotor" to carMotor, "energyType" to energyType)
            )
            refreshVersion++
            latestOnModified()
        }
    )
}

/**
 * Stateless layout. The brand row is always shown. Below it comes at most one sub-row:
 * engine/gearbox when system info exists and the car is not electric, or energy/drive mode when it
 * exists and the car is electric.
 */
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
            // The 0.5 dp divider is inset 15 dp on both sides.
            if (showMainDivider) {
                CarSystemDivider(15, 15, R.color.color_F0F0F0)
            }
        }

        if (hasSystemInfo && !isElectric) {
            // resolveMotorText yields "请选择" only for a blank motor in manual mode, so the
            // waiting-fill flag is set only there.
            CarSystemSubRow("发动机/变速箱") {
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
    // The press state tints the whole row, and indication is null, so this tint is the only press
    // feedback. A tap anywhere on the row calls onClick, which does nothing in manual mode.
    val interactionSource = remember { MutableInteractionSource() }
    val pressedState = interactionSource.collectIsPressedWithQuickTapAsState()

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
        // The required marker shows while no system is set, except on sell-car bills.
        CarSystemManualTitle(
            isManualType = isManualType,
            showRequired = carSystem.isBlank() && !isSellCar,
            showManualToggle = showManualToggle,
            onToggleManual = onToggleManual
        )
        // weight(1f) gives the slot all of the row width left after the title.
        BrandCarSystemSlot(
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

/**
 * Shows an editable field in manual mode when not disabled. Otherwise it shows read-only text,
 * with a trailing icon only in "精准" mode.
 */
@Composable
private fun BrandCarSystemSlot(
    isManualType: Boolean,
    disabled: Boolean,
    carSystem: String,
    onInput: (String) -> Unit,
    onFocusChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Local TextFieldValue keeps the cursor and selection between keystrokes. A new value is
    // created with the cursor at position 0.
    var state by remember {
        mutableStateOf(TextFieldValue(carSystem, TextRange.Zero))
    }
    // Keep the editable value in sync when the car system changes from outside
    LaunchedEffect(carSystem) {
        // After typing, onInput makes carSystem equal to the field text, so this check skips the
        // reset and the cursor is not thrown back to the start on every keystroke.
        if (state.text != carSystem) {
            state = TextFieldValue(carSystem, TextRange.Zero)
        }
    }

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (isManualType && !disabled) {
            BasicTextField(
                value = state,
                onValueChange = { next ->
                    if (canApplyManualCarSystemChange(next.text, state.text)) {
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
                        // The hint depends on the committed carSystem, not the field text. It is
                        // drawn end-aligned beneath the inner field.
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
                        innerTextField()
                    }
                },
            )
        } else {
            // Shown in "精准" mode and in manual mode when disabled. A blank system reads "请选择".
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
        // The icon only appears in "精准" mode, where a row tap navigates.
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

/**
 * Grey sub-row with its label at the start. The slot content receives the RowScope so it can take
 * the remaining width with weight.
 */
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

/**
 * Measures both labels at the base 14 font size and scales them together so engine and gearbox fit
 * on one line. hasValue receives the caller's manual-mode flag.
 */
@Composable
private fun RowScope.MotorGearboxSlot(
    motor: String,
    gearbox: String,
    hasValue: Boolean,
    isWaitingFill: Boolean,
    onPickMotor: () -> Unit,
    onPickGearbox: () -> Unit,
) {
    BoxWithConstraints(modifier = Modifier.weight(1f)) {
        val density = LocalDensity.current
        // Width left for the two texts after subtracting a fixed 73 dp. Of that, 45 dp is the
        // paddings (10+5+5+13) and icon gaps (6+6); the rest covers the icons. Clamped so it never
        // goes negative.
        val availableWidthPx =
            with(density) {
                (maxWidth - 73.dp)
                    .coerceAtLeast(0.dp)
                    .toPx()
            }
        val measurer = rememberTextMeasurer()
        val mainFontSizePx: Float = getDisplayService().getFontSize(14f)
        // The motor is drawn as a grey placeholder only when both flags hold, that is, manual mode
        // with the "请选择" prompt.
        val displayWaitingFill = hasValue && isWaitingFill
        // The font weight here follows PickerTextButton's own rule, so the measured width matches
        // what is drawn.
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
        // The gearbox button is never a placeholder, so only blank and "/" measure as normal
        // weight.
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
                isPlaceholder = displayWaitingFill,
                onClick = onPickMotor,
                textScale = scale,
                modifier = Modifier.padding(start = 10.dp, end = 5.dp),
            )
            PickerTextButton(
                text = gearbox,
                isPlaceholder = false,
                onClick = onPickGearbox,
                textScale = scale,
                modifier = Modifier.padding(start = 5.dp, end = 13.dp),
            )
        }
    }
}

/**
 * Energy type and drive-mode buttons aligned to the end. Grey placeholder styling applies only in
 * manual mode; in "精准" mode a blank energy type still shows "请选择" in normal colors.
 */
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

/**
 * Fixed 32 dp high tap target. The font is the display-scaled 14 multiplied by textScale. Text is
 * bold unless it is a placeholder, blank or "/".
 */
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
 * Filled values use color_A90000 and blank ones color_A9A9A9, both for the editable field and for
 * the read-only text.
 */
@Composable
private fun carSystemInputColor(value: String): Color =
    colorResource(if (value.isNotBlank()) R.color.color_A90000 else R.color.color_A9A9A9)

// Shortens the plug-in hybrid label; blank values fall back to a prompt or "/".
private fun resolveMotorText(carMotor: String, isManualType: Boolean): String {
    // Example: "插电式混动 1.5T" is shown as "插电式 1.5T". The stored value is left unchanged.
    val normalized = carMotor.replace("插电式混动", "插电式")
    return when {
        isManualType && carMotor.isBlank() -> "请选择"
        isManualType -> normalized
        carMotor.isBlank() -> "/"
        else -> normalized
    }
}

/**
 * Manual mode shows "自动" for a blank gearbox, matching the default used when reading the bill.
 * "精准" mode shows "/".
 */
private fun resolveGearboxText(carGearbox: String, isManualType: Boolean): String =
    when {
        isManualType && carGearbox.isBlank() -> "自动"
        isManualType -> carGearbox
        carGearbox.isBlank() -> "/"
        else -> carGearbox
    }

/**
 * Blank drive mode reads "请选择" in manual mode and "/" in "精准" mode. Any stored value is shown as
 * is.
 */
private fun resolveDriveModeText(driveMode: String, isManualType: Boolean): String =
    when {
        isManualType && driveMode.isBlank() -> "请选择"
        isManualType -> driveMode
        driveMode.isBlank() -> "/"
        else -> driveMode
    }

// 发动机选择器默认选中项：[能量索引, 排量索引, 进气方式索引]
private fun buildMotorPickerDefaultValue(carType: String, carMotor: String, energyType: String): List<Int> {
    // Example: carMotor "汽油 1.5T" for "私家车". The energy label is "汽油" and the core parses to
    // ("1.5", "T"). The result is [index of "汽油" or 0, index of "1.5" or the default, 1].
    val energyLabel = resolveMotorEnergyLabel(carType, carMotor, energyType)
    // Catalog labels are normalized the same way before comparing. If nothing matches, the first
    // energy is used.
    val energyIndex = CarEnergyData.items
        .indexOfFirst { normalizeMotorEnergyLabel(it.label) == energyLabel }
        .takeIf { it >= 0 } ?: 0
    // CarGearboxData.data is read at the same index as CarEnergyData.items. A missing or empty
    // column returns [energyIndex, 0, 0].
    val gearboxItems = CarGearboxData.data.getOrNull(energyIndex) ?: emptyList()
    if (gearboxItems.isEmpty()) {
        return listOf(energyIndex, 0, 0)
    }
    val info = parseMotorCoreInfo(carMotor)
    // Without a matching displacement, the fifth entry is preselected when the column has more
    // than four items, otherwise the first.
    var displacementIndex = if (gearboxItems.size > 4) 4 else 0
    if (info.displacement.isNotBlank()) {
        displacementIndex = gearboxItems
            .indexOfFirst { it.label == info.displacement }
            .takeIf { it >= 0 } ?: displacementIndex
    }
    // Only a trailing "T" selects index 1. "L" and no suffix both give 0.
    val motorTypeIndex = if (info.motorType == "T") 1 else 0
    return listOf(energyIndex, displacementIndex, motorTypeIndex)
}

// 根据发动机文本推断能量类型，无法推断时回退到能量字段，最后默认汽油
private fun resolveMotorEnergyLabel(carType: String, carMotor: String, energyType: String): String {
    // A leading energy word decides directly.
    val motor = carMotor.trim()
    if (motor.isNotBlank()) {
        val prefix = motorEnergyPrefixes.firstOrNull { motor == it || motor.startsWith(it) }
        if (prefix != null) {
            return normalizeMotorEnergyLabel(prefix)
        }
        val info = parseMotorCoreInfo(motor)
        // For "私家车", normalizeMotorLabelForBill removes "汽油" from stored labels. A bare
        // displacement such as "1.5T" is therefore read as "汽油".
        if (carType == "私家车" && info.displacement.isNotBlank()) {
            return "汽油"
        }
    }
    // Falls back to the bill's energy type, and to "汽油" when that is blank too.
    return normalizeMotorEnergyLabel(energyType.trim()).ifBlank { "汽油" }
}

/**
 * Maps the long form "插电式混合动力" to "插电式混动" so catalog labels compare equal to motorEnergyPrefixes
 * entries and stored text.
 */
private fun normalizeMotorEnergyLabel(energy: String): String {
    val label = energy.trim()
    return if (label == "插电式混合动力") "插电式混动" else label
}

// 解析发动机文本中的排量与进气方式（T/L）
private fun parseMotorCoreInfo(rawMotorText: String): MotorCoreInfo {
    // The energy word is removed, all whitespace dropped and the text uppercased, so "1.5 t" and
    // "1.5T" parse alike.
    var core = stripEnergyPrefixFromMotor(rawMotorText)
        .replace(Regex("\\s+"), "")
        .uppercase(Locale.ROOT)
    if (core.isBlank()) {
        return MotorCoreInfo()
    }
    // Examples: "1.5T" gives ("1.5", "T"), "2.0L" gives ("2.0", "L"), and "V6" gives no type and
    // no displacement because "V6" is not numeric.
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
    // Example: "汽油 1.5T" and "汽油1.5T" both yield "1.5T", while "汽油" alone yields "". Text with no
    // known prefix comes back trimmed.
    val text = rawMotorText.trim()
    if (text.isBlank()) {
        return ""
    }
    for (prefix in motorEnergyPrefixes) {
        if (text == prefix) {
            return ""
        }
        // A prefix followed by a space is cut together with that space.
        if (text.startsWith("$prefix ")) {
            return text.substring(prefix.length + 1).trim()
        }
        // A prefix glued to the core, as in "混动2.0T", is cut as well. If nothing follows it, the
        // loop goes on to the next prefix.
        if (text.startsWith(prefix)) {
            val rest = text.substring(prefix.length).trim()
            if (rest.isNotBlank()) {
                return rest
            }
        }
    }
    return text
}

/**
 * True for digits with at most one dot, for example "1.5" or "2". "1.5.0" and "1.5T" are false,
 * and blank text is false.
 */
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

/**
 * Trims the picker label and removes "-". For "私家车" it also deletes every "汽油" and trims again, so
 * "汽油 1.5T" is stored as "1.5T".
 */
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
    // Blank motors and motors that are just "纯电动" or "氢燃料" become the new energy word as is.
    val motor = carMotor.trim()
    if (motor.isBlank() || motor == "纯电动" || motor == "氢燃料") {
        return newEnergy
    }
    var remainder = motor
    var matchedEnergy = ""
    // Strips an "energy + space" prefix from the motor text and records which energy it was.
    for (energy in energyTypeOptions) {
        if (remainder.startsWith("$energy ")) {
            remainder = remainder.substring(energy.length + 1)
            matchedEnergy = energy
        }
    }
    var core = ""
    if (matchedEnergy.isBlank()) {
        // Without such a prefix, only an exact energy word counts as a match, leaving the core
        // empty.
        for (energy in energyTypeOptions) {
            if (motor == energy) {
                matchedEnergy = energy
            }
        }
    } else {
        core = remainder
    }
    if (matchedEnergy.isBlank()) {
        // Unrecognized text keeps its content behind the new energy. For example, ("1.5T", "混动",
        // any car type) gives "混动 1.5T".
        return "$newEnergy $motor"
    }
    // For "私家车", "汽油" is left out of the text and the core is returned alone, matching how
    // normalizeMotorLabelForBill stores such motors.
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
    // Map keys are turned into strings. A JSONObject is copied in key order with opt values, so
    // nested values keep their JSON types. A string is parsed as a JSON object, and parse failures
    // give null.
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
@JvmName("asCarSystemStringOf")
private fun asCarSystemString(value: Any?, defaultValue: String = ""): String = value.asCarSystemString(defaultValue)

/**
 * Compiles to the same JVM signature as the wrapper above, so that wrapper needs its own JvmName.
 */
private fun Any?.asCarSystemString(defaultValue: String = ""): String {
    // null and JSONObject.NULL give the default. Strings, numbers and booleans become text, for
    // example 3 becomes "3". Any other type gives the default, and the result is trimmed in every
    // case.
    val value = when {
        this == null || this == JSONObject.NULL -> defaultValue
        this is String -> this
        this is Number || this is Boolean -> toString()
        else -> defaultValue
    }
    return value.trim()
}

/**
 * Numbers are truncated first, so 0.5 reads as false. Strings match case-insensitively but
 * untrimmed, so " true" falls back to the default.
 */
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
