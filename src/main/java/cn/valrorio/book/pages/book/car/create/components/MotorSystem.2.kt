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

private fun markRefresh(
    refreshCounter: MutableIntState,
    onRefresh: State<() -> Unit>,
) {
    // The counter is bumped before onRefresh, so the callback sees the new count.
    writeCounter(refreshCounter, readCounter(refreshCounter) + 1)
    onRefresh.value()
}

// Returns true (and notifies) when the editor is disabled.
private fun denyIfDisabled(
    disabled: Boolean,
    onDisabled: State<() -> Unit>,
): Boolean {
    // On true, callers return before writing any state or bill field.
    if (!disabled) return false
    onDisabled.value()
    return true
}

private fun syncFromBill(
    bill: BillService,
    carInfoType: MutableState<String>,
    carType: MutableState<String>,
    billType: MutableState<String>,
    carSystem: MutableState<String>,
    carBrandId: MutableState<String>,
    carSeriesId: MutableState<String>,
    carId: MutableState<String>,
    motorPailiang: MutableState<String>,
    cooldown: MutableState<String>,
    cylinder: MutableState<String>,
    carGearbox: MutableState<String>,
) {
    // The defaults are written to the state only. The bill keeps its blank fields until the user
    // changes them.
    writeCarInfoTypeState(carInfoType, bill.bill.carInfoType.ifBlank { "精准" })
    writeCarTypeState(carType, bill.bill.carType.ifBlank { "摩托车" })
    writeBillTypeState(billType, bill.bill.billType.ifBlank { "二手车" })
    writeCarSystemState(carSystem, bill.bill.carSystem)
    writeCarBrandIdState(carBrandId, bill.bill.carBrandId)
    writeCarSeriesIdState(carSeriesId, bill.bill.carSeriesId)
    writeCarIdState(carId, bill.bill.carId)
    writeMotorPailiangState(motorPailiang, bill.bill.motorPailiang)
    writeMotorCooldownState(cooldown, bill.bill.motorCooldown)
    writeMotorCylinderState(cylinder, bill.bill.motorCylinder)
    writeCarGearboxState(carGearbox, bill.bill.carGearbox)
}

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
    // Blank parts are dropped, so there are no double spaces. Pailiang "150" with the other two
    // blank gives "150cc", and all three blank gives "".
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
    if (denyIfDisabled(disabled, onDisabled)) return
    Uni.hideKeyboard()
    // A blank value becomes "精准" in both the state and the bill.
    val normalized = value.ifBlank { "精准" }
    writeCarInfoTypeState(carInfoType, normalized)
    bill.bill.carInfoType = normalized
    // Leaving manual mode without a chosen brand: park the typed car system and ask for a precise pick.
    if (readCarBrandId(carBrandId).trim().length <= 0 && normalized != "手动" && readCarSystem(carSystem).isNotBlank()) {
        writeManualCarSystemState(manualCarSystem, readCarSystem(carSystem))
        writeCarSystemState(carSystem, "")
        bill.bill.carSystem = ""
        Uni.showToast("请选择精准车型")
    }
    // Restores the parked manual text only when nothing else has filled the car system in the
    // meantime.
    if (normalized == "手动" && readManualCarSystem(manualCarSystem).isNotBlank() && readCarSystem(carSystem).isBlank()) {
        writeCarSystemState(carSystem, readManualCarSystem(manualCarSystem))
        bill.bill.carSystem = readManualCarSystem(manualCarSystem)
    }
    // Manual mode with a car system marks the bill modified and bumps the counter, but returns
    // before onRefresh runs. Every other path ends in markRefresh.
    if (normalized == "手动" && readCarSystem(carSystem).isNotBlank()) {
        bill.markModified()
        writeCounter(refreshCounter, readCounter(refreshCounter) + 1)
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
    if (denyIfDisabled(disabled, onDisabled)) return
    // Skips the input when canApplyManualCarSystemChange rejects it or the text is unchanged.
    // Unchanged text would otherwise clear the ids and mark the bill modified for nothing.
    if (!canApplyManualCarSystemChange(nextValue, readCarSystem(carSystem)) || nextValue == readCarSystem(carSystem)) {
        return
    }
    writeCarSystemState(carSystem, nextValue)
    // Typed text no longer matches a catalogue pick, so brand, series and car ids are cleared in
    // both the state and the bill.
    writeCarBrandIdState(carBrandId, "")
    writeCarSeriesIdState(carSeriesId, "")
    writeCarIdState(carId, "")
    writeManualCarSystemState(manualCarSystem, nextValue)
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
    val nextCarType = payload["carType"].asMotorSystemString()
    val nextBillType = payload["billType"].asMotorSystemString()
    // A blank payload value leaves the current carType or billType as it is.
    if (nextCarType.isNotBlank()) {
        writeCarTypeState(carType, nextCarType)
        bill.bill.carType = nextCarType
    }
    if (nextBillType.isNotBlank()) {
        writeBillTypeState(billType, nextBillType)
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
    applyTemplateSelection(bill, carType, billType, refreshCounter, onRefresh, payload)
    // A catalogue pick replaces any parked manual text.
    writeManualCarSystemState(manualCarSystem, "")
    writeCarSystemState(carSystem, payload["carSystem"].asMotorSystemString())
    // The pinpaiId value is passed as the fallback argument, and the same pattern uses chexiId and
    // chexingId below.
    writeCarBrandIdState(carBrandId, payload["carBrandId"].asMotorSystemString(payload["pinpaiId"].asMotorSystemString()))
    writeCarSeriesIdState(carSeriesId, payload["carSeriesId"].asMotorSystemString(payload["chexiId"].asMotorSystemString()))
    writeCarIdState(carId, payload["carId"].asMotorSystemString(payload["chexingId"].asMotorSystemString()))
    writeMotorPailiangState(motorPailiang, payload["pailiang"].asMotorSystemString())
    writeMotorCooldownState(cooldown, payload["cooldown"].asMotorSystemString())
    writeMotorCylinderState(cylinder, payload["cylinder"].asMotorSystemString())
    writeCarGearboxState(carGearbox, payload["carGearbox"].asMotorSystemString())
    // The bill is copied from the state just written, so both hold the same values.
    bill.bill.carSystem = readCarSystem(carSystem)
    bill.bill.carBrandId = readCarBrandId(carBrandId)
    bill.bill.carSeriesId = readCarSeriesId(carSeriesId)
    bill.bill.carId = readCarId(carId)
    bill.bill.ctype = payload["cartype"].asMotorSystemString()
    bill.bill.motorPailiang = readMotorPailiang(motorPailiang)
    bill.bill.motorCooldown = readMotorCooldown(cooldown)
    bill.bill.motorCylinder = readMotorCylinder(cylinder)
    bill.bill.carGearbox = readCarGearbox(carGearbox)
    // carMotor is taken from the payload as is, not rebuilt from pailiang, cylinder and cooldown.
    bill.bill.carMotor = payload["carMotor"].asMotorSystemString()
    markRefresh(refreshCounter, onRefresh)
    // onCarSystemSelected runs only when the payload carried a non-blank car system.
    if (readCarSystem(carSystem).isNotBlank()) {
        onCarSystemSelected.value()
    }
}

private fun acknowledgeTemplateSelection(
    payload: Map<String, Any?>,
    ok: Boolean = true,
) {
    val eventKey = payload["ackEvent"].asMotorSystemString()
    // No ack is sent when the payload has no ackEvent key.
    if (eventKey.isNotBlank()) {
        EventUtil.fire(eventKey, mapOf("ok" to ok))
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
    if (denyIfDisabled(disabled, onDisabled)) return
    Uni.hideKeyboard()
    // In sheet mode the keyboard is still hidden, but no page is opened and no handler is
    // registered.
    if (sheetMode) {
        return
    }
    // The millisecond suffix gives each opening its own event name, so a result from an earlier
    // visit cannot reach this handler.
    val callbackId = "car_create_updateCarSystem_cb_" + System.currentTimeMillis()
    var callbackHandle = ""
    // The handler unregisters itself on first delivery, so one page visit applies at most one
    // selection. callbackHandle is read only inside the handler, after EventUtil.on has returned
    // and assigned it.
    callbackHandle = EventUtil.on(callbackId) { result: Map<String, Any?> ->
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
            result,
        )
        // Runs after the selection is written to the bill, so the reload sees the new car ids.
        reloadAutoBookItems(bill, scope, onAutoBookApplied)
    }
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
    // A bill with a positive billId is already saved and keeps its items.
    if (bill.bill.billId > 0) return
    scope.launch {
        val applied =
            withContext(Dispatchers.IO) {
                autoBookItemsApplied(bill)
            }
        if (applied) {
            onAutoBookApplied.value()
        }
    }
}
