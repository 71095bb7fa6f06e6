/*
 * Helpers for a car bill creation form that keep Compose state holders and billService.bill in
 * step. Most handlers first check denyIfDisabled. They then write the chosen value to both the
 * state and the bill. Finally markRefresh bumps a counter and runs the refresh callback. Pages
 * that return a selection answer through an EventUtil event whose name carries the current
 * timestamp, and the listener applies the returned map to the form. Pickers open through
 * schedulePickerOpen, which closes all three pickers and opens the requested one a frame later; a
 * request counter lets only the newest request act. Callbacks arrive as State and are read through
 * orNoOp, so each call uses the latest lambda.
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

/**
 * Each getter below returns the holder's current value, so a read during composition subscribes
 * the caller to later writes of that holder.
 */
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

// Reads the latest callback on each access; a missing callback does nothing.
private fun orNoOp(state: State<(() -> Unit)?>): State<() -> Unit> = object : State<() -> Unit> {
    override val value: () -> Unit get() = state.value ?: {}
}

/**
 * Drops entries whose value is null so the result fits the non-null Map<String, Any> that
 * applyTemplateSelection and acknowledgeTemplateSelection take; for example {carType=摩托车,
 * billType=null} becomes {carType=摩托车}.
 */
private fun nonNullValues(map: Map<String, Any?>): Map<String, Any> =
    map.entries.mapNotNull { (key, value) -> value?.let { key to it } }.toMap()

/**
 * Increments the counter before invoking the callback, so the callback already sees the new count;
 * for example a counter at 3 is 4 when the refresh lambda runs.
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
    // The callback runs only when editing is denied, so callers return right after a true result
    // without changing state or bill.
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
    // The reload runs on the IO dispatcher and control returns to the scope's own context before
    // the callback runs. A false result skips the callback.
    scope.launch {
        val applied = withContext(Dispatchers.IO) {
            billService.reloadAutoBookItems()
        }
        if (applied) {
            getAutoBookAppliedCallback(latestOnAutoBookApplied)()
        }
    }
}

/**
 * Answers the page that sent a template choice. When the data names an ackEvent, that event is
 * fired with ok, which defaults to true. A blank ackEvent sends nothing.
 */
private fun acknowledgeTemplateSelection(data: Map<String, Any>, ok: Boolean = true) {
    val ackEvent = data["ackEvent"].asCarSystemString()
    if (ackEvent.isNotBlank()) {
        EventUtil.fire(ackEvent, mapOf("ok" to ok))
    }
}

/**
 * Copies the bill's car fields into form state. carInfoType, carType, billType and carGearbox fall
 * back to 精准, 私家车, 二手车 and 自动 when blank, and the rest are copied as they are. The bill is not
 * written back, so a blank bill keeps its blanks while the form shows the defaults.
 */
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

/**
 * Switches between 精准 and 手动 entry and writes the new type to both bill and state; a blank value
 * becomes 精准. It also moves the model text aside or restores it, so no model text stays without a
 * brand id outside manual mode.
 */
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
    val nextInfoType = newValue.ifBlank { "精准" }
    billService.bill.carInfoType = nextInfoType
    setCarInfoType(carInfoType, nextInfoType)
    // Leaving manual mode without a chosen brand: keep the typed model aside and ask for a precise one.
    if (getCarBrandId(carBrandId).trim().isEmpty() && nextInfoType != "手动" && getCarSystem(carSystem).isNotBlank()) {
        setLastCarSystem(lastCarSystem, getCarSystem(carSystem))
        setCarSystem(carSystem, "")
        billService.bill.carSystem = ""
        Uni.showToast("请选择精准车型")
    }
    // Returning to 手动 while the model field is empty restores the text set aside above. For
    // example, 精准 blanks a typed model X, and choosing 手动 again puts X back into state and bill.
    if (nextInfoType == "手动" && getLastCarSystem(lastCarSystem).isNotBlank() && getCarSystem(carSystem).isBlank()) {
        setCarSystem(carSystem, getLastCarSystem(lastCarSystem))
        billService.bill.carSystem = getLastCarSystem(lastCarSystem)
    }
    // Manual truck entry gets 载货车 and 轻卡 as truck type and tonnage level when those are blank;
    // values already on the bill are kept.
    if (nextInfoType == "手动" && getCarType(carType) == "卡车货车") {
        if (billService.bill.truckType.isBlank()) {
            billService.bill.truckType = "载货车"
        }
        if (billService.bill.tonnageLevel.isBlank()) {
            billService.bill.tonnageLevel = "轻卡"
        }
    }
    // Manual mode with model text marks the bill modified and bumps the counter but does not run
    // the refresh callback. Every other path ends in markRefresh, which bumps the counter and also
    // runs the callback.
    if (nextInfoType == "手动" && getCarSystem(carSystem).isNotBlank()) {
        billService.markModified()
        writeRefreshCounter(refreshCounter, readRefreshCounter(refreshCounter) + 1)
        return
    }
    markRefresh(refreshCounter, latestOnRefresh)
}

/**
 * Applies a typed model text. Free text clears the brand, series and car ids in both state and
 * bill, and is remembered as the last model so updateCarInfoType can restore it.
 */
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
    // denyIfDisabled is evaluated first, so a disabled form reports denial even for unchanged
    // text. The equality check keeps an unchanged value from marking the bill modified.
    if (denyIfDisabled(disabled, latestOnDisabled) ||
        !canApplyManualCarSystemChange(newValue, getCarSystem(carSystem)) ||
        newValue == getCarSystem(carSystem)
    ) {
        return
    }
    setCarSystem(carSystem, newValue)
    setCarBrandId(carBrandId, "")
    setCarSeriesId(carSeriesId, "")
    setCarId(carId, "")
    setLastCarSystem(lastCarSystem, newValue)
    billService.bill.carSystem = newValue
    billService.bill.carBrandId = ""
    billService.bill.carSeriesId = ""
    billService.bill.carId = ""
    billService.markModified()
}

/**
 * Applies a template's car type and bill type. carType is taken only when it is one of 私家车, 卡车货车
 * or 摩托车 and differs from the current value. billType is taken only when it is non-blank and
 * different.
 */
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
    if (setOf("私家车", "卡车货车", "摩托车").contains(nextCarType) && nextCarType != getCarType(carType)) {
        setCarType(carType, nextCarType)
        billService.bill.carType = nextCarType
        // Switching to 摩托车 blanks the state passed in as carGearbox and the bill's carGearbox.
        if (nextCarType == "摩托车") {
            setCarGearbox(carGearbox, "")
            billService.bill.carGearbox = ""
        }
    }
    if (nextBillType.isNotBlank() && nextBillType != getBillType(billType)) {
        setBillType(billType, nextBillType)
        billService.bill.billType = nextBillType
    }
    // The refresh runs even when neither value changed.
    markRefresh(refreshCounter, latestOnRefresh)
}

/**
 * Copies a private car selection into motor, gearbox, drive mode and energy type state, and into
 * the matching bill fields. It also writes environmentalStandard, huandian and zuoweishu straight
 * from the data keys.
 */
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
    // Drive mode falls back to 前置前驱 when the selection carries none.
    setDriveMode(driveMode, data["qudongfangshi"].asCarSystemString().ifBlank { "前置前驱" })
    // A motor of 纯电动 or 氢燃料 doubles as the energy type; any other motor takes the selection's
    // energy name.
    setEnergyType(energyType, if (motor == "纯电动" || motor == "氢燃料") motor else energyName)
    setCarGearboxMemo(carGearboxMemo, getCarGearbox(carGearbox))
    billService.bill.carMotor = motor
    billService.bill.carGearbox = getCarGearbox(carGearbox)
    billService.bill.environmentalStandard = data["huanbaobiaozhun"].asCarSystemString()
    billService.bill.driveMode = getDriveMode(driveMode)
    billService.bill.energyType = getEnergyType(energyType)
    // huandian is written only for 二手车 bills: 支持 becomes "-" and any other value becomes blank.
    // For other bill types the existing value is left.
    if (getBillType(billType) == "二手车") {
        billService.bill.huandian = if (data["huandian"].asCarSystemString() == "支持") "-" else ""
    }
    billService.bill.zuoweishu = data["zuoweishu"].asCarSystemString()
}

/**
 * Copies the nested carInfo map into the bill, one field per key of the same name. When
 * asCarSystemMap gives null for carInfo, the bill is left as it was.
 */
private fun applyTruckCarSystemSelection(
    billService: BillService,
    energyType: MutableState<String>,
    data: Map<String, Any>
) {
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
    // Only energyType is mirrored into form state; the other truck fields live on the bill alone.
    setEnergyType(energyType, billService.bill.energyType)
}

/**
 * Writes the motorcycle fields to the bill first, then reads motor and gearbox back from the bill
 * into state, so both hold the same strings.
 */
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
    // The template part runs first so the carType state is updated before the when below picks a
    // branch. For example, a 卡车货车 selection made from a 私家车 form runs the truck branch.
    applyTemplateSelection(service, carTypeState, carMotorState, billTypeState, refreshRequest, orNoOp(onRefresh), nonNullValues(map))
    storeCarCategory(carCategoryState, "")
    storeCarSystem(carSystemState, asCarSystemString(map["carSystem"]))
    // For each id, the value under the alternate key (pinpaiId, chexiId, chexingId) is passed as
    // the second argument.
    storeCarBrandId(carBrandIdState, asCarSystemString(map["carBrandId"], asCarSystemString(map["pinpaiId"])))
    storeCarSeriesId(carSeriesIdState, asCarSystemString(map["carSeriesId"], asCarSystemString(map["chexiId"])))
    storeCarId(carIdState, asCarSystemString(map["carId"], asCarSystemString(map["chexingId"])))
    service.bill.carSystem = carSystemOf(carSystemState)
    service.bill.carBrandId = carBrandIdOf(carBrandIdState)
    service.bill.carSeriesId = carSeriesIdOf(carSeriesIdState)
    service.bill.carId = carIdOf(carIdState)
    // A car type outside these three gets only the shared model and id fields set above.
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
    markRefresh(refreshRequest, orNoOp(onRefresh))
    val selectedSystem = carSystemOf(carSystemState)
    // onApplied fires only when a non-blank model was chosen, and only after the refresh has run.
    if (selectedSystem.isNotBlank()) {
        onAppliedOf(onApplied)()
    }
}

/**
 * Opens the model selection page and registers the listener that applies its result to the form.
 */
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
    // The denial check comes before the keyboard hide and the alreadyOpen check. A disabled form
    // therefore reports denial even while the page is already open.
    if (denyIfDisabled(disabledFlag, orNoOp(onDeniedState))) return
    Uni.hideKeyboard()
    if (alreadyOpen) return
    // The millisecond timestamp gives each opening its own event name, which is passed to the page
    // below.
    val callbackId = "car_create_updateCarSystem_cb_${System.currentTimeMillis()}"
    var callbackIdRef = ""
    // The handle returned by on is kept so the listener can remove itself with off.
    callbackIdRef = EventUtil.on(callbackId) { data ->
        val map = asCarSystemMap(data) ?: emptyMap()
        // A switchTemplateOnly result only changes the types, acknowledges and reloads auto book
        // items, and keeps the listener registered, so later results on the same name are still
        // handled. A full selection removes the listener once it is applied.
        if (asCarSystemBoolean(map["switchTemplateOnly"])) {
            applyTemplateSelection(service, carTypeState, carMotorState, billTypeState, refreshRequest, orNoOp(onRefresh), nonNullValues(map))
            acknowledgeTemplateSelection(nonNullValues(map))
            reloadAutoBookItems(service, scope, orNoOp(reloadAutoBookItemsState))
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
    // Sends the current ids both flat and nested under car, and the event name under both event
    // and callbackId. selectCartype is true only for unsaved bills, those with billId of 0 or
    // below.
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

/**
 * Starts a template switch with the book id and the current types, falling back to 私家车 and 二手车
 * when blank.
 */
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
    if (denyIfDisabled(disabledFlag, orNoOp(onDeniedState))) return
    val params = mapOf(
        "bookId" to bookService.bookId,
        "isSelect" to true,
        "carType" to carTypeOf(carTypeState).ifBlank { "私家车" },
        "billType" to billTypeOf(billTypeState).ifBlank { "二手车" },
    )
    val onTemplateSwitched = templateSwitchedOf(onTemplateSwitchedState)
    // When a handler is supplied it receives the params and no event listener is registered.
    if (onTemplateSwitched != null) {
        onTemplateSwitched(params)
        return
    }

    // Without a handler, open the template page and sync the form from its callback event.
    val callbackId = "car_create_switch_type_cb_${System.currentTimeMillis()}"
    var callbackIdRef = ""
    callbackIdRef = EventUtil.on(callbackId) { data ->
        val map = asCarSystemMap(data) ?: emptyMap()
        applyTemplateSelection(service, carTypeState, carMotorState, billTypeState, refreshRequest, orNoOp(onRefresh), nonNullValues(map))
        acknowledgeTemplateSelection(nonNullValues(map))
        reloadAutoBookItems(service, scope, orNoOp(reloadAutoBookItemsState))
        // This listener removes itself after its first result.
        EventUtil.off(callbackId, callbackIdRef)
    }
    pageOpenerOf(pageOpenerState)(
        "pages/book/car/default-billtype/default-billtype",
        params + mapOf("event" to callbackId, "callbackId" to callbackId),
    )
}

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
    // Suppression is switched on before focus is cleared and stays on until the frames below have
    // passed.
    storePickerPanSuppressed(pickerPanSuppressedState, true)
    // Clear focus, hide the keyboard and close every picker before opening the requested one.
    focusManager.clearFocus(force = true)
    Uni.hideKeyboard()
    thirdPicker.close()
    drivePicker.close()
    energyPicker.close()
    scope.launch {
        // Open after one frame, then wait two more frames before releasing pan suppression.
        withFrameNanos {}
        // Example: two taps in one frame set request ids 1 and 2. The coroutine for 1 sees 2,
        // opens nothing, and leaves releasing the suppression to request 2.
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

/**
 * Opens the energy type picker with the current energy type preselected and energyTypeOptions as
 * the choices.
 */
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
    if (denyIfDisabled(disabledFlag, orNoOp(onDeniedState))) return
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

/**
 * Opens the drive mode picker with the current drive mode preselected and driveModeOptions as the
 * choices.
 */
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
    if (denyIfDisabled(disabledFlag, orNoOp(onDeniedState))) return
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

/**
 * Opens the three-level motor picker at a default built from car type, current motor and the
 * energy type passed as legacyEnergyType.
 */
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
    if (denyIfDisabled(disabledFlag, orNoOp(onDeniedState))) return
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
    // normalizeMotorLabelForBill gets the car type along with the label. A blank result changes
    // nothing and skips the refresh.
    val label = normalizeMotorLabelForBill(raw, carTypeOf(carTypeState))
    if (label.isBlank()) return
    storeCarMotor(carMotorState, label)
    service.bill.carMotor = label
    if (label == "纯电动" || label == "氢燃料") {
        storeEnergyType(energyTypeState, label)
        service.bill.energyType = label
        // The 前置前驱 default is applied only when no drive mode is set, so an existing choice
        // survives.
        if (driveModeOf(driveModeState).isBlank()) {
            storeDriveMode(driveModeState, "前置前驱")
            service.bill.driveMode = driveModeOf(driveModeState)
        }
    }
    markRefresh(refreshRequest, orNoOp(onRefresh))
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
    if (denyIfDisabled(disabledFlag, orNoOp(onDeniedState))) return
    val current = gearboxOf(gearboxState)
    // Cycles 自动 to 手动 to the alternative and back to 自动. The alternative is the alt state's value,
    // used only when it is neither blank, 自动 nor 手动. For example, with alt CVT the order is 自动,
    // 手动, CVT, 自动; with a blank alt, 手动 goes straight back to 自动. Any other current value moves to
    // a differing non-blank alt, or else to 自动.
    val next = when {
        current == "自动" -> "手动"
        current == "手动" -> altGearboxOf(altGearboxState).takeIf { it.isNotBlank() && it != "自动" && it != "手动" } ?: "自动"
        altGearboxOf(altGearboxState).isNotBlank() && current != altGearboxOf(altGearboxState) -> altGearboxOf(altGearboxState)
        else -> "自动"
    }
    storeGearbox(gearboxState, next)
    service.bill.carGearbox = next
    markRefresh(refreshRequest, orNoOp(onRefresh))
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
    // Trims the picked label; a blank result changes nothing and skips the refresh.
    val normalized = raw.trim()
    if (normalized.isBlank()) return
    storeEnergyType(energyTypeState, normalized)
    service.bill.energyType = normalized
    // An electric or hydrogen energy type also replaces the motor text and fills a missing drive
    // mode with 前置前驱.
    if (normalized == "纯电动" || normalized == "氢燃料") {
        storeCarMotor(carMotorState, normalized)
        service.bill.carMotor = normalized
        if (driveModeOf(driveModeState).isBlank()) {
            storeDriveMode(driveModeState, "前置前驱")
            service.bill.driveMode = driveModeOf(driveModeState)
        }
    } else {
        // For other energy types the motor text goes through rebaseCarMotorEnergy with the current
        // motor, the new energy type and the car type, and the result is written to state and
        // bill.
        storeCarMotor(carMotorState, rebaseCarMotorEnergy(carMotorOf(carMotorState), normalized, carTypeOf(carTypeState)))
        service.bill.carMotor = carMotorOf(carMotorState)
    }
    markRefresh(refreshRequest, orNoOp(onRefresh))
}

private fun applyDriveMode(
    service: BillService,
    driveModeText: MutableState<String>,
    refreshToken: MutableIntState,
    refreshCarsInfo: State<() -> Unit>,
    selectedLabel: String
) {
    // A blank label after trimming changes nothing and skips the refresh.
    val driveText = selectedLabel.trim()
    if (driveText.isBlank()) {
        return
    }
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
    // isAccurate picks 精准, and false picks 手动.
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
    // Forwards the picked label unchanged; trimming and the blank check happen in applyEnergyType.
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
    // Forwards the picked label; applyDriveMode trims it and ignores a blank one.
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
    // Forwards the three-level picker's label to applyMotorLabelSelection, which normalizes it.
    applyMotorLabelSelection(
        service, labelText, motorText, gearboxText, engineText,
        refreshToken, refreshCarsInfo, result.label
    )
}

