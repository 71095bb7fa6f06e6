package cn.valrorio.discover.pages.discover.wholesale.wholesale_info

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.KeyboardController
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.PageReturnStateStore
import cn.valrorio.common.utils.Uni
import cn.valrorio.discover.services.asMap
import cn.valrorio.discover.services.asString

// Copies the car map into the editable fields; a blank date becomes "30天" only when useDefaultDate is set.
private fun syncLocalFields(
  carInfo: MutableState<Map<String, Any?>>,
  wholesalePrice: MutableState<String>,
  wholesaleRemarks: MutableState<String>,
  useDefaultDate: Boolean,
  wholesaleDate: MutableState<String>,
  showWholesaleMaintenance: MutableState<Boolean>,
  map: Map<String, Any?>
) {
  carInfo.value = map
  wholesalePrice.value = map.text("wholesalePrice")
  wholesaleRemarks.value = map.text("wholesaleRemarks")
  val saved = map.text("wholesaleDate")
  wholesaleDate.value = saved.ifBlank { if (useDefaultDate) "30天" else "" }
  // A missing key counts as true.
  showWholesaleMaintenance.value = map.boolean("showWholesaleMaintenance", true)
}

private fun MutableState<Map<String, Any?>>.setCarField(key: String, value: Any?) {
  // Assigns a new map rather than mutating the current one, so the state write is seen and the
  // previous map is left unchanged.
  this.value = this.value.toMutableMap().apply { put(key, value) }
}

private fun MutableState<Map<String, Any?>>.setCarTextField(key: String, value: String) {
  setCarField(key, value)
}

private fun MutableState<Map<String, Any?>>.setCarBooleanField(key: String, value: Boolean) {
  setCarField(key, value)
}

// Stores the current form so it can be restored when returning from a child page.
private fun saveReturnState(
  returnIntentId: String,
  scrollState: ScrollState,
  carInfo: MutableState<Map<String, Any?>>,
  wholesalePrice: MutableState<String>,
  wholesaleRemarks: MutableState<String>,
  wholesaleDate: MutableState<String>,
  showWholesaleMaintenance: MutableState<Boolean>
) {
  PageReturnStateStore.put(
    returnIntentId,
    WholesaleInfoReturnSnapshot(
      carInfo.value,
      wholesalePrice.value,
      wholesaleRemarks.value,
      wholesaleDate.value,
      showWholesaleMaintenance.value,
      scrollState.value
    )
  )
}

private fun navigateToChild(
  keyboardController: KeyboardController,
  datePicker: LabelPickerController,
  navigate: (String, Map<String, Any?>) -> Unit,
  returnIntentId: String,
  scrollState: ScrollState,
  carInfo: MutableState<Map<String, Any?>>,
  wholesalePrice: MutableState<String>,
  wholesaleRemarks: MutableState<String>,
  wholesaleDate: MutableState<String>,
  showWholesaleMaintenance: MutableState<Boolean>,
  route: String,
  params: Map<String, Any?>
) {
  // Keyboard and picker are closed before saving so neither is open when the page is restored.
  keyboardController.close()
  datePicker.close()
  // The snapshot must exist before navigating, since the child page may return at any time.
  saveReturnState(
    returnIntentId, scrollState, carInfo, wholesalePrice, wholesaleRemarks, wholesaleDate, showWholesaleMaintenance
  )
  navigate(route, params)
}

private fun leavePage(returnIntentId: String, onBack: () -> Unit) {
  // Drops the snapshot so a later visit starts from the route data, not the old form.
  PageReturnStateStore.remove(returnIntentId)
  onBack()
}

private fun notifyWholesaleInfoUpdated(
  carInfo: MutableState<Map<String, Any?>>,
  wholesalePrice: MutableState<String>,
  wholesaleRemarks: MutableState<String>,
  wholesaleDate: MutableState<String>,
  showWholesaleMaintenance: MutableState<Boolean>
) {
  // Price, remarks and date come from the edited fields; the rest comes from the car map.
  EventUtil.fire(
    "wholesale.info.updated",
    mapOf(
      "id" to carInfo.value.long("id"),
      "billId" to carInfo.value.long("billId"),
      "wholesalePrice" to wholesalePrice.value,
      "wholesaleRemarks" to wholesaleRemarks.value,
      "wholesaleDate" to wholesaleDate.value,
      "showWholesaleMaintenance" to showWholesaleMaintenance.value,
      "maintenanceUrl" to carInfo.value.text("maintenanceUrl"),
      "claimSettlement" to carInfo.value.text("claimSettlement"),
      "batteryReport" to carInfo.value.text("batteryReport"),
      "detectionReportId" to carInfo.value.long("detectionReportId")
    )
  )
}

private fun openDetails(
  routeState: WholesaleInfoRouteState,
  carInfo: MutableState<Map<String, Any?>>,
  keyboardController: KeyboardController,
  datePicker: LabelPickerController,
  navigate: (String, Map<String, Any?>) -> Unit,
  returnIntentId: String,
  scrollState: ScrollState,
  wholesalePrice: MutableState<String>,
  wholesaleRemarks: MutableState<String>,
  wholesaleDate: MutableState<String>,
  showWholesaleMaintenance: MutableState<Boolean>
) {
  // A missing id uses routeState.id; a result of 0 or less falls back to carId.
  val carId = carInfo.value.long("id", routeState.id).takeIf { it > 0 } ?: carInfo.value.long("carId")
  if (carId <= 0) {
    Uni.showFailToast("车辆信息异常")
    return
  }
  navigateToChild(
    keyboardController, datePicker, navigate, returnIntentId, scrollState, carInfo,
    wholesalePrice, wholesaleRemarks, wholesaleDate, showWholesaleMaintenance,
    "pages/discover/wholesale/details/details",
    mapOf("car" to carInfo.value, "from" to routeState.from, "tosignature" to "1", "sendCar" to false, "id" to carId)
  )
}

private fun openEditCar(
  carInfo: MutableState<Map<String, Any?>>,
  keyboardController: KeyboardController,
  datePicker: LabelPickerController,
  navigate: (String, Map<String, Any?>) -> Unit,
  returnIntentId: String,
  scrollState: ScrollState,
  wholesalePrice: MutableState<String>,
  wholesaleRemarks: MutableState<String>,
  wholesaleDate: MutableState<String>,
  showWholesaleMaintenance: MutableState<Boolean>
) {
  // An empty map means there is no car to edit.
  if (carInfo.value.isEmpty()) {
    Uni.showFailToast("暂无车辆数据")
    return
  }
  navigateToChild(
    keyboardController, datePicker, navigate, returnIntentId, scrollState, carInfo,
    wholesalePrice, wholesaleRemarks, wholesaleDate, showWholesaleMaintenance,
    "pages/book/car/create/create",
    mapOf("title" to "修改车辆", "bill" to carInfo.value)
  )
}

private fun openWholesaleDatePicker(
  keyboardController: KeyboardController,
  datePicker: LabelPickerController,
  wholesaleDate: MutableState<String>,
  carInfo: MutableState<Map<String, Any?>>
) {
  Uni.hideKeyboard()
  keyboardController.close()
  // Thirty entries from "30天" at index 0 down to "1天" at index 29; the label, not the value, is
  // what gets stored.
  val options = (30 downTo 1).map { PickerItem("${it}天", "$it") }
  // A blank or unlisted date selects index 0, which is "30天".
  val selected = options.indexOfFirst { it.label == wholesaleDate.value }.coerceAtLeast(0)
  datePicker.open(
    LabelPickerOptions(options, listOf(selected), onPick = { picked ->
      val value = picked.label.trim()
      if (value.isNotBlank()) {
        // Both the field and the car map are updated, so the snapshot and the update event agree.
        wholesaleDate.value = value
        carInfo.setCarTextField("wholesaleDate", value)
      }
    })
  )
}

private fun openDetectionReport(
  routeState: WholesaleInfoRouteState,
  carInfo: MutableState<Map<String, Any?>>,
  keyboardController: KeyboardController,
  datePicker: LabelPickerController,
  navigate: (String, Map<String, Any?>) -> Unit,
  returnIntentId: String,
  scrollState: ScrollState,
  wholesalePrice: MutableState<String>,
  wholesaleRemarks: MutableState<String>,
  wholesaleDate: MutableState<String>,
  showWholesaleMaintenance: MutableState<Boolean>
) {
  Uni.hideKeyboard()
  val billId = carInfo.value.long("billId")
  // A missing or zero billId blocks opening the report.
  if (billId <= 0) {
    Uni.showFailToast("车辆信息异常")
    return
  }
  navigateToChild(
    keyboardController, datePicker, navigate, returnIntentId, scrollState, carInfo,
    wholesalePrice, wholesaleRemarks, wholesaleDate, showWholesaleMaintenance,
    "pages/book/car/detection/detection_report/detection_report",
    mapOf(
      "billId" to billId,
      "bookId" to resolveBookId(carInfo.value, routeState.book),
      "modifyAuthority" to true,
      "book" to routeState.book,
      "carSystem" to carInfo.value.carTip(),
      "carStar" to carInfo.value.text("carStar"),
      "conditionRemarks" to carInfo.value.text("conditionRemarks")
    )
  )
}

private fun openMaintenance(
  routeState: WholesaleInfoRouteState,
  carInfo: MutableState<Map<String, Any?>>,
  returnIntentId: String,
  scrollState: ScrollState,
  wholesalePrice: MutableState<String>,
  wholesaleRemarks: MutableState<String>,
  wholesaleDate: MutableState<String>,
  showWholesaleMaintenance: MutableState<Boolean>,
  keyboardController: KeyboardController,
  datePicker: LabelPickerController,
  navigate: (String, Map<String, Any?>) -> Unit
) {
  Uni.hideKeyboard()
  // The timestamp suffix gives each opening its own event name, so a callback left over from an
  // earlier visit never receives this result.
  val callbackId = "wholesale_update_maintenance_${System.currentTimeMillis()}"
  // The listener id is declared before registering so the callback can capture it and unregister
  // itself; it is assigned before any event can usefully arrive.
  var listenerId = ""
  listenerId = EventUtil.on(callbackId) { data ->
    val payload = asMap(data) ?: emptyMap()
    // The result may come as a map or a bare string; keys are tried in order maintenanceUrl,
    // maintenance, value, then the raw data as text.
    val url = asString(payload["maintenanceUrl"]).ifBlank { asString(payload["maintenance"]) }
      .ifBlank { asString(payload["value"]) }
      .ifBlank { asString(data) }
    carInfo.setCarTextField("maintenanceUrl", url)
    // The snapshot was saved before navigating, so it is saved again here; otherwise returning
    // would restore the old URL.
    saveReturnState(
      returnIntentId, scrollState, carInfo, wholesalePrice, wholesaleRemarks, wholesaleDate, showWholesaleMaintenance
    )
    // One-shot: the listener removes itself after the first result.
    EventUtil.off(callbackId, listenerId)
  }
  navigateToChild(
    keyboardController, datePicker, navigate, returnIntentId, scrollState, carInfo,
    wholesalePrice, wholesaleRemarks, wholesaleDate, showWholesaleMaintenance,
    "pages/book/car/maintenance/maintenance",
    mapOf(
      "type" to "修改",
      "billId" to carInfo.value.long("billId"),
      "bookId" to resolveBookId(carInfo.value, routeState.book),
      "carSystem" to carInfo.value.carTip(),
      "isXny" to carInfo.value.isNewEnergy(),
      "maintenanceUrl" to carInfo.value.text("maintenanceUrl").ifBlank { carInfo.value.text("maintenance") },
      "canModifyInfo" to routeState.canModifyInfo,
      "modifyMaintenance" to routeState.modifyMaintenance,
      "event" to callbackId,
      "callbackId" to callbackId
    )
  )
}

private fun openClaimSettlement(
  routeState: WholesaleInfoRouteState,
  carInfo: MutableState<Map<String, Any?>>,
  returnIntentId: String,
  scrollState: ScrollState,
  wholesalePrice: MutableState<String>,
  wholesaleRemarks: MutableState<String>,
  wholesaleDate: MutableState<String>,
  showWholesaleMaintenance: MutableState<Boolean>,
  keyboardController: KeyboardController,
  datePicker: LabelPickerController,
  navigate: (String, Map<String, Any?>) -> Unit
) {
  Uni.hideKeyboard()
  // A distinct event name per opening keeps stale listeners from receiving this result.
  val callbackId = "wholesale_update_claim_${System.currentTimeMillis()}"
  // Declared first so the callback can capture the id and unregister itself.
  var listenerId = ""
  listenerId = EventUtil.on(callbackId) { data ->
    val payload = asMap(data) ?: emptyMap()
    // Accepts a map with claimSettlement or value, else the raw data as text.
    val claim = asString(payload["claimSettlement"]).ifBlank { asString(payload["value"]) }
      .ifBlank { asString(data) }
    carInfo.setCarTextField("claimSettlement", claim)
    // Re-saves so the snapshot taken before navigating does not overwrite the new claim on return.
    saveReturnState(
      returnIntentId, scrollState, carInfo, wholesalePrice, wholesaleRemarks, wholesaleDate, showWholesaleMaintenance
    )
    EventUtil.off(callbackId, listenerId)
  }
  navigateToChild(
    keyboardController, datePicker, navigate, returnIntentId, scrollState, carInfo,
    wholesalePrice, wholesaleRemarks, wholesaleDate, showWholesaleMaintenance,
    "pages/book/car/claim_settlement/claim_settlement",
    mapOf(
      "type" to "修改",
      "billId" to carInfo.value.long("billId"),
      "bookId" to resolveBookId(carInfo.value, routeState.book),
      "carSystem" to carInfo.value.carTip(),
      "isXny" to carInfo.value.isNewEnergy(),
      "claimSettlement" to carInfo.value.text("claimSettlement"),
      "canModifyInfo" to routeState.canModifyInfo,
      "modifyMaintenance" to routeState.modifyMaintenance,
      "event" to callbackId,
      "callbackId" to callbackId
    )
  )
}
