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
import cn.valrorio.common.components.SelectSingle
import cn.valrorio.common.components.SelectSingleController

private const val TRUCK_CAR_SYSTEM_ROUTE = "pages/common/carsystem/carsystem"
private const val TRUCK_SWITCH_TEMPLATE_ROUTE = "pages/book/car/default-billtype/default-billtype"

@Composable
fun TruckSystem(
    billService: BillService = BillService.getInstance(),
    modifier: Modifier = Modifier,
    isSellCar: Boolean = false,
    canModifyBasicInfo: Boolean = billService.canModifyBasicInfo(),
    canModifyInfo: Boolean = billService.canModifyInfo(),
    overviewAuth: Boolean = billService.overviewAuth(),
    onNavigate: (route: String, params: Map<String, Any?>) -> Unit = { _, _ -> },
    onPermissionDenied: () -> Unit = {
        PermissionUtils.showPermisson(billService.getContext())
    },
    onSwitchTemplateClick: ((Map<String, Any?>) -> Unit)? = null,
    onModified: () -> Unit = {},
    onTextInputModified: () -> Unit = onModified,
    onAutoBookApplied: () -> Unit = {},
    onCarSystemSelected: () -> Unit = {},
    onManualInputFocusChange: (Boolean) -> Unit = {},
) {
    // Effects and long-lived lambdas read these wrappers, so a new callback from the caller is
    // used without restarting any effect.
    val latestOnNavigate by rememberUpdatedState(onNavigate)
    val latestOnPermissionDenied by rememberUpdatedState(onPermissionDenied)
    val latestOnSwitchTemplateClick by rememberUpdatedState(onSwitchTemplateClick)
    val latestOnModified by rememberUpdatedState(onModified)
    val latestOnTextInputModified by rememberUpdatedState(onTextInputModified)
    val latestOnAutoBookApplied by rememberUpdatedState(onAutoBookApplied)
    val latestOnCarSystemSelected by rememberUpdatedState(onCarSystemSelected)
    val latestOnManualInputFocusChange by rememberUpdatedState(onManualInputFocusChange)
    val scope = rememberCoroutineScope()
    val controller = remember { SelectSingleController() }
    var pickerKind by remember { mutableStateOf(TruckSystemPickerKind.None) }
    var carInfoType by remember {
        // A blank type falls back to "精准". The same fallback is repeated in isCustomSystem and in
        // the bill resync, so all three must stay in step.
        mutableStateOf(billService.bill.carInfoType.ifBlank { "精准" })
    }
    var carSystem by remember {
        mutableStateOf(billService.bill.carSystem)
    }
    var carBrandId by remember {
        mutableStateOf(billService.bill.carBrandId)
    }
    var carSeriesId by remember {
        mutableStateOf(billService.bill.carSeriesId)
    }
    var carId by remember {
        mutableStateOf(billService.bill.carId)
    }
    var truckType by remember {
        mutableStateOf(billService.bill.truckType)
    }
    var truckActuator by remember {
        mutableStateOf(billService.bill.truckActuator)
    }
    var horsepower by remember {
        mutableStateOf(billService.bill.horsepower)
    }
    var carMotor by remember {
        mutableStateOf(billService.bill.carMotor)
    }
    var carGearbox by remember {
        mutableStateOf(billService.bill.carGearbox)
    }
    var oldCarSystem by remember { mutableStateOf("") }
    var refreshVersion by remember { mutableIntStateOf(0) }
    // Missing any one of the three permissions locks the whole section. Actions that check this
    // flag then go to the permission-denied callback.
    val disabled = !canModifyBasicInfo || !canModifyInfo || !overviewAuth
    // Only "手动" counts as manual input. Every other value, blank included, is treated as "精准".
    val isCustomSystem = carInfoType.ifBlank { "精准" } == "手动"
    // In manual mode the section counts as filled even when carSystem is empty.
    val hasCarSystem = isCustomSystem || carSystem.isNotBlank()
    val hideFuel = truckType == "面包车/轻客" || truckType == "皮卡"

    // Reports focus as false both on entry and on leaving composition, so the caller never keeps a
    // focused flag from an earlier instance.
    DisposableEffect(Unit) {
        latestOnManualInputFocusChange(false)
        onDispose {
            latestOnManualInputFocusChange(false)
        }
    }

    // Reruns whenever either key changes. Leaving manual mode or losing permission clears the
    // focus flag.
    LaunchedEffect(isCustomSystem, disabled) {
        if (!isCustomSystem || disabled) {
            latestOnManualInputFocusChange(false)
        }
    }

    // Keyed on the bill reference, so local copies reload only when a different bill object is
    // set, not when fields of the same object change.
    LaunchedEffect(billService.bill) {
        carInfoType = billService.bill.carInfoType.ifBlank { "精准" }
        carSystem = billService.bill.carSystem
        carBrandId = billService.bill.carBrandId
        carSeriesId = billService.bill.carSeriesId
        carId = billService.bill.carId
        truckType = billService.bill.truckType
        truckActuator = billService.bill.truckActuator
        horsepower = billService.bill.horsepower
        carMotor = billService.bill.carMotor
        carGearbox = billService.bill.carGearbox
    }

    // Read so the content recomposes whenever the version is bumped.
    refreshVersion

    TruckSystemContent(
        modifier,
        isCustomSystem,
        disabled,
        isSellCar,
        carSystem,
        hasCarSystem,
        hideFuel,
        horsepower,
        truckActuator,
        truckType,
        carMotor,
        carGearbox,
        {
            if (disabled) {
                latestOnPermissionDenied()
            } else {
                // Flips between the two modes and writes the new mode straight back to the bill.
                carInfoType = if (isCustomSystem) "精准" else "手动"
                billService.bill.carInfoType = carInfoType
                refreshVersion++
                latestOnModified()
            }
        },
        ::openCarSystemPage,
        ::handleCarSystemInput,
        latestOnManualInputFocusChange,
        ::handleHorsepowerInput,
        { openPicker(TruckSystemPickerKind.TruckActuator) },
        { openPicker(TruckSystemPickerKind.TruckType) },
        { openPicker(TruckSystemPickerKind.CarMotor) },
        { openPicker(TruckSystemPickerKind.CarGearbox) },
    )

    // The result goes to whichever field the current pickerKind names. With None, the value is
    // dropped, but the version bump and onModified still run.
    SelectSingle(
        controller,
        onSelect = { result ->
            when (pickerKind) {
                TruckSystemPickerKind.TruckActuator -> {
                    truckActuator = result.value
                    billService.bill.truckActuator = result.value
                }
                TruckSystemPickerKind.TruckType -> {
                    truckType = result.value
                    billService.bill.truckType = result.value
                }
                TruckSystemPickerKind.CarMotor -> {
                    carMotor = result.value
                    billService.bill.carMotor = result.value
                }
                TruckSystemPickerKind.CarGearbox -> {
                    carGearbox = result.value
                    billService.bill.carGearbox = result.value
                }
                else -> Unit
            }
            pickerKind = TruckSystemPickerKind.None
            refreshVersion++
            latestOnModified()
        },
        onDismiss = { pickerKind = TruckSystemPickerKind.None },
    )
}
