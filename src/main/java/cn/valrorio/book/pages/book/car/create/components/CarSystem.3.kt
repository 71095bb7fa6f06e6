package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusManager
import cn.valrorio.book.services.BillService
import cn.valrorio.common.components.SelectSingleController
import cn.valrorio.common.components.SelectSingleOpenParams
import cn.valrorio.common.components.SelectThirdController
import cn.valrorio.common.services.bookService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
                title = "能源类型",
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
                title = "驱动方式",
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
