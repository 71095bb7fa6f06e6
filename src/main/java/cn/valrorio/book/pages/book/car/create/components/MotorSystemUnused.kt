/*
 * Drives the motor engine and gearbox rows of the car-creation form and the event handshakes that
 * pick a car system or switch the bill template. MotorSystem keeps Compose state per field, reads
 * shown values through helpers that take both BillService and that state, and writes picks back
 * into service.bill before bumping a refresh counter. Picks from other pages arrive through
 * EventUtil: openSwitchTemplate registers a listener under a timestamped event name, passes that
 * name to the template page and unregisters on the first reply, while carSystemPageCallback builds
 * a listener that branches on the payload and unregisters unless only the template changed.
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
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.components.KeyboardCustom
import cn.valrorio.common.components.KeyboardCustomOptions
import cn.valrorio.common.components.MotorCooldown
import cn.valrorio.common.components.MotorCooldownController
import cn.valrorio.common.components.MotorCooldownOptions
import cn.valrorio.common.components.MotorCooldownResult
import cn.valrorio.common.components.SelectSingle
import cn.valrorio.common.components.SelectSingleController
import cn.valrorio.common.components.SelectSingleOptions
import cn.valrorio.common.components.SelectSingleResult
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import cn.valrorio.common.components.KeyboardCustomPanelType
import cn.valrorio.common.services.bookService
import kotlin.jvm.internal.Ref
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.res.colorResource
import cn.valrorio.book.R
import cn.valrorio.common.components.SelectCarMotorCooldownController
import cn.valrorio.common.components.SelectSingleOpenParams
import cn.valrorio.common.components.SelectSingleOptionInputItem
import cn.valrorio.common.constants.BillData
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import cn.valrorio.common.services.getDisplayService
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
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import org.json.JSONObject

/**
 * Copies the bill's car fields into the given states, one field per state. Only the first three
 * have fallbacks; the others are copied as they are, so a blank bill field also blanks its state.
 */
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
    // ifBlank also treats whitespace-only text as blank: a carInfoType of "  " gives "精准", while
    // "手动" is kept as it is.
    carInfoType.value = bill.bill.carInfoType.ifBlank { "精准" }
    carType.value = bill.bill.carType.ifBlank { "摩托车" }
    billType.value = bill.bill.billType.ifBlank { "二手车" }
    carSystem.value = bill.bill.carSystem
    carBrandId.value = bill.bill.carBrandId
    carSeriesId.value = bill.bill.carSeriesId
    carId.value = bill.bill.carId
    motorPailiang.value = bill.bill.motorPailiang
    cooldown.value = bill.bill.motorCooldown
    cylinder.value = bill.bill.motorCylinder
    carGearbox.value = bill.bill.carGearbox
}

/**
 * Replies to a sender that asked for confirmation: the payload's "ackEvent" entry names the event,
 * and the fired data is a map holding only "ok", true unless the caller passes false. When that
 * entry reads as blank nothing is fired, so a payload without an ack request passes silently.
 */
private fun acknowledgeTemplateSelection(
    payload: Map<String, Any?>,
    ok: Boolean = true,
) {
    val eventKey = payload["ackEvent"].asMotorSystemString()
    if (eventKey.isNotBlank()) {
        EventUtil.fire(eventKey, mapOf("ok" to ok))
    }
}

/**
 * Builds the listener for the car-system page's reply; a payload that is not a map is treated as
 * an empty map. It has three outcomes: a template-only switch, a "摩托车" pick handled with all nine
 * car-system states, or a pick for another type applied across templates. eventName and ref must
 * be the name and handle the listener was registered with, since both pick branches end by
 * unregistering through them; ref is read only when a reply arrives, so it may be filled after
 * this function returns.
 */
private fun carSystemPageCallback(
  service: BillService,
  eventName: String,
  ref: Ref.ObjectRef<String>,
  carTypeState: MutableState<String>,
  billTypeState: MutableState<String>,
  refreshCounter: MutableIntState,
  onTemplateChanged: State<() -> Unit>,
  scope: CoroutineScope,
  onReload: State<() -> Unit>,
  carSystemState5: MutableState<String>,
  carSystemState6: MutableState<String>,
  carSystemState7: MutableState<String>,
  carSystemState8: MutableState<String>,
  carSystemState9: MutableState<String>,
  carSystemState10: MutableState<String>,
  carSystemState11: MutableState<String>,
  carSystemState12: MutableState<String>,
  carSystemState13: MutableState<String>,
  onSelected: State<() -> Unit>
): (Any?) -> Unit = callback@{ payload ->
  val map = payload.asMotorSystemMap() ?: emptyMap()
  // Template-only replies update car and bill type, acknowledge the sender, then call
  // reloadAutoBookItems; the acknowledgement is fired before the reload call.
  if (map["switchTemplateOnly"].asMotorSystemBoolean()) {
    applyTemplateSelection(service, carTypeState, billTypeState, refreshCounter, onTemplateChanged, map)
    acknowledgeTemplateSelection(map)
    reloadAutoBookItems(service, scope, onReload)
    // A template-only switch leaves the listener registered.
    return@callback
  }
  // The payload's carType decides the branch, with the current carTypeState value given as the
  // fallback, so a reply without carType follows the type already on screen.
  val selectedCarType = map["carType"].asMotorSystemString(carTypeOf(carTypeState))
  // Exact match on the "摩托车" literal; any other resulting text goes to the cross-template branch.
  if (selectedCarType == "摩托车") {
    applyCarSystemSelection(
      service,
      carTypeState,
      billTypeState,
      refreshCounter,
      onTemplateChanged,
      carSystemState5,
      carSystemState6,
      carSystemState7,
      carSystemState8,
      carSystemState9,
      carSystemState10,
      carSystemState11,
      carSystemState12,
      carSystemState13,
      onSelected,
      map
    )
  } else {
    applyCrossTemplateCarSystemSelection(service, map)
    markRefresh(refreshCounter, onTemplateChanged)
    // onSelected runs only when the cross-template step left a non-blank carSystem on the bill;
    // the refresh is marked either way.
    if (service.bill.carSystem.isNotBlank()) {
      onSelectedOf(onSelected).invoke()
    }
  }
  // Shared end of both pick branches: after one pick the listener is removed, so later replies on
  // eventName no longer reach it.
  EventUtil.off(eventName, ref.element)
}

/**
 * Opens the page at "pages/book/car/default-billtype/default-billtype" through templateCallback
 * and applies its single reply. Nothing is registered or opened when denyIfDisabled returns true.
 * The reply goes through the same steps as the template-only branch of carSystemPageCallback:
 * apply, acknowledge, reload.
 */
private fun openSwitchTemplate(
  disabled: Boolean,
  onDenied: State<() -> Unit>,
  service: BillService,
  carTypeState: MutableState<String>,
  billTypeState: MutableState<String>,
  refreshCounter: MutableIntState,
  onChange: State<() -> Unit>,
  scope: CoroutineScope,
  onReload: State<() -> Unit>,
  templateCallback: State<(String, Map<String, Any?>) -> Unit>
) {
  if (denyIfDisabled(disabled, onDenied)) return
  // The millisecond timestamp keeps each open's event name apart from earlier ones, so a listener
  // left from a previous open does not get this reply; two opens in the same millisecond would
  // share one name.
  val callbackId = "car_create_switch_type_cb_${System.currentTimeMillis()}"
  // The holder exists before registration so the listener can read its own handle, which is known
  // only once EventUtil.on returns; it holds an empty string until then.
  val ref = Ref.ObjectRef<String>()
  ref.element = ""
  ref.element = EventUtil.on(callbackId) { payload ->
    val map = payload.asMotorSystemMap() ?: emptyMap()
    applyTemplateSelection(service, carTypeState, billTypeState, refreshCounter, onChange, map)
    acknowledgeTemplateSelection(map)
    reloadAutoBookItems(service, scope, onReload)
    // Removing itself after the first reply makes the listener one-shot.
    EventUtil.off(callbackId, ref.element)
  }
  // templateCallbackOf reads the latest lambda from the State at call time. Blank carType or
  // billType are sent as the same defaults syncFromBill applies, and the event name goes out under
  // both "event" and "callbackId".
  templateCallbackOf(templateCallback).invoke(
    "pages/book/car/default-billtype/default-billtype",
    mapOf(
      "bookId" to bookService.bookId,
      "isSelect" to true,
      "carType" to carTypeOf(carTypeState).ifBlank { "摩托车" },
      "billType" to billTypeOf(billTypeState).ifBlank { "二手车" },
      "event" to callbackId,
      "callbackId" to callbackId
    )
  )
}

/**
 * Composes the motor rows: the inline brand panel host, the row content, the cooldown panel and
 * the gearbox select panel, in that order. disabled comes from isViewOrNoEdit and is passed to the
 * manual toggle and to every picker opener.
 */
@Composable
internal fun MotorSystem(
    service: BillService,
    selectCarBrandController: SelectCarBrandController,
    modifier: Modifier,
    detailFontPx: Float,
    subFontPx: Float
) {
    // Each field except the gearbox starts empty; the gearbox starts from the bill. carSystemValue
    // and the other readers below take both the service and this state, so the shown value does
    // not come from local state alone.
    val carSystemState = remember { mutableStateOf("") }
    val motorPailiangState = remember { mutableStateOf("") }
    val motorValueState = remember { mutableStateOf("") }
    val carGearboxState = remember { mutableStateOf(service.bill.carGearbox) }
    val motorCooldownState = remember { mutableStateOf("") }
    // Bumped after writes to the bill, here and inside the helpers it is handed to.
    val refreshCounter = remember { mutableIntStateOf(0) }
    // rememberUpdatedState keeps one State object whose value is replaced with the newest lambda
    // on each recomposition, so helpers holding it call the current increment.
    val refreshCallback = rememberUpdatedState {
        refreshCounter.intValue += 1
    }
    val selectSingleController = remember { SelectSingleController() }
    val cooldownController = remember { SelectCarMotorCooldownController() }

    // Local to MotorSystem: when disabled it bumps the counter through refreshCallback and returns
    // true, and callers return early on true; when enabled it does nothing and returns false.
    fun denyIfDisabled(disabled: Boolean): Boolean {
        if (!disabled) {
            return false
        }
        refreshCallback.value.invoke()
        return true
    }

    fun markRefresh() {
        refreshCounter.intValue += 1
    }

    // Opens the single-select with the current gearbox preselected and one option per
    // BillData.motorGearbox entry, copying label and value.
    fun openMotorGearboxPicker(
        controller: SelectSingleController,
        disabled: Boolean
    ) {
        if (denyIfDisabled(disabled)) {
            return
        }
        controller.open(
            SelectSingleOpenParams(
                value = carGearboxState.value,
                tip = "变速箱",
                options = BillData.motorGearbox.map { option ->
                    SelectSingleOptionInputItem(
                        label = option.label,
                        value = option.value
                    )
                }
            )
        )
    }

    // Stores the trimmed label, not the value, in both local state and service.bill, then marks a
    // refresh. A blank label is ignored and the old gearbox stays; a label with spaces around it
    // is stored without them.
    fun applyMotorGearbox(
        result: SelectSingleResult
    ) {
        val value = result.label.trim()
        if (value.isBlank()) {
            return
        }
        carGearboxState.value = value
        service.bill.carGearbox = value
        markRefresh()
    }

    val carInfoType = service.bill.carInfoType
    val disabled = isViewOrNoEdit(service)
    // True whenever carInfoType equals MANUAL_CAR_INFO_TYPE; the toggle below passes "精准"
    // when this is true and "手动" otherwise.
    val isManualType = carInfoType == MANUAL_CAR_INFO_TYPE
    val carSystem = carSystemValue(service, carSystemState)
    val motorPailiang = motorPailiangValue(service, motorPailiangState)
    val motorValue = motorValueValue(service, motorValueState)
    val carGearbox = carGearboxState.value
    // Compares the same carInfoType used for isManualType, but against SELL_CAR_INFO_TYPE.
    val isSellCar = service.bill.carInfoType == SELL_CAR_INFO_TYPE
    // && binds before ||: rows show for a manual sell-car entry, or once displacement or gearbox
    // holds text; e.g. blank displacement with a gearbox set gives true whatever the type.
    // Recomputed only when one of the four keys changes; isSellCar is not a key but follows
    // carInfoType, which is.
    val showEngineRows = remember(carInfoType, isManualType, motorPailiang, carGearbox) {
        isSellCar && isManualType || motorPailiang.isNotBlank() || carGearbox.isNotBlank()
    }
    // Shares selectCarBrandController with the car-system, manual-focus and displacement handlers
    // passed to the content below.
    SelectCarBrandInlinePanelHost(service = service, controller = selectCarBrandController)
    MotorSystemContent(
        modifier = modifier,
        isManualType = isManualType,
        disabled = disabled,
        isSellCar = isSellCar,
        carSystem = carSystem,
        motorPailiang = motorPailiang,
        motorValue = motorValue,
        carGearbox = carGearbox,
        showEngineRows = showEngineRows,
        onToggleManual = {
            updateCarInfoType(
                service = service,
                disabled = disabled,
                carSystemState = carSystemState,
                motorPailiangState = motorPailiangState,
                motorValueState = motorValueState,
                carGearboxState = carGearboxState,
                motorCooldownState = motorCooldownState,
                refreshCounter = refreshCounter,
                refreshCallback = refreshCallback,
                carInfoType = if (isManualType) "精准" else "手动"
            )
        },
        onCarSystemClick = { openCarSystemSelector(selectCarBrandController, disabled) },
        onCarSystemInput = { value -> updateManualCarSystemFromInput(service, carSystemState, refreshCallback, value) },
        onManualInputFocusChange = { focused -> updateCarSystemManualFocus(selectCarBrandController, focused) },
        onMotorPailiangClick = { openMotorPailiangPicker(selectCarBrandController, disabled) },
        onMotorCooldownClick = { openMotorCooldownPicker(service, motorCooldownState, disabled) },
        onMotorGearboxClick = {
            openMotorGearboxPicker(
                controller = selectSingleController,
                disabled = disabled
            )
        }
    )
    // A confirmed cooldown pick goes to applyMotorCooldown, which gets the displacement, value and
    // cooldown states together with both refresh handles.
    SelectCarMotorCooldownInlinePanelHost(
        service = service,
        controller = cooldownController,
        onConfirm = { result ->
            applyMotorCooldown(
                service = service,
                motorPailiangState = motorPailiangState,
                motorValueState = motorValueState,
                motorCooldownState = motorCooldownState,
                refreshCounter = refreshCounter,
                refreshCallback = refreshCallback,
                result = result
            )
        }
    )
    // Gearbox picks come back here and go through applyMotorGearbox.
    SelectSingleInlinePanel(
        controller = selectSingleController,
        onSelect = { result ->
            applyMotorGearbox(
                result = result
            )
        }
    )
}

/**
 * Joins cylinder and cooldown with one space, leaving out blank parts: ("4", "") gives "4", ("4",
 * "x") gives "4 x", and two blanks give an empty string.
 */
private fun buildMotorCooldownText(motorCylinder: String, motorCooldown: String): String =
    listOf(motorCylinder, motorCooldown)
        .filter { it.isNotBlank() }
        .joinToString(" ")
