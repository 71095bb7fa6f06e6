package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.services.BillService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun noopMapCallback(eventName: String, args: Map<*, *>) = Unit

private fun showReadonlyTipCallback(service: BillService) {
    service.showReadonlyTip()
}

private fun noopCallback() = Unit

private fun noopCallbackB() = Unit

private fun noopCallbackC() = Unit

private fun noopBooleanCallback(enabled: Boolean) = Unit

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

private fun readRefreshCount(state: MutableIntState): Int = state.intValue

private fun markRefresh(
    refreshCount: MutableIntState,
    onRefresh: State<() -> Unit>
) {
    // The counter is bumped before onRefresh runs, so the callback sees the new count.
    writeRefreshCount(refreshCount, readRefreshCount(refreshCount) + 1)
    readOnRefresh(onRefresh).invoke()
}

private fun denyIfDisabled(
    disabled: Boolean,
    onDenied: State<() -> Unit>
): Boolean {
    // Returns true only when the action was denied; callers must return on true.
    if (!disabled) {
        return false
    }

    readOnDenied(onDenied).invoke()
    return true
}

private fun reloadAutoBookItems(
    service: BillService,
    scope: CoroutineScope,
    onAutoBookApplied: State<() -> Unit>
) {
    // Auto-book items are reloaded only for a bill with no positive billId; a saved bill keeps its
    // items.
    if (service.bill.billId > 0L) {
        return
    }

    // The apply step runs on the IO dispatcher; the callback then runs back on the scope's own
    // context, and only when something was applied.
    scope.launch {
        val applied = withContext(Dispatchers.IO) {
            applyAutoBookItems(service)
        }
        if (applied) {
            readOnAutoBookApplied(onAutoBookApplied).invoke()
        }
    }
}

/**
 * The acknowledgement is sent only when the payload names an ackEvent; ok defaults to true.
 */
private fun acknowledgeTemplateSelection(map: Map<String, Any?>, ok: Boolean = true) {
    val ackEvent = map["ackEvent"].asTruckSystemString()
    if (ackEvent.isNotBlank()) {
        EventUtil.fire(ackEvent, mapOf("ok" to ok))
    }
}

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
    // A bill without a car info type shows as "精准".
    writeCarInfoType(carInfoTypeState, if (carInfoType.isBlank()) "精准" else carInfoType)
    writeCarSystem(carSystemState, bill.carSystem)
    writeCarBrandId(carBrandIdState, bill.carBrandId)
    writeCarSeriesId(carSeriesIdState, bill.carSeriesId)
    writeCarId(carIdState, bill.carId)
    writeTruckType(truckTypeState, bill.truckType)
    writeTruckActuator(truckActuatorState, bill.truckActuator)
    writeHorsepower(horsepowerState, bill.horsepower)
    writeCarMotor(carMotorState, bill.carMotor)
    writeCarGearbox(carGearboxState, bill.carGearbox)
}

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

    Uni.hideKeyboard()
    // A blank type is treated as "精准", matching the default used when syncing from the bill.
    val resolvedType = if (infoType.isBlank()) "精准" else infoType
    writeCarInfoType(carInfoTypeState, resolvedType)
    service.bill.carInfoType = resolvedType

    // A typed car system without a picked brand is parked so it can be restored when switching back to manual.
    if (resolvedType != "手动" &&
        readCarBrandId(carBrandIdState).isBlank() &&
        readCarSystem(carSystemState).isNotBlank()
    ) {
        writeManualCarSystemBackup(manualCarSystemBackupState, readCarSystem(carSystemState))
        writeCarSystem(carSystemState, "")
        service.bill.carSystem = ""
        Uni.showToast("请选择精准车型")
    }

    // Restores only into a blank car system, so it never overwrites a value that is already there.
    if (resolvedType == "手动" &&
        readManualCarSystemBackup(manualCarSystemBackupState).isNotBlank() &&
        readCarSystem(carSystemState).isBlank()
    ) {
        writeCarSystem(carSystemState, readManualCarSystemBackup(manualCarSystemBackupState))
        service.bill.carSystem = readManualCarSystemBackup(manualCarSystemBackupState)
    }

    // Manual mode needs a truck type and tonnage level; blank ones default to "载货车" and "轻卡".
    if (resolvedType == "手动") {
        if (readTruckType(truckTypeState).isBlank()) {
            writeTruckType(truckTypeState, "载货车")
            service.bill.truckType = readTruckType(truckTypeState)
        }
        if (service.bill.tonnageLevel.isBlank()) {
            service.bill.tonnageLevel = "轻卡"
        }
    }

    // With a manual car system present, the bill is marked modified and the counter bumped without
    // invoking onRefresh.
    if (resolvedType == "手动" && readCarSystem(carSystemState).isNotBlank()) {
        service.markModified()
        writeRefreshCount(refreshCount, readRefreshCount(refreshCount) + 1)
        return
    }

    markRefresh(refreshCount, onRefresh)
}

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

    // An unchanged value returns early, so the brand, series and model ids are not cleared and the
    // bill is not marked modified for nothing.
    if (!canApplyManualCarSystemChange(value, readCarSystem(carSystemState)) ||
        value == readCarSystem(carSystemState)
    ) {
        return
    }

    // Typed text no longer matches a picked model, so all three ids are cleared in both state and
    // bill.
    writeCarSystem(carSystemState, value)
    writeCarBrandId(carBrandIdState, "")
    writeCarSeriesId(carSeriesIdState, "")
    writeCarId(carIdState, "")
    // Also kept as the backup so switching away and back to manual restores it.
    writeManualCarSystemBackup(manualCarSystemBackupState, value)
    service.bill.carSystem = value
    service.bill.carBrandId = ""
    service.bill.carSeriesId = ""
    service.bill.carId = ""
    service.markModified()
}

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
    // Template fields are applied first; this also triggers a refresh, and another follows once
    // the car fields are written.
    applyTemplateSelection(service, refreshCount, onRefresh, map)
    val carInfo = map["carInfo"].asTruckSystemMap() ?: emptyMap()
    // A picked model clears the parked manual text, so switching to manual later does not bring
    // back a stale typed car system.
    writeManualCarSystemBackup(manualCarSystemBackupState, "")

    writeCarSystem(carSystemState, map["carSystem"].asTruckSystemString())
    // Each id prefers the carBrandId/carSeriesId/carId key and falls back to the
    // pinpaiId/chexiId/chexingId key.
    writeCarBrandId(carBrandIdState, map["carBrandId"].asTruckSystemString(map["pinpaiId"].asTruckSystemString()))
    writeCarSeriesId(carSeriesIdState, map["carSeriesId"].asTruckSystemString(map["chexiId"].asTruckSystemString()))
    writeCarId(carIdState, map["carId"].asTruckSystemString(map["chexingId"].asTruckSystemString()))
    writeTruckType(truckTypeState, carInfo["truckType"].asTruckSystemString())
    writeTruckActuator(truckActuatorState, carInfo["truckActuator"].asTruckSystemString())
    writeHorsepower(horsepowerState, carInfo["horsepower"].asTruckSystemString())
    writeCarMotor(carMotorState, map["carMotor"].asTruckSystemString(carInfo["motorBrand"].asTruckSystemString()))
    writeCarGearbox(carGearboxState, map["carGearbox"].asTruckSystemString(carInfo["truckGearbox"].asTruckSystemString()))

    service.bill.carSystem = readCarSystem(carSystemState)
    service.bill.carBrandId = readCarBrandId(carBrandIdState)
    service.bill.carSeriesId = readCarSeriesId(carSeriesIdState)
    service.bill.carId = readCarId(carIdState)
    service.bill.truckType = readTruckType(truckTypeState)
    service.bill.truckActuator = readTruckActuator(truckActuatorState)
    service.bill.horsepower = readHorsepower(horsepowerState)
    // Every spec field is replaced from carInfo on each pick, so no value from an earlier model
    // survives.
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
    // Refresh runs first; onCarSystemChanged fires only when the pick produced a non-blank car
    // system.
    markRefresh(refreshCount, onRefresh)
    if (readCarSystem(carSystemState).isNotBlank()) {
        readOnCarSystemChanged(onCarSystemChanged).invoke()
    }
}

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
    // With skipNavigation, the read-only check and keyboard hiding still apply, but no page is
    // opened.
    if (skipNavigation) {
        return
    }

    // The timestamp suffix gives each page opening its own event name, so a result posted for an
    // earlier opening never reaches this listener.
    val eventName = "car_create_updateTruckSystem_cb_${System.currentTimeMillis()}"
    // Declared before registration so the handler can pass its own id to EventUtil.off once the
    // final selection arrives.
    var callbackId = ""
    callbackId = EventUtil.on(eventName) { payload ->
        val result = payload.asTruckSystemMap() ?: emptyMap()
        // A template-only switch keeps the listener registered for the final selection.
        if (result["switchTemplateOnly"].asTruckSystemBoolean()) {
            applyTemplateSelection(service, refreshCount, onRefresh, result)
            acknowledgeTemplateSelection(result)
            reloadAutoBookItems(service, scope, onAutoBookApplied)
            return@on
        }

        // A result without carType falls back to the bill's current carType, so only an explicit
        // other type leaves the truck branch.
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
            applyCrossTemplateCarSystemSelection(service, result)
            markRefresh(refreshCount, onRefresh)
            if (service.bill.carSystem.isNotBlank()) {
                readOnCarSystemChanged(onCarSystemChanged).invoke()
            }
        }
        // Unregistered only after a full car-system result; the template-only branch returns
        // before this line and keeps listening.
        EventUtil.off(eventName, callbackId)
    }

    // Navigation happens after the listener is registered, so a result posted as soon as the page
    // opens is not lost. Both "event" and "callbackId" carry the same generated name.
    readNavigate(navigate)(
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
