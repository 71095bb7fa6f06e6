/*
 * Renders and edits the truck car-system section of a bill form, keeping a set of remembered
 * Compose states and the matching `billService.bill` fields in step. `TruckSystem` owns the states
 * and passes plain values to `TruckSystemContent`. Every edit then goes through a top-level helper
 * that first checks the disabled flag with `denyIfDisabled`, writes both the state and the bill,
 * and then bumps a refresh counter or calls a modified callback. Choosing a precise model
 * navigates to a selection page and waits for one `EventUtil` event, whose payload the
 * `asTruckSystem*` converters normalise. Drive, truck type, motor and gearbox use one shared
 * `SelectSingleController`, and `pickerKind` records which field the next confirm writes.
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
import cn.valrorio.common.components.SelectSingle
import cn.valrorio.common.components.SelectSingleController
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import cn.valrorio.common.components.SelectSingleOpenParams
import cn.valrorio.common.components.SelectSingleResult
import cn.valrorio.common.constants.BillData
import cn.valrorio.common.services.getBookService
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.colorResource
import cn.valrorio.book.R
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.unit.dp
import cn.valrorio.common.services.getDisplayService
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
import kotlin.text.isBlank
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.ui.text.input.KeyboardType
import cn.valrorio.common.services.displayService
import androidx.compose.ui.graphics.Color
import org.json.JSONObject

/**
 * Route of the car-system selection page; `openCarSystemPage` passes the same text as a literal
 * when it navigates.
 */
private const val TRUCK_CAR_SYSTEM_ROUTE = "pages/common/carsystem/carsystem"
/**
 * Route of the default bill-type page; `openSwitchTemplate` passes the same text as a literal.
 */
private const val TRUCK_SWITCH_TEMPLATE_ROUTE = "pages/book/car/default-billtype/default-billtype"

/**
 * The permission defaults are read from `billService` when the call site omits them, and any one
 * of them being false makes the whole section read-only. `onTextInputModified` defaults to
 * `onModified`, so horsepower typing reports through the same callback unless the caller passes a
 * separate one. `onSwitchTemplateClick` is optional; when it is null, no local template handler
 * exists.
 */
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
        billService.showReadonlyTip()
    },
    onSwitchTemplateClick: ((Map<String, Any?>) -> Unit)? = null,
    onModified: () -> Unit = {},
    onTextInputModified: () -> Unit = onModified,
    onAutoBookApplied: () -> Unit = {},
    onCarSystemSelected: () -> Unit = {},
    onManualInputFocusChange: (Boolean) -> Unit = {},
) {
    // The callbacks are wrapped with `rememberUpdatedState`, and the helpers take the `State`
    // objects rather than the lambdas. Closures that outlive one composition, such as the
    // `EventUtil` listener or the `SelectSingle` confirm, then read `.value` at call time and
    // reach the newest lambda instead of the one captured when they were created.
    val latestOnNavigateState = rememberUpdatedState(onNavigate)
    val latestOnPermissionDeniedState = rememberUpdatedState(onPermissionDenied)
    val latestOnPermissionDenied by latestOnPermissionDeniedState
    val latestOnSwitchTemplateClick by rememberUpdatedState(onSwitchTemplateClick)
    val latestOnModifiedState = rememberUpdatedState(onModified)
    val latestOnModified by latestOnModifiedState
    val latestOnTextInputModifiedState = rememberUpdatedState(onTextInputModified)
    val latestOnAutoBookAppliedState = rememberUpdatedState(onAutoBookApplied)
    val latestOnCarSystemSelectedState = rememberUpdatedState(onCarSystemSelected)
    val latestOnManualInputFocusChange by rememberUpdatedState(onManualInputFocusChange)
    // This scope is tied to the composition; `reloadAutoBookItems` launches on it, so auto-book
    // work is cancelled when this section leaves composition.
    val scope = rememberCoroutineScope()
    // One controller serves all four pickers. Which field a confirm targets is decided by
    // `pickerKind`, not by the controller.
    val controller = remember { SelectSingleController() }
    // Set by `openPicker` just before the dialog opens and reset to `None` on confirm or cancel. A
    // confirm that arrives while it is `None` writes no field but still refreshes.
    val pickerKindState = remember { mutableStateOf(TruckSystemPickerKind.None) }
    var pickerKind by pickerKindState
    // The blank-to-"精准" default here is the same one applied in the sync effect, `syncFromBill`
    // and `updateCarInfoType`. As a result the mode state does not start blank.
    val carInfoTypeState = remember {
        mutableStateOf(billService.bill.carInfoType.ifBlank { "精准" })
    }
    var carInfoType by carInfoTypeState
    // Each of these states is seeded once from the bill when first remembered. Later bill changes
    // reach them only through the keyed effect below or through the helpers that write both sides.
    val carSystemState = remember {
        mutableStateOf(billService.bill.carSystem)
    }
    var carSystem by carSystemState
    val carBrandIdState = remember {
        mutableStateOf(billService.bill.carBrandId)
    }
    var carBrandId by carBrandIdState
    val carSeriesIdState = remember {
        mutableStateOf(billService.bill.carSeriesId)
    }
    var carSeriesId by carSeriesIdState
    val carIdState = remember {
        mutableStateOf(billService.bill.carId)
    }
    var carId by carIdState
    val truckTypeState = remember {
        mutableStateOf(billService.bill.truckType)
    }
    var truckType by truckTypeState
    val truckActuatorState = remember {
        mutableStateOf(billService.bill.truckActuator)
    }
    var truckActuator by truckActuatorState
    val horsepowerState = remember {
        mutableStateOf(billService.bill.horsepower)
    }
    var horsepower by horsepowerState
    val carMotorState = remember {
        mutableStateOf(billService.bill.carMotor)
    }
    var carMotor by carMotorState
    val carGearboxState = remember {
        mutableStateOf(billService.bill.carGearbox)
    }
    var carGearbox by carGearboxState
    // Holds the last manually typed car-system name so that switching away from manual mode and
    // back can restore it. It starts empty and is not loaded from the bill, so a backup exists
    // only for edits made while this composable stays composed.
    val oldCarSystemState = remember { mutableStateOf("") }
    // Bumped after writes to bill fields that have no state here, such as `tonnageLevel`,
    // `carType` or `billType`. Reading it in the body makes those writes trigger a recomposition.
    val refreshVersionState = remember { mutableIntStateOf(0) }
    var refreshVersion by refreshVersionState
    // Example: `canModifyBasicInfo` = true, `canModifyInfo` = true, `overviewAuth` = false gives
    // disabled = true. Every edit path then calls the permission-denied callback instead of
    // writing.
    val disabled = !canModifyBasicInfo || !canModifyInfo || !overviewAuth
    // True only for mode "手动". It chooses the free-text field over the selection row, and it also
    // makes a row click skip navigation.
    val isCustomSystem = carInfoType.ifBlank { "精准" } == "手动"
    // In manual mode the sub-row appears even before a name is typed. In precise mode it appears
    // only once a car system is set. The value is passed on as `showSubInfo`.
    val hasCarSystem = isCustomSystem || carSystem.isNotBlank()
    // Passed as `isVanOrPickup`. For these two truck types the sub-row offers motor and gearbox
    // pickers instead of horsepower and drive.
    val hideFuel = truckType == "面包车/轻客" || truckType == "皮卡"

    // Reports the manual field as unfocused on entry and again on dispose. The parent therefore
    // does not keep a focused flag after this section leaves composition.
    DisposableEffect(Unit) {
        latestOnManualInputFocusChange(false)
        onDispose {
            latestOnManualInputFocusChange(false)
        }
    }

    // Once the mode leaves manual, or editing becomes disabled, the slot shows a read-only `Text`
    // instead of the field. This effect reports that the field no longer holds focus.
    LaunchedEffect(isCustomSystem, disabled) {
        if (!isCustomSystem || disabled) {
            latestOnManualInputFocusChange(false)
        }
    }

    // Restarts whenever the `bill` key differs from the previous one, and also runs once on entry.
    // It copies every mirrored field back into the states, with the same blank-mode default as
    // `syncFromBill`.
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

    // Binds the shared states once so that each picker click below only has to supply its kind.
    fun openPickerOf(kind: TruckSystemPickerKind) = openPicker(
        controller, disabled, latestOnPermissionDeniedState, pickerKindState, truckActuatorState,
        truckTypeState, carMotorState, carGearboxState, kind
    )

    // Arguments are positional and must follow `TruckSystemContent`'s parameter order.
    // `hasCarSystem` lands in `showSubInfo` and `hideFuel` in `isVanOrPickup`. The last four
    // lambdas are the actuator, type, motor and gearbox clicks, in that order.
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
            // Toggles the mode: while manual, the target is "精准"; from any other mode, the target
            // is "手动".
            updateCarInfoType(
                billService, disabled, latestOnPermissionDeniedState, carInfoTypeState, carBrandIdState,
                carSystemState, oldCarSystemState, truckTypeState, refreshVersionState, latestOnModifiedState,
                if (isCustomSystem) "精准" else "手动"
            )
        },
        {
            // `isCustomSystem` is passed as `skipNavigation`. In manual mode a row click therefore
            // only runs the permission check and hides the keyboard; it does not open the
            // selection page.
            openCarSystemPage(
                isCustomSystem, billService, disabled, latestOnPermissionDeniedState, refreshVersionState,
                latestOnModifiedState, scope, latestOnAutoBookAppliedState, oldCarSystemState, carSystemState,
                carBrandIdState, carSeriesIdState, carIdState, truckTypeState, truckActuatorState, horsepowerState,
                carMotorState, carGearboxState, latestOnCarSystemSelectedState, latestOnNavigateState
            )
        },
        { value ->
            handleCarSystemInput(
                billService, disabled, latestOnPermissionDeniedState, carSystemState, carBrandIdState,
                carSeriesIdState, carIdState, oldCarSystemState, value
            )
        },
        latestOnManualInputFocusChange,
        { value ->
            handleHorsepowerInput(
                billService, disabled, latestOnPermissionDeniedState, horsepowerState, latestOnTextInputModifiedState, value
            )
        },
        { openPickerOf(TruckSystemPickerKind.TruckActuator) },
        { openPickerOf(TruckSystemPickerKind.TruckType) },
        { openPickerOf(TruckSystemPickerKind.CarMotor) },
        { openPickerOf(TruckSystemPickerKind.CarGearbox) },
    )

    // The confirm writes `result.value` into both the chosen state and the bill. It then resets
    // the kind, bumps `refreshVersion` and reports the change. The refresh and the modified
    // callback run even when the kind was `None`.
    SelectSingle(
        controller,
        onConfirm = { result ->
            when (pickerKind) {
                TruckSystemPickerKind.TruckActuator -> {
                    truckActuator = result.value
                    billService.bill.truckActuator = result.value
                }
                TruckSystemPickerKind.TruckType -> {
                    truckType = result.value
                    billService.bill.truckType = result.value
                    // Choosing "牵引车" clears `tonnageLevel` only when it is "轻卡" or "微卡". Example:
                    // type 牵引车 with tonnage 微卡 gives tonnage ""; with any other tonnage, the
                    // tonnage is kept.
                    if (result.value == "牵引车" &&
                        (billService.bill.tonnageLevel == "轻卡" || billService.bill.tonnageLevel == "微卡")
                    ) {
                        billService.bill.tonnageLevel = ""
                    }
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
        onCancel = { pickerKind = TruckSystemPickerKind.None },
    )
}

private fun noopMapCallback(eventName: String, args: Map<*, *>) = Unit

/**
 * Shows the same read-only tip that `TruckSystem` uses as its default `onPermissionDenied`.
 */
private fun showReadonlyTipCallback(service: BillService) {
    service.showReadonlyTip()
}

private fun noopCallback() = Unit

private fun noopCallbackB() = Unit

private fun noopCallbackC() = Unit

private fun noopBooleanCallback(enabled: Boolean) = Unit

/**
 * These getters return the state's value at call time. A helper invoked later from a listener
 * therefore sees the current values, not those captured at composition.
 */
private fun readPickerKind(state: MutableState<TruckSystemPickerKind?>): TruckSystemPickerKind? = state.value

private fun readCarInfoType(state: MutableState<String>): String = state.value

private fun readCarSystem(state: MutableState<String>): String = state.value

private fun readCarBrandId(state: MutableState<String>): String = state.value

private fun readCarSeriesId(state: MutableState<String>): String = state.value

private fun readCarId(state: MutableState<String>): String = state.value

private fun readTruckType(state: MutableState<String>): String = state.value

private fun readTruckActuator(state: MutableState<String>): String = state.value

private fun readHorsepower(state: MutableState<String>): String = state.value

private fun readCarMotor(state: MutableState<String>): String = state.value

private fun readCarGearbox(state: MutableState<String>): String = state.value

private fun readManualCarSystemBackup(state: MutableState<String>): String = state.value

/**
 * Reads the counter through `intValue`, which avoids boxing the `Int`.
 */
private fun readRefreshCount(state: MutableIntState): Int = state.intValue

/**
 * Bumps the counter first, so the recomposition is scheduled, and then invokes the latest
 * callback. Example: a count of 3 becomes 4, then `onRefresh()` runs once.
 */
private fun markRefresh(
    refreshCount: MutableIntState,
    onRefresh: State<() -> Unit>
) {
    refreshCount.intValue = readRefreshCount(refreshCount) + 1
    onRefresh.value.invoke()
}

/**
 * Returns true, after calling `onDenied`, only when disabled. Every caller in this file returns at
 * once on true, so nothing is written.
 */
private fun denyIfDisabled(
    disabled: Boolean,
    onDenied: State<() -> Unit>
): Boolean {
    if (!disabled) {
        return false
    }

    onDenied.value.invoke()
    return true
}

private fun reloadAutoBookItems(
    service: BillService,
    scope: CoroutineScope,
    onAutoBookApplied: State<() -> Unit>
) {
    // A bill whose `billId` is positive returns here without reloading. Only ids of 0 or below
    // reach the auto-book step.
    if (service.bill.billId > 0L) {
        return
    }

    scope.launch {
        // `applyAutoBookItems` runs on `Dispatchers.IO`. After `withContext` returns, execution is
        // back in the scope's own context, where the callback is invoked.
        val applied = withContext(Dispatchers.IO) {
            applyAutoBookItems(service)
        }
        // The callback runs only when the apply step reports true. A false result leaves the form
        // untouched.
        if (applied) {
            onAutoBookApplied.value.invoke()
        }
    }
}

/**
 * Replies to the page that sent a selection. It fires only when the payload carries a non-blank
 * `ackEvent`. Every call in this file uses the default, so the reply carries `{"ok": true}`.
 */
private fun acknowledgeTemplateSelection(map: Map<String, Any?>, ok: Boolean = true) {
    val ackEvent = map["ackEvent"].asTruckSystemString()
    if (ackEvent.isNotBlank()) {
        EventUtil.fire(ackEvent, mapOf("ok" to ok))
    }
}

/**
 * Reloads every mirrored state from the bill. Mode, car system, the three ids, truck type, drive,
 * horsepower, motor and gearbox are copied, with a blank mode becoming "精准".
 */
private fun syncFromBill(
    service: BillService,
    carInfoTypeState: MutableState<String>,
    carSystemState: MutableState<String>,
    carBrandIdState: MutableState<String>,
    carSeriesIdState: MutableState<String>,
    carIdState: MutableState<String>,
    truckTypeState: MutableState<String>,
    truckActuatorState: MutableState<String>,
    horsepowerState: MutableState<String>,
    carMotorState: MutableState<String>,
    carGearboxState: MutableState<String>
) {
    val bill = service.bill
    val carInfoType = bill.carInfoType
    carInfoTypeState.value = if (carInfoType.isBlank()) "精准" else carInfoType
    carSystemState.value = bill.carSystem
    carBrandIdState.value = bill.carBrandId
    carSeriesIdState.value = bill.carSeriesId
    carIdState.value = bill.carId
    truckTypeState.value = bill.truckType
    truckActuatorState.value = bill.truckActuator
    horsepowerState.value = bill.horsepower
    carMotorState.value = bill.carMotor
    carGearboxState.value = bill.carGearbox
}

/**
 * Switches between the precise and manual modes. The order is: permission check, keyboard hide,
 * store the mode, park or restore the typed name, fill the manual defaults, then refresh.
 */
private fun updateCarInfoType(
    service: BillService,
    disabled: Boolean,
    onDenied: State<() -> Unit>,
    carInfoTypeState: MutableState<String>,
    carBrandIdState: MutableState<String>,
    carSystemState: MutableState<String>,
    manualCarSystemBackupState: MutableState<String>,
    truckTypeState: MutableState<String>,
    refreshCount: MutableIntState,
    onRefresh: State<() -> Unit>,
    infoType: String
) {
    if (denyIfDisabled(disabled, onDenied)) {
        return
    }

    // Closes the keyboard before the manual field may be replaced by the read-only label.
    Uni.hideKeyboard()
    val resolvedType = if (infoType.isBlank()) "精准" else infoType
    carInfoTypeState.value = resolvedType
    // The mode goes into the bill at once, so any later step that reads the bill sees the new
    // mode.
    service.bill.carInfoType = resolvedType

    // A typed car system without a picked brand is parked so it can be restored when switching back to manual.
    if (resolvedType != "手动" &&
        readCarBrandId(carBrandIdState).isBlank() &&
        readCarSystem(carSystemState).isNotBlank()
    ) {
        // The bill's `carSystem` is cleared along with the state, so leaving manual mode does not
        // keep a free-text name without a brand. Example: typed "X" with a blank brand id,
        // switching to 精准, gives backup "X" and `carSystem` "", and the toast asks for a precise
        // model.
        manualCarSystemBackupState.value = readCarSystem(carSystemState)
        carSystemState.value = ""
        service.bill.carSystem = ""
        Uni.showToast("请选择精准车型")
    }

    // The backup is restored only while the current name is blank. A model chosen in the meantime
    // therefore is not overwritten by the old typed text.
    if (resolvedType == "手动" &&
        readManualCarSystemBackup(manualCarSystemBackupState).isNotBlank() &&
        readCarSystem(carSystemState).isBlank()
    ) {
        carSystemState.value = readManualCarSystemBackup(manualCarSystemBackupState)
        service.bill.carSystem = readManualCarSystemBackup(manualCarSystemBackupState)
    }

    // Manual mode fills defaults only where the values are blank: truck type "载货车" and tonnage
    // "轻卡". Existing values are kept.
    if (resolvedType == "手动") {
        if (readTruckType(truckTypeState).isBlank()) {
            truckTypeState.value = "载货车"
            service.bill.truckType = readTruckType(truckTypeState)
        }
        if (service.bill.tonnageLevel.isBlank()) {
            service.bill.tonnageLevel = "轻卡"
        }
    }

    // With a non-blank manual name, the bill is marked modified on the service and the counter is
    // bumped. `onRefresh` is not invoked on this path.
    if (resolvedType == "手动" && readCarSystem(carSystemState).isNotBlank()) {
        service.markModified()
        refreshCount.intValue = readRefreshCount(refreshCount) + 1
        return
    }

    // Every other outcome bumps the counter and calls `onRefresh` through `markRefresh`.
    markRefresh(refreshCount, onRefresh)
}

/**
 * Applies one edit from the manual car-system field. A typed name clears the brand, series and car
 * ids in both the state and the bill, because they no longer describe the text. It also records
 * the text as the manual backup.
 */
private fun handleCarSystemInput(
    service: BillService,
    disabled: Boolean,
    onDenied: State<() -> Unit>,
    carSystemState: MutableState<String>,
    carBrandIdState: MutableState<String>,
    carSeriesIdState: MutableState<String>,
    carIdState: MutableState<String>,
    manualCarSystemBackupState: MutableState<String>,
    value: String
) {
    if (denyIfDisabled(disabled, onDenied)) {
        return
    }

    // Input is dropped when `canApplyManualCarSystemChange` rejects it, or when it equals the
    // stored name. An unchanged keystroke therefore neither clears ids nor marks the bill
    // modified.
    if (!canApplyManualCarSystemChange(value, readCarSystem(carSystemState)) ||
        value == readCarSystem(carSystemState)
    ) {
        return
    }

    carSystemState.value = value
    carBrandIdState.value = ""
    carSeriesIdState.value = ""
    carIdState.value = ""
    manualCarSystemBackupState.value = value
    service.bill.carSystem = value
    service.bill.carBrandId = ""
    service.bill.carSeriesId = ""
    service.bill.carId = ""
    // Only `markModified` runs here. Neither the counter nor the modified callback is touched, and
    // the `carSystemState` write alone causes the recomposition.
    service.markModified()
}

/**
 * Only non-blank values overwrite the bill. Example: `{"carType":"卡车货车","billType":""}` sets
 * `carType` and keeps the existing `billType`. A refresh follows in either case.
 */
private fun applyTemplateSelection(
    service: BillService,
    refreshCount: MutableIntState,
    onRefresh: State<() -> Unit>,
    map: Map<String, Any?>
) {
    val carType = map["carType"].asTruckSystemString()
    val billType = map["billType"].asTruckSystemString()
    if (carType.isNotBlank()) {
        service.bill.carType = carType
    }
    if (billType.isNotBlank()) {
        service.bill.billType = billType
    }
    markRefresh(refreshCount, onRefresh)
}

/**
 * Applies a full truck-model selection. The template fields go first, then the clearing of the
 * manual backup (the selected model replaces any typed name), then the states from the payload,
 * and finally the copy of the states and the spec fields into the bill.
 */
private fun applyTruckCarSystemSelection(
    service: BillService,
    refreshCount: MutableIntState,
    onRefresh: State<() -> Unit>,
    manualCarSystemBackupState: MutableState<String>,
    carSystemState: MutableState<String>,
    carBrandIdState: MutableState<String>,
    carSeriesIdState: MutableState<String>,
    carIdState: MutableState<String>,
    truckTypeState: MutableState<String>,
    truckActuatorState: MutableState<String>,
    horsepowerState: MutableState<String>,
    carMotorState: MutableState<String>,
    carGearboxState: MutableState<String>,
    onCarSystemChanged: State<() -> Unit>,
    map: Map<String, Any?>
) {
    applyTemplateSelection(service, refreshCount, onRefresh, map)
    // A missing `carInfo`, or one that cannot be converted, becomes an empty map. Every `carInfo`
    // read below then yields "".
    val carInfo = map["carInfo"].asTruckSystemMap() ?: emptyMap()
    manualCarSystemBackupState.value = ""

    carSystemState.value = map["carSystem"].asTruckSystemString()
    // The alternate key is used only when the primary key is missing, JSON null or not a scalar.
    // Example: `{"pinpaiId":"12"}` gives "12"; `{"carBrandId":"","pinpaiId":"12"}` gives "",
    // because an empty string is still a string.
    carBrandIdState.value = map["carBrandId"].asTruckSystemString(map["pinpaiId"].asTruckSystemString())
    carSeriesIdState.value = map["carSeriesId"].asTruckSystemString(map["chexiId"].asTruckSystemString())
    carIdState.value = map["carId"].asTruckSystemString(map["chexingId"].asTruckSystemString())
    // These three are read only from `carInfo`. A missing key writes "" and clears the previous
    // value.
    truckTypeState.value = carInfo["truckType"].asTruckSystemString()
    truckActuatorState.value = carInfo["truckActuator"].asTruckSystemString()
    horsepowerState.value = carInfo["horsepower"].asTruckSystemString()
    // The motor prefers a top-level `carMotor` and falls back to `carInfo.motorBrand`. The gearbox
    // likewise falls back to `carInfo.truckGearbox`.
    carMotorState.value = map["carMotor"].asTruckSystemString(carInfo["motorBrand"].asTruckSystemString())
    carGearboxState.value = map["carGearbox"].asTruckSystemString(carInfo["truckGearbox"].asTruckSystemString())

    // The bill takes the already-resolved state values, so the screen and the bill agree on the
    // fallback result.
    service.bill.carSystem = readCarSystem(carSystemState)
    service.bill.carBrandId = readCarBrandId(carBrandIdState)
    service.bill.carSeriesId = readCarSeriesId(carSeriesIdState)
    service.bill.carId = readCarId(carIdState)
    service.bill.truckType = readTruckType(truckTypeState)
    service.bill.truckActuator = readTruckActuator(truckActuatorState)
    service.bill.horsepower = readHorsepower(horsepowerState)
    // The spec fields come straight from `carInfo`, each defaulting to "". Specs left over from an
    // earlier model are therefore cleared when the new payload lacks them.
    service.bill.tonnageLevel = carInfo["tonnageLevel"].asTruckSystemString()
    service.bill.motorBrand = carInfo["motorBrand"].asTruckSystemString()
    service.bill.energyType = carInfo["energyType"].asTruckSystemString()
    service.bill.displacement = carInfo["displacement"].asTruckSystemString()
    service.bill.truckGearbox = carInfo["truckGearbox"].asTruckSystemString()
    service.bill.truckL = carInfo["truckL"].asTruckSystemString()
    service.bill.truckW = carInfo["truckW"].asTruckSystemString()
    service.bill.truckH = carInfo["truckH"].asTruckSystemString()
    service.bill.rearAxle = carInfo["rearAxle"].asTruckSystemString()
    service.bill.tractionWeight = carInfo["tractionWeight"].asTruckSystemString()
    service.bill.truckSeating = carInfo["truckSeating"].asTruckSystemString()
    service.bill.selfWeight = carInfo["selfWeight"].asTruckSystemString()
    service.bill.ratedWeight = carInfo["ratedWeight"].asTruckSystemString()
    service.bill.loadWeight = carInfo["loadWeight"].asTruckSystemString()
    service.bill.containerLength = carInfo["containerLength"].asTruckSystemString()
    service.bill.containerType = carInfo["containerType"].asTruckSystemString()
    service.bill.trailerType = carInfo["trailerType"].asTruckSystemString()
    service.bill.suspendType = carInfo["suspendType"].asTruckSystemString()
    service.bill.axlesNumber = carInfo["axlesNumber"].asTruckSystemString()
    service.bill.truckMeasure = carInfo["truckMeasure"].asTruckSystemString()
    service.bill.agitatorTank = carInfo["agitatorTank"].asTruckSystemString()
    service.bill.carMotor = readCarMotor(carMotorState)
    service.bill.carGearbox = readCarGearbox(carGearboxState)
    // `applyTemplateSelection` has already called `markRefresh` once. On this path the counter
    // advances by two and `onRefresh` runs twice.
    markRefresh(refreshCount, onRefresh)
    // The car-system-changed callback runs only when the selection left a non-blank name.
    if (readCarSystem(carSystemState).isNotBlank()) {
        onCarSystemChanged.value.invoke()
    }
}

/**
 * Opens the truck model picker page. The order is: permission check, keyboard hide, early return
 * in manual mode, registration of a listener under a fresh event name, and then navigation with
 * the current selection.
 */
private fun openCarSystemPage(
    skipNavigation: Boolean,
    service: BillService,
    readOnly: Boolean,
    onDenied: State<() -> Unit>,
    refreshCount: MutableIntState,
    onRefresh: State<() -> Unit>,
    scope: CoroutineScope,
    onAutoBookApplied: State<() -> Unit>,
    manualCarSystemBackupState: MutableState<String>,
    carSystemState: MutableState<String>,
    carBrandIdState: MutableState<String>,
    carSeriesIdState: MutableState<String>,
    carIdState: MutableState<String>,
    truckTypeState: MutableState<String>,
    truckActuatorState: MutableState<String>,
    horsepowerState: MutableState<String>,
    carMotorState: MutableState<String>,
    carGearboxState: MutableState<String>,
    onCarSystemChanged: State<() -> Unit>,
    navigate: State<(String, Map<String, Any?>) -> Unit>
) {
    if (denyIfDisabled(readOnly, onDenied)) {
        return
    }

    Uni.hideKeyboard()
    if (skipNavigation) {
        return
    }

    // The current time in milliseconds makes the event name differ from one opening to the next.
    // The page receives this name as both `event` and `callbackId`.
    val eventName = "car_create_updateTruckSystem_cb_${System.currentTimeMillis()}"
    // The variable is declared before `on` so the listener can capture the subscription id
    // returned by `on` and hand it to `off`.
    var callbackId = ""
    callbackId = EventUtil.on(eventName) { payload ->
        val result = payload.asTruckSystemMap() ?: emptyMap()
        // A template-only switch keeps the listener registered for the final selection.
        if (result["switchTemplateOnly"].asTruckSystemBoolean()) {
            // `asTruckSystemBoolean` accepts true, non-zero numbers, or strings such as "1" or
            // "yes". Such a payload updates only `carType` and `billType`, replies through
            // `ackEvent`, and reloads auto-book items for bills without a positive `billId`.
            applyTemplateSelection(service, refreshCount, onRefresh, result)
            acknowledgeTemplateSelection(result)
            reloadAutoBookItems(service, scope, onAutoBookApplied)
            return@on
        }

        // Falls back to the bill's current `carType` when the payload has none. Example: no
        // `carType` in the payload and `bill.carType` = "卡车货车" takes the truck branch.
        val carType = result["carType"].asTruckSystemString(service.bill.carType)
        if (carType == "卡车货车") {
            applyTruckCarSystemSelection(
                service = service,
                refreshCount = refreshCount,
                onRefresh = onRefresh,
                manualCarSystemBackupState = manualCarSystemBackupState,
                carSystemState = carSystemState,
                carBrandIdState = carBrandIdState,
                carSeriesIdState = carSeriesIdState,
                carIdState = carIdState,
                truckTypeState = truckTypeState,
                truckActuatorState = truckActuatorState,
                horsepowerState = horsepowerState,
                carMotorState = carMotorState,
                carGearboxState = carGearboxState,
                onCarSystemChanged = onCarSystemChanged,
                map = result
            )
        } else {
            // Non-truck payloads are handed to `applyCrossTemplateCarSystemSelection`, which
            // writes the bill. The local states are not reloaded here, so the screen follows
            // through the refresh below.
            applyCrossTemplateCarSystemSelection(service, result)
            markRefresh(refreshCount, onRefresh)
            if (service.bill.carSystem.isNotBlank()) {
                onCarSystemChanged.value.invoke()
            }
        }
        // The listener is removed only after a full selection. A template-only payload returned
        // earlier and leaves it registered.
        EventUtil.off(eventName, callbackId)
    }

    // The current ids go both at the top level and nested under "car". `carType` is fixed to
    // "卡车货车`, and a blank `billType` becomes "二手车". `selectCartype` is true only when `billId` is
    // 0 or below.
    navigate.value(
        "pages/common/carsystem/carsystem",
        mapOf(
            "carSystem" to readCarSystem(carSystemState),
            "carBrandId" to readCarBrandId(carBrandIdState),
            "carSeriesId" to readCarSeriesId(carSeriesIdState),
            "carId" to readCarId(carIdState),
            "carType" to "卡车货车",
            "billType" to service.bill.billType.ifBlank { "二手车" },
            "selectCartype" to (service.bill.billId <= 0L),
            "event" to eventName,
            "callbackId" to eventName,
            "car" to mapOf(
                "carSystem" to readCarSystem(carSystemState),
                "carBrandId" to readCarBrandId(carBrandIdState),
                "carSeriesId" to readCarSeriesId(carSeriesIdState),
                "carId" to readCarId(carIdState)
            )
        )
    )
}

/**
 * 卡车体系切换模板默认取 `service.bill.billType`；非空白则透传，空白则回落到 "二手车"。
 *
 * 逻辑：当前账单的 billType 非空且非空白时作为模板 billType，否则默认 "二手车"。
 */
private fun openSwitchTemplate(
    service: BillService,
    disabled: Boolean,
    onDisabledState: State<() -> Unit>,
    onLocalSwitchTemplateState: State<((Map<String, Any?>) -> Unit)?>,
    refreshTickState: MutableIntState,
    onRefreshState: State<() -> Unit>,
    scope: CoroutineScope,
    onReloadAutoBookItemsState: State<() -> Unit>,
    onMapCallbackState: State<(String, Map<String, Any?>) -> Unit>,
) {
    // A denied call returns before any listener is registered or any navigation starts.
    if (denyIfDisabled(disabled, onDisabledState)) return
    val bill = service.bill
    val currentBillType = bill.billType.ifBlank { "二手车" }
    // bookId + isSelect + carType + billType 透传给 default-billtype 选择页。
    val params: Map<String, Any?> = mapOf(
        "bookId" to getBookService().bookId,
        "isSelect" to true,
        "carType" to "卡车货车",
        "billType" to currentBillType,
    )

    // When a local handler is supplied, it receives the params and the method returns. No
    // `EventUtil` listener is registered and no navigation happens on that path.
    val localHandler = onLocalSwitchTemplateState.value
    if (localHandler != null) {
        localHandler(params)
        return
    }

    // The name is unique per opening through the millisecond timestamp, and it serves as both the
    // event and the callback id.
    val callbackId = "car_create_switch_type_cb_" + System.currentTimeMillis()
    var subscription = ""
    // Unlike the car-system listener, this one treats every payload as a template selection. It
    // unsubscribes after the first payload.
    subscription = EventUtil.on(callbackId) { data ->
        val selection = data.asTruckSystemMap() ?: emptyMap()
        applyTemplateSelection(service, refreshTickState, onRefreshState, selection)
        acknowledgeTemplateSelection(selection)
        reloadAutoBookItems(service, scope, onReloadAutoBookItemsState)
        EventUtil.off(callbackId, subscription)
    }
    // Map `+` adds the `event` and `callbackId` keys; on a key clash the right-hand map's value
    // wins.
    onMapCallbackState.value.invoke(
        "pages/book/car/default-billtype/default-billtype",
        params + mapOf("event" to callbackId, "callbackId" to callbackId),
    )
}

/**
 * 通用卡车体系选择器打开：根据 kind 映射数据源与标题并交给 controller。
 *
 * 逻辑：把 kind 映射到 [SelectSingleOpenParams]（驱动→truckActuator、车型→truckType、发动机→motorBrand、变速箱→gearbox、None 跳过）
 * 由 controller 打开选择弹窗。
 */
private fun openPicker(
    controller: SelectSingleController,
    disabled: Boolean,
    onDisabledState: State<() -> Unit>,
    pickerKindState: MutableState<TruckSystemPickerKind>,
    truckActuatorState: MutableState<String>,
    truckTypeState: MutableState<String>,
    carMotorState: MutableState<String>,
    carGearboxState: MutableState<String>,
    kind: TruckSystemPickerKind,
) {
    // The kind is stored before the dialog opens so that the confirm knows which field to write.
    // `None` is stored too, but then returns before opening anything.
    if (denyIfDisabled(disabled, onDisabledState)) return
    pickerKindState.value = kind

    // Each dialog gets the field's current value as the preselection, a title, and the labels from
    // the matching `BillData` list. Motor reads `BillData.motorBrand` and gearbox reads
    // `BillData.gearbox`.
    val params: SelectSingleOpenParams = when (kind) {
        TruckSystemPickerKind.TruckActuator -> SelectSingleOpenParams(
            readTruckActuator(truckActuatorState),
            "驱动",
            BillData.truckActuator.map { it.label },
        )

        TruckSystemPickerKind.TruckType -> SelectSingleOpenParams(
            readTruckType(truckTypeState),
            "车型",
            BillData.truckType.map { it.label },
        )

        TruckSystemPickerKind.CarMotor -> SelectSingleOpenParams(
            readCarMotor(carMotorState),
            "发动机",
            BillData.motorBrand.map { it.label },
        )

        TruckSystemPickerKind.CarGearbox -> SelectSingleOpenParams(
            readCarGearbox(carGearboxState),
            "变速箱",
            BillData.gearbox.map { it.label },
        )

        TruckSystemPickerKind.None -> return
    }
    controller.open(params)
}

/**
 * 应用选择器结果：按 [TruckSystemPickerKind] 回写对应字段。
 *
 * 逻辑：
 * - TruckActuator → 写 truckActuator 字段+模型
 * - TruckType → 写 truckType 字段；若变为 "牵引车" 且吨位为 轻卡/微卡 则清空 tonnageLevel
 * - CarMotor → 写 carMotor
 * - CarGearbox → 写 carGearbox
 * 然后复位选择类型并 markRefresh。
 */
private fun applyPickerResult(
    service: BillService,
    pickerKindState: MutableState<TruckSystemPickerKind>,
    truckActuatorState: MutableState<String>,
    truckTypeState: MutableState<String>,
    carMotorState: MutableState<String>,
    carGearboxState: MutableState<String>,
    refreshTickState: MutableIntState,
    onRefreshState: State<() -> Unit>,
    result: SelectSingleResult,
) {
    // The label is trimmed and a blank label returns early. In that case the kind is not reset and
    // no refresh happens.
    val label = result.label.trim()
    if (label.isBlank()) return
    val bill = service.bill
    val kind = pickerKindState.value

    when (kind) {
        TruckSystemPickerKind.TruckActuator -> {
            truckActuatorState.value = label
            bill.truckActuator = label
        }

        TruckSystemPickerKind.TruckType -> {
            truckTypeState.value = label
            bill.truckType = label
            // Same tonnage rule as the inline confirm: "牵引车" clears the tonnage only when it is
            // "轻卡" or "微卡".
            if (label == "牵引车" && (bill.tonnageLevel == "轻卡" || bill.tonnageLevel == "微卡")) {
                bill.tonnageLevel = ""
            }
        }

        TruckSystemPickerKind.CarMotor -> {
            carMotorState.value = label
            bill.carMotor = label
        }

        TruckSystemPickerKind.CarGearbox -> {
            carGearboxState.value = label
            bill.carGearbox = label
        }

        TruckSystemPickerKind.None -> Unit
    }

    // The kind resets before `markRefresh`, so the refresh callback already sees no open picker.
    pickerKindState.value = TruckSystemPickerKind.None
    markRefresh(refreshTickState, onRefreshState)
}

/**
 * 马力输入：仅保留数字并最多 4 位写入账单 horsepower。
 *
 * 逻辑：过滤非数字字符、取前 4 位写入 horsepower 与 state；禁用时不写。
 */
private fun handleHorsepowerInput(
    service: BillService,
    disabled: Boolean,
    onDisabledState: State<() -> Unit>,
    horsepowerInputState: MutableState<String>,
    onRefreshState: State<() -> Unit>,
    value: String,
) {
    if (denyIfDisabled(disabled, onDisabledState)) return
    // `Char.isDigit` accepts any Unicode decimal digit, not only ASCII. Example: "12a345" gives
    // "1234", and text with no digits gives "".
    val sanitized = value.filter { it.isDigit() }.take(4)
    horsepowerInputState.value = sanitized
    service.bill.horsepower = sanitized
    // Calls the text-input callback directly rather than `markRefresh`, so the refresh counter is
    // not bumped for horsepower typing.
    onRefreshState.value.invoke()
}

/**
 * 打开驱动选择器。逻辑：委托 [openPicker] kind=TruckActuator。
 */
private fun openActuatorPicker(
    controller: SelectSingleController,
    disabled: Boolean,
    onDisabledState: State<() -> Unit>,
    pickerKindState: MutableState<TruckSystemPickerKind>,
    truckActuatorState: MutableState<String>,
    truckTypeState: MutableState<String>,
    carMotorState: MutableState<String>,
    carGearboxState: MutableState<String>,
) = openPicker(
    controller,
    disabled,
    onDisabledState,
    pickerKindState,
    truckActuatorState,
    truckTypeState,
    carMotorState,
    carGearboxState,
    TruckSystemPickerKind.TruckActuator,
)

/**
 * 打开车型选择器。逻辑：委托 [openPicker] kind=TruckType。
 */
private fun openTypePicker(
    controller: SelectSingleController,
    disabled: Boolean,
    onDisabledState: State<() -> Unit>,
    pickerKindState: MutableState<TruckSystemPickerKind>,
    truckActuatorState: MutableState<String>,
    truckTypeState: MutableState<String>,
    carMotorState: MutableState<String>,
    carGearboxState: MutableState<String>,
) = openPicker(
    controller,
    disabled,
    onDisabledState,
    pickerKindState,
    truckActuatorState,
    truckTypeState,
    carMotorState,
    carGearboxState,
    TruckSystemPickerKind.TruckType,
)

/**
 * 打开发动机选择器。逻辑：委托 [openPicker] kind=CarMotor。
 */
private fun openMotorPicker(
    controller: SelectSingleController,
    disabled: Boolean,
    onDisabledState: State<() -> Unit>,
    pickerKindState: MutableState<TruckSystemPickerKind>,
    truckActuatorState: MutableState<String>,
    truckTypeState: MutableState<String>,
    carMotorState: MutableState<String>,
    carGearboxState: MutableState<String>,
) = openPicker(
    controller,
    disabled,
    onDisabledState,
    pickerKindState,
    truckActuatorState,
    truckTypeState,
    carMotorState,
    carGearboxState,
    TruckSystemPickerKind.CarMotor,
)

/**
 * 打开变速箱选择器。逻辑：委托 [openPicker] kind=CarGearbox。
 */
private fun openGearboxPicker(
    controller: SelectSingleController,
    disabled: Boolean,
    onDisabledState: State<() -> Unit>,
    pickerKindState: MutableState<TruckSystemPickerKind>,
    truckActuatorState: MutableState<String>,
    truckTypeState: MutableState<String>,
    carMotorState: MutableState<String>,
    carGearboxState: MutableState<String>,
) = openPicker(
    controller,
    disabled,
    onDisabledState,
    pickerKindState,
    truckActuatorState,
    truckTypeState,
    carMotorState,
    carGearboxState,
    TruckSystemPickerKind.CarGearbox,
)

/**
 * 选择器确认回调：写回对应体系字段并复位选择状态、刷新。
 *
 * 逻辑：委托 [applyPickerResult]。
 */
private fun onPickerResult(
    service: BillService,
    pickerKindState: MutableState<TruckSystemPickerKind>,
    truckActuatorState: MutableState<String>,
    truckTypeState: MutableState<String>,
    carMotorState: MutableState<String>,
    carGearboxState: MutableState<String>,
    refreshTickState: MutableIntState,
    onRefreshState: State<() -> Unit>,
    result: SelectSingleResult,
) = applyPickerResult(
    service,
    pickerKindState,
    truckActuatorState,
    truckTypeState,
    carMotorState,
    carGearboxState,
    refreshTickState,
    onRefreshState,
    result,
)

/**
 * 重置选择器类型为 None。逻辑：`setPickerKind(None)`。
 */
private fun resetPickerKind(pickerKindState: MutableState<TruckSystemPickerKind>) {
    pickerKindState.value = TruckSystemPickerKind.None
}

/**
 * A stateless layout. Every value comes from `TruckSystem` and every edit leaves through a
 * callback, so nothing here touches the bill.
 */
@Composable
private fun TruckSystemContent(
    modifier: Modifier,
    isManualType: Boolean,
    disabled: Boolean,
    isSellCar: Boolean,
    carSystem: String,
    showSubInfo: Boolean,
    isVanOrPickup: Boolean,
    horsepower: String,
    truckActuator: String,
    truckType: String,
    carMotor: String,
    carGearbox: String,
    onToggleManual: () -> Unit,
    onCarSystemClick: () -> Unit,
    onCarSystemInput: (String) -> Unit,
    onManualInputFocusChange: (Boolean) -> Unit,
    onHorsepowerInput: (String) -> Unit,
    onTruckActuatorClick: () -> Unit,
    onTruckTypeClick: () -> Unit,
    onCarMotorClick: () -> Unit,
    onCarGearboxClick: () -> Unit,
) {
    // The outer column stacks the brand row with its divider on top, then the optional sub-row, on
    // a full-width background.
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
            // The brand row both toggles the mode (through its title) and opens the selection or
            // takes typed input (through its slot).
            TruckSystemBrandRow(
                isManualType = isManualType,
                disabled = disabled,
                isSellCar = isSellCar,
                carSystem = carSystem,
                onToggleManual = onToggleManual,
                onClick = onCarSystemClick,
                onInput = onCarSystemInput,
                onManualInputFocusChange = onManualInputFocusChange
            )

            // The divider is inset 15dp on both sides so it lines up with the row padding.
            TruckSystemDivider(15, 15)
        }


        // Vans and pickups pick motor/gearbox; other trucks enter horsepower and pick the drive
        if (showSubInfo) {
            TruckSystemSubRow(
                title = if (isVanOrPickup) "发动机/变速箱" else "马力/驱动/车型"
            ) {
                if (isVanOrPickup) {
                    // `this` is the `RowScope` of `TruckSystemSubRow`. The slot needs it to apply
                    // `weight` from outside the row lambda.
                    VanOrPickupSubInfoSlot(
                        scope = this,
                        carMotor = carMotor,
                        carGearbox = carGearbox,
                        truckType = truckType,
                        onCarMotorClick = onCarMotorClick,
                        onCarGearboxClick = onCarGearboxClick,
                        onTruckTypeClick = onTruckTypeClick
                    )
                } else {
                    TruckSubInfoSlot(
                        scope = this,
                        horsepower = horsepower,
                        truckActuator = truckActuator,
                        truckType = truckType,
                        onHorsepowerInput = onHorsepowerInput,
                        onTruckActuatorClick = onTruckActuatorClick,
                        onTruckTypeClick = onTruckTypeClick
                    )
                }
            }
        }
    }
}

// Brand row: manual-input toggle title on the left, brand slot filling the rest of the row.
@Composable
private fun TruckSystemBrandRow(
    isManualType: Boolean,
    disabled: Boolean,
    isSellCar: Boolean,
    carSystem: String,
    onToggleManual: () -> Unit,
    onClick: () -> Unit,
    onInput: (String) -> Unit,
    onManualInputFocusChange: (Boolean) -> Unit,
) {
    // One interaction source is shared by `clickable` and the pressed-state reader, so the
    // background colour follows presses on this row.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedWithQuickTapAsState()

    // The minimum height scales with the display service's font size for 56. `indication` = null
    // leaves the pressed background as the only press feedback.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = getDisplayService().getFontSize(56f).dp)
            .background(colorResource(if (isPressed) R.color.color_pressed else R.color.color_FFFFFF))
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            )
            .padding(end = 15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The required marker shows for a blank car system, except when `isSellCar` is true.
        val showError = carSystem.isBlank() && !isSellCar
        CarSystemManualTitle(
            isManualType = isManualType,
            showRequired = showError,
            onToggleManual = onToggleManual,
        )

        // `weight(1f)` lets the slot take the width the title leaves free in the row.
        BrandTruckSystemSlot(
            isManualType = isManualType,
            disabled = disabled,
            carSystem = carSystem,
            onInput = onInput,
            onFocusChange = onManualInputFocusChange,
            modifier = Modifier
                .weight(1f)
                .padding(start = 5.dp),
        )
    }
}

// Shows the car-system input field when the type is manual and not disabled,
// otherwise a read-only label with an arrow icon for non-manual types.
@Composable
private fun BrandTruckSystemSlot(
    isManualType: Boolean,
    disabled: Boolean,
    carSystem: String,
    onInput: (String) -> Unit,
    onFocusChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    // A local `TextFieldValue` keeps the cursor and selection between keystrokes. It is seeded
    // once from the initial name.
    val inputValue = remember {
        mutableStateOf(TextFieldValue(text = carSystem, selection = TextRange.Zero))
    }

    // Resyncs only when the name changes from outside, such as a model selection or a restored
    // backup. While typing, the text already matches, so the cursor is not reset to the start.
    LaunchedEffect(carSystem) {
        if (readInputValue(inputValue).text != carSystem) {
            inputValue.value = TextFieldValue(text = carSystem, selection = TextRange.Zero)
        }
    }

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The editable field appears only in manual mode with editing allowed. A disabled manual
        // row falls through to the read-only text.
        if (isManualType && !disabled) {
            val currentDisplay = readInputValue(inputValue)
            val keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done)
            val textColor = truckSystemInputColor(carSystem)
            val fontSize = getDisplayService().getFontSize(16f).sp
            // The line height is the scaled 16 plus 3sp here, against plus 2sp for the read-only
            // text below.
            val lineHeight = (getDisplayService().getFontSize(16f) + 3f).sp
            val fontWeight = if (carSystem.isBlank()) FontWeight.Normal else FontWeight.Bold

            BasicTextField(
                value = currentDisplay,
                onValueChange = { newValue ->
                    if (canApplyManualCarSystemChange(newValue.text, readInputValue(inputValue).text)) {
                        // This runs only after `canApplyManualCarSystemChange` accepted the new
                        // text against the field's current text. A rejected edit leaves
                        // `inputValue` unchanged, so the field keeps its old text. `onInput` then
                        // repeats the check against the stored name in `handleCarSystemInput`.
                        inputValue.value = newValue
                        onInput(newValue.text)
                    }
                },
                modifier = Modifier
                    .weight(1f)
                    .onFocusChanged { onFocusChange(it.isFocused) }
                    .heightIn(min = 33.dp),
                textStyle = TextStyle(
                    color = textColor,
                    fontSize = fontSize,
                    fontWeight = fontWeight,
                    textAlign = TextAlign.End,
                    lineHeight = lineHeight
                ),
                keyboardOptions = keyboardOptions,
                decorationBox = { innerTextField ->
                    Box(
                        modifier = Modifier.fillMaxWidth(),
                        contentAlignment = Alignment.CenterEnd
                    ) {
                        // The placeholder is drawn first and the inner field after it, in the same
                        // box, so the cursor stays visible over "请填写" while the name is blank.
                        if (carSystem.isBlank()) {
                            Text(
                                modifier = Modifier,
                                text = "请填写",
                                color = colorResource(R.color.color_A9A9A9),
                                fontSize = getDisplayService().getFontSize(16f).sp,
                                textAlign = TextAlign.End,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        }
                        innerTextField()
                    }
                }
            )
        } else {
            // The read-only label shows "请选择" while blank. It is used for precise mode and for
            // manual mode when disabled.
            Text(
                modifier = Modifier.weight(1f),
                text = carSystem.ifBlank { "请选择" },
                color = truckSystemInputColor(carSystem),
                fontSize = getDisplayService().getFontSize(16f).sp,
                fontWeight = if (carSystem.isBlank()) FontWeight.Normal else FontWeight.Bold,
                textAlign = TextAlign.End,
                lineHeight = (getDisplayService().getFontSize(16f) + 2f).sp
            )
        }

        // The trailing icon appears only outside manual mode, whether or not editing is disabled.
        if (!isManualType) {
            Icon(
                symbol = "\uEAC3",
                iconSize = 14f,
                iconColor = colorResource(R.color.color_8B8B8B),
                modifier = Modifier.padding(start = 5.dp)
            )
        }
    }
}

private fun readInputValue(state: MutableState<TextFieldValue>): TextFieldValue {
    return state.value
}

/**
 * A grey-background bar with a bold title. `content` runs in `RowScope`, so slots can take the
 * remaining width with `weight`.
 */
@Composable
private fun TruckSystemSubRow(
    title: String,
    content: @Composable RowScope.() -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = getDisplayService().getFontSize(32f).dp)
            .background(colorResource(R.color.color_F0F0F0))
            .padding(start = 15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            color = colorResource(R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(13f).sp,
            fontWeight = FontWeight.Bold
        )
        // Content follows the title in the same row; each slot right-aligns its own items.
        content()
    }
}

@Composable
private fun TruckSubInfoSlot(
    scope: RowScope,
    horsepower: String,
    truckActuator: String,
    truckType: String,
    onHorsepowerInput: (String) -> Unit,
    onTruckActuatorClick: () -> Unit,
    onTruckTypeClick: () -> Unit
) {
    // `scope.run` gives access to the `RowScope` `weight` modifier from a plain function
    // parameter.
    Row(
        modifier = scope.run { Modifier.weight(1f) },
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Items run left to right: horsepower field, drive picker, truck-type picker. Only the
        // last one has end padding.
        HorsepowerInput(
            value = horsepower,
            onValueChange = onHorsepowerInput
        )
        PickerTextButton(
            text = truckActuator.ifBlank { "请选择" },
            placeholder = truckActuator.isBlank(),
            onClick = onTruckActuatorClick,
            modifier = Modifier.padding(start = 10.dp)
        )
        PickerTextButton(
            text = truckType.ifBlank { "请选择" },
            placeholder = truckType.isBlank(),
            onClick = onTruckTypeClick,
            modifier = Modifier.padding(start = 10.dp, end = 13.dp)
        )
    }
}

@Composable
private fun VanOrPickupSubInfoSlot(
    scope: RowScope,
    carMotor: String,
    carGearbox: String,
    truckType: String,
    onCarMotorClick: () -> Unit,
    onCarGearboxClick: () -> Unit,
    onTruckTypeClick: () -> Unit
) {
    // Items run left to right: motor picker, gearbox picker, truck-type picker, each showing "请选择"
    // while blank.
    Row(
        modifier = scope.run { Modifier.weight(1f) },
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        PickerTextButton(
            text = carMotor.ifBlank { "请选择" },
            placeholder = carMotor.isBlank(),
            onClick = onCarMotorClick,
            modifier = Modifier.padding(start = 10.dp)
        )
        PickerTextButton(
            text = carGearbox.ifBlank { "请选择" },
            placeholder = carGearbox.isBlank(),
            onClick = onCarGearboxClick,
            modifier = Modifier.padding(start = 10.dp)
        )
        PickerTextButton(
            text = truckType.ifBlank { "请选择" },
            placeholder = truckType.isBlank(),
            onClick = onTruckTypeClick,
            modifier = Modifier.padding(start = 10.dp, end = 13.dp)
        )
    }
}

/**
 * Stateless. It displays whatever `value` it receives, and the digit filtering happens in
 * `handleHorsepowerInput`, so rejected characters disappear on the next recomposition.
 */
@Composable
private fun HorsepowerInput(
    value: String,
    onValueChange: (String) -> Unit
) {
    Row(
        modifier = Modifier
            .height(32.dp)
            .width(95.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // `enabled` and `readOnly` are fixed, so editing is always allowed at this level.
        // Permission checks happen in the input handler.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.width(55.dp),
            enabled = true,
            readOnly = false,
            textStyle = TextStyle(
                color = colorResource(
                    id = if (value.isBlank()) R.color.color_A9A9A9 else R.color.color_000000
                ),
                fontSize = displayService.getFontSize(13f).sp,
                fontWeight = if (value.isBlank()) FontWeight.Normal else FontWeight.Bold,
                textAlign = TextAlign.End
            ),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Number,
                imeAction = ImeAction.Done
            ),
            singleLine = true,
            decorationBox = { innerTextField ->
                Box(contentAlignment = Alignment.CenterEnd) {
                    // The placeholder shows only while the value is blank, with the inner field
                    // drawn over it.
                    if (value.isBlank()) {
                        Text(
                            text = "请填写",
                            color = colorResource(id = R.color.color_A9A9A9),
                            fontSize = displayService.getFontSize(13f).sp,
                            textAlign = TextAlign.End,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                    innerTextField()
                }
            }
        )

        // The unit label hides for a blank value or for "纯电动". Typing only stores digits, so that
        // word can arrive only from the bill or from a selection payload.
        if (value.isNotBlank() && value != "纯电动") {
            Text(
                text = "马力",
                fontSize = displayService.getFontSize(12f).sp,
                fontWeight = FontWeight.Bold,
                color = colorResource(id = R.color.color_000000),
                modifier = Modifier.padding(start = 4.dp)
            )
        }
    }
}

/**
 * A tap target showing the text with a trailing icon. `placeholder` picks the muted colour and
 * normal weight.
 */
@Composable
private fun PickerTextButton(
    text: String,
    placeholder: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier
            .height(32.dp)
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight is normal for a placeholder or blank text, and bold otherwise. Long text is
        // cut to one line with an ellipsis.
        Text(
            text = text,
            color = colorResource(
                id = if (placeholder) R.color.color_A9A9A9 else R.color.color_000000
            ),
            fontSize = displayService.getFontSize(13f).sp,
            fontWeight = if (placeholder || text.isBlank()) FontWeight.Normal else FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Icon(
            symbol = "\ueab5",
            iconSize = 14f,
            iconColor = colorResource(id = R.color.color_8B8B8B),
            modifier = Modifier.padding(start = 6.dp)
        )
    }
}

/**
 * Draws a 0.5dp line across the full width, less the left and right insets given in dp.
 */
@Composable
private fun TruckSystemDivider(left: Int, right: Int) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = left.dp, top = 0.dp, end = right.dp, bottom = 0.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Box(
            modifier = Modifier
                .weight(1f)
                .height(0.5f.dp)
                .background(colorResource(id = R.color.color_F0F0F0))
        )
    }
}

/**
 * Picks one colour for a filled name and the placeholder colour when the name is blank. Both the
 * editable field and the read-only label use it.
 */
@Composable
private fun truckSystemInputColor(carSystem: String): Color =
    colorResource(id = if (carSystem.isNotBlank()) R.color.color_A90000 else R.color.color_A9A9A9)

// Converts a Map, a JSONObject or a JSON object string into a string-keyed map; null otherwise.
private fun Any?.asTruckSystemMap(): Map<String, Any?>? {
    // Map keys pass through `toString`, so a null key becomes "null", and a later duplicate key
    // wins. `JSONObject` values come from `opt`, so nested objects stay `JSONObject` and JSON null
    // stays `JSONObject.NULL`. Example: `'{"a":1}'` gives `{a=1}`, while "abc" fails to parse and
    // gives null.
    return when (this) {
        is Map<*, *> -> entries.associate { it.key.toString() to it.value }
        is JSONObject -> keys().asSequence().associateWith { key -> opt(key) }
        is String -> runCatching { JSONObject(this).asTruckSystemMap() }.getOrNull()
        else -> null
    }
}

/**
 * Only strings, numbers and booleans convert to text; maps, lists, other objects, null and JSON
 * null give the default. The result, including the default, is trimmed. Examples: `12.0` gives
 * "12.0", " x " gives "x", and a map gives the default.
 */
private fun Any?.asTruckSystemString(defaultValue: String = ""): String {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is String -> this
        is Number, is Boolean -> this.toString()
        else -> defaultValue
    }.trim()
}

/**
 * Numbers convert through `toInt`, so 0.5 gives false and 2 gives true. Strings match
 * case-insensitively without trimming, so " true" gives the default. Any other type gives the
 * default.
 */
private fun Any?.asTruckSystemBoolean(defaultValue: Boolean = false): Boolean {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is Boolean -> this
        is Number -> this.toInt() != 0
        is String -> when (this.lowercase()) {
            "1", "y", "yes", "true" -> true
            "0", "n", "no", "false" -> false
            else -> defaultValue
        }
        else -> defaultValue
    }
}
