package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.services.BillService
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.components.KeyboardCustomOptions
import cn.valrorio.common.components.KeyboardCustomPanelType
import cn.valrorio.common.components.MotorCooldownController
import cn.valrorio.common.components.MotorCooldownResult
import cn.valrorio.common.services.bookService
import cn.valrorio.common.utils.EventUtil
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

private val motorCooldownCylinders = listOf("单缸", "双缸", "三缸", "四缸", "六缸", "八缸", "十缸", "其他")
private val motorCooldownTypes = listOf("水冷", "风冷", "油冷", "水冷+油冷")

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
  // Returning here skips the EventUtil.off below, so later pages can still send a full car-system
  // selection to this same listener.
  if (map["switchTemplateOnly"].asMotorSystemBoolean()) {
    applyTemplateSelection(service, carTypeState, billTypeState, refreshCounter, onTemplateChanged, map)
    acknowledgeTemplateSelection(map)
    reloadAutoBookItems(service, scope, onReload)
    // A template-only switch leaves the listener registered.
    return@callback
  }
  val selectedCarType = map["carType"].asMotorSystemString(carTypeOf(carTypeState))
  // Only the exact string "摩托车" takes the full path that updates all the car-system states; any
  // other car type goes through the cross-template path.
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
    // onSelected fires only if applying the payload left a non-blank carSystem on the bill.
    if (service.bill.carSystem.isNotBlank()) {
      onSelectedOf(onSelected).invoke()
    }
  }
  // Any payload that is not template-only ends the listener, so it handles at most one car-system
  // selection.
  EventUtil.off(eventName, ref.element)
}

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
  // The timestamp gives each open its own event name, so each handler only removes its own
  // registration.
  val callbackId = "car_create_switch_type_cb_${System.currentTimeMillis()}"
  val ref = Ref.ObjectRef<String>()
  ref.element = ""
  // The handler reads ref.element when it runs, so it gets the token that on() returned here.
  ref.element = EventUtil.on(callbackId) { payload ->
    val map = payload.asMotorSystemMap() ?: emptyMap()
    applyTemplateSelection(service, carTypeState, billTypeState, refreshCounter, onChange, map)
    acknowledgeTemplateSelection(map)
    reloadAutoBookItems(service, scope, onReload)
    EventUtil.off(callbackId, ref.element)
  }
  // The same id goes out as both "event" and "callbackId". A blank car type or bill type is sent
  // as the default literal.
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

private fun applyMotorPailiang(
  service: BillService,
  pailiangState: MutableState<String>,
  cylinderState: MutableState<String>,
  cooldownState: MutableState<String>,
  onChange: State<() -> Unit>,
  pailiangChangedDuringSessionState: MutableState<Boolean>,
  value: String,
  ): String {
  val next = value.trim()
  // The input is trimmed before comparing, so " 125" after "125" is a no-op. An unchanged value
  // skips the bill write, onChange and the session flag.
  return if (next == motorPailiangOf(pailiangState)) {
    next
  } else {
    setMotorPailiangState(pailiangState, next)
    service.bill.motorPailiang = next
    rebuildMotorBikeMotor(service, pailiangState, cylinderState, cooldownState)
    onChangeOf(onChange).invoke()
    // The flag defers the reload until the keyboard closes instead of reloading on every
    // keystroke.
    setPailiangChangedDuringSession(pailiangChangedDuringSessionState, true)
    next
  }
}

private fun openMotorPailiangKeyboard(
  controller: KeyboardCustomController,
  disabled: Boolean,
  onDenied: State<() -> Unit>,
  pailiangState: MutableState<String>,
  service: BillService,
  cylinderState: MutableState<String>,
  cooldownState: MutableState<String>,
  onChange: State<() -> Unit>,
  pailiangChangedDuringSessionState: MutableState<Boolean>,
  refreshCounter: MutableIntState,
  onReload: State<() -> Unit>,
) {
  if (denyIfDisabled(disabled, onDenied)) return
  controller.open(
    KeyboardCustomOptions(
      type = KeyboardCustomPanelType.NUMX,
      title = "排量",
      unit = "cc",
      value = motorPailiangOf(pailiangState),
      maxLength = 6,
      confirmOnGivenCancel = false,
      allowDecimal = false,
      onTextInput = { input ->
        applyMotorPailiang(service, pailiangState, cylinderState, cooldownState, onChange, pailiangChangedDuringSessionState, input)
      },
      onPreview = { value ->
        applyMotorPailiang(service, pailiangState, cylinderState, cooldownState, onChange, pailiangChangedDuringSessionState, value)
      },
      onChange = { value ->
        applyMotorPailiang(service, pailiangState, cylinderState, cooldownState, onChange, pailiangChangedDuringSessionState, value)
      },
      onOpenChange = { opened ->
        if (opened) {
          // Opening clears the flag, so only edits made while this keyboard is open trigger the
          // reload.
          setPailiangChangedDuringSession(pailiangChangedDuringSessionState, false)
        } else if (isPailiangChangedDuringSession(pailiangChangedDuringSessionState)) {
          setPailiangChangedDuringSession(pailiangChangedDuringSessionState, false)
          // The flag is cleared before the refresh, so the reload runs at most once per session.
          markRefresh(refreshCounter, onReload)
        }
      },
      onGiven = { value ->
        applyMotorPailiang(service, pailiangState, cylinderState, cooldownState, onChange, pailiangChangedDuringSessionState, value)
      }
    )
  )
}

private fun openMotorCooldownPicker(
  controller: MotorCooldownController,
  disabled: Boolean,
  onDenied: State<() -> Unit>,
  cylinderState: MutableState<String>,
  cooldownState: MutableState<String>
) {
  if (denyIfDisabled(disabled, onDenied)) return
  // A blank or unknown stored value starts the picker column at index 0.
  val firstIndex = motorCooldownCylinders.indexOf(motorCylinderOf(cylinderState)).takeIf { it >= 0 } ?: 0
  val secondIndex = motorCooldownTypes.indexOf(motorCooldownOf(cooldownState)).takeIf { it >= 0 } ?: 0
  controller.open(listOf(firstIndex, secondIndex))
}

private fun applyMotorCooldown(
  service: BillService,
  cylinderState: MutableState<String>,
  cooldownState: MutableState<String>,
  pailiangState: MutableState<String>,
  refreshCounter: MutableIntState,
  onChange: State<() -> Unit>,
  result: MotorCooldownResult
) {
  // Out-of-range indexes are clamped: 9 becomes 7, the last of eight cylinder entries, and -1
  // becomes 0. A missing index becomes 0.
  val firstIndex = result.value.getOrNull(0)?.coerceIn(0, motorCooldownCylinders.lastIndex) ?: 0
  val secondIndex = result.value.getOrNull(1)?.coerceIn(0, motorCooldownTypes.lastIndex) ?: 0
  setMotorCylinderState(cylinderState, motorCooldownCylinders.getOrElse(firstIndex) { "" })
  setMotorCooldownState(cooldownState, motorCooldownTypes.getOrElse(secondIndex) { "" })
  // The bill is copied from the states after they are set, so both hold the same text.
  service.bill.motorCylinder = motorCylinderOf(cylinderState)
  service.bill.motorCooldown = motorCooldownOf(cooldownState)
  // This runs after both bill fields are written, so the rebuilt motor uses the new cylinder and
  // cooldown.
  rebuildMotorBikeMotor(service, pailiangState, cylinderState, cooldownState)
  markRefresh(refreshCounter, onChange)
}
