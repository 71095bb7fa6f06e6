package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.services.BillService
import cn.valrorio.common.components.SelectSingleController
import cn.valrorio.common.components.SelectSingleOpenParams
import cn.valrorio.common.components.SelectSingleResult
import cn.valrorio.common.constants.BillData
import cn.valrorio.common.services.getBookService
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.CoroutineScope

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
    // When disabled, the function returns before reading the bill, so nothing is sent or
    // subscribed.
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

    // A local handler takes the params directly. No event is subscribed and no page is opened, so
    // the selection is not applied or reloaded here.
    val localHandler = localHandlerOf(onLocalSwitchTemplateState)
    if (localHandler != null) {
        localHandler(params)
        return
    }

    // The millisecond timestamp makes each callback name distinct per open, so a later open does
    // not reuse an earlier subscription's name.
    val callbackId = "car_create_switch_type_cb_" + System.currentTimeMillis()
    // The var is declared before the lambda so the handler can pass the subscription returned by
    // EventUtil.on to EventUtil.off. The handler only runs after the assignment below.
    var subscription = ""
    subscription = EventUtil.on(callbackId) { data ->
        val selection = asTruckSystemMap(data) ?: emptyMap()
        // The selection is applied before the acknowledgement and the reload, so the reload sees
        // the updated bill.
        applyTemplateSelection(service, refreshTickState, onRefreshState, selection)
        acknowledgeTemplateSelection(selection)
        reloadAutoBookItems(service, scope, onReloadAutoBookItemsState)
        // Unsubscribing inside the handler makes the listener fire at most once per open.
        EventUtil.off(callbackId, subscription)
    }
    // The same callback name goes under both "event" and "callbackId". The page gets the bill
    // fields plus these two keys.
    mapCallbackOf(onMapCallbackState).invoke(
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
    if (denyIfDisabled(disabled, onDisabledState)) return
    // The kind is stored before the dialog opens because applyPickerResult reads it later to
    // decide which field to write.
    setPickerKind(pickerKindState, kind)

    val params: SelectSingleOpenParams = when (kind) {
        TruckSystemPickerKind.TruckActuator -> SelectSingleOpenParams(
            actuatorOf(truckActuatorState),
            "驱动",
            BillData.truckActuator.map { it.label },
        )

        TruckSystemPickerKind.TruckType -> SelectSingleOpenParams(
            truckTypeOf(truckTypeState),
            "车型",
            BillData.truckType.map { it.label },
        )

        TruckSystemPickerKind.CarMotor -> SelectSingleOpenParams(
            motorOf(carMotorState),
            "发动机",
            BillData.motorBrand.map { it.label },
        )

        TruckSystemPickerKind.CarGearbox -> SelectSingleOpenParams(
            gearboxOf(carGearboxState),
            "变速箱",
            BillData.gearbox.map { it.label },
        )

        // None opens nothing. The stored kind is still updated to None above.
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
    // Surrounding whitespace is trimmed, so " 4x2 " is stored as "4x2".
    val label = result.label.trim()
    // A blank result returns before the kind is reset and before any refresh, so the pending kind
    // stays as it was.
    if (label.isBlank()) return
    val bill = service.bill
    // The kind is read at result time, not from the result itself. It must still hold the value
    // set when the picker opened.
    val kind = pickerKindOf(pickerKindState)

    when (kind) {
        TruckSystemPickerKind.TruckActuator -> {
            setActuatorState(truckActuatorState, label)
            bill.truckActuator = label
        }

        TruckSystemPickerKind.TruckType -> {
            setTypeState(truckTypeState, label)
            bill.truckType = label
            // Choosing 牵引车 clears a tonnage of 轻卡 or 微卡, so the bill never keeps that combination.
            // Other tonnage values are kept.
            if (label == "牵引车" && (bill.tonnageLevel == "轻卡" || bill.tonnageLevel == "微卡")) {
                bill.tonnageLevel = ""
            }
        }

        TruckSystemPickerKind.CarMotor -> {
            setMotorState(carMotorState, label)
            bill.carMotor = label
        }

        TruckSystemPickerKind.CarGearbox -> {
            setGearboxState(carGearboxState, label)
            bill.carGearbox = label
        }

        TruckSystemPickerKind.None -> Unit
    }

    // The kind is reset after writing, so a later result with no picker open hits None and changes
    // nothing.
    setPickerKind(pickerKindState, TruckSystemPickerKind.None)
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
    // Only digits are kept, then the first four are taken: "12a3456" gives "1234". Char.isDigit
    // also accepts non-ASCII Unicode digits. Input with no digits stores an empty string.
    val sanitized = value.filter { it.isDigit() }.take(4)
    setHorsepowerState(horsepowerInputState, sanitized)
    service.bill.horsepower = sanitized
    // This refresh calls the callback directly without bumping refreshTickState, unlike
    // markRefresh in applyPickerResult.
    refreshCallbackOf(onRefreshState).invoke()
}

/**
 * 精准信息更新入口。
 *
 * 逻辑：委托 [updateCarInfoType]，按 [isPrecise] 传入 "精准" 或 "手动"。
 */
private fun precisionInfoUpdate(
    isPrecise: Boolean,
    service: BillService,
    disabled: Boolean,
    onDisabledState: State<() -> Unit>,
    pickerKindState: MutableState<TruckSystemPickerKind>,
    truckActuatorState: MutableState<String>,
    truckTypeState: MutableState<String>,
    carMotorState: MutableState<String>,
    carGearboxState: MutableState<String>,
    refreshTickState: MutableIntState,
    onRefreshState: State<() -> Unit>,
) = updateCarInfoType(
    service,
    disabled,
    onDisabledState,
    pickerKindState,
    truckActuatorState,
    truckTypeState,
    carMotorState,
    carGearboxState,
    refreshTickState,
    onRefreshState,
    if (isPrecise) "精准" else "手动",
)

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
private fun resetPickerKind(pickerKindState: MutableState<TruckSystemPickerKind>) =
    setPickerKind(pickerKindState, TruckSystemPickerKind.None)
