package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.services.BillService
import cn.valrorio.common.models.BillDetail
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
