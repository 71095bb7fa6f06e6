package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.services.BillService
import cn.valrorio.common.components.VinController
import cn.valrorio.common.components.VinResult
import cn.valrorio.common.models.BillDetail
import cn.valrorio.common.services.RecognizeOptions
import cn.valrorio.common.services.RecognizeResult
import cn.valrorio.common.services.carService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowActionSheetResult
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

private val vinLogger = Logger("CarCreateVin")

// ===== OCR 辅助函数 =====
private val carCreateOcrScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

// 3. 事件回调处理（OCR 结果、VIN 提交等）====================

private fun handleOcrResult(
  scope: CoroutineScope,
  billService: BillService,
  onNavigateState: State<(String, Map<String, Any?>) -> Unit>,
  vinTextState: MutableState<String>,
  committedVinState: MutableState<String>,
  onModifiedState: State<() -> Unit>,
  data: Any?
) {
  // The VIN is extracted before launching, so the check sees the data as it arrived.
  val ocrVin = extractCarCreateOcrVin(data)
  scope.launch {
    // When the duplicate check returns false, nothing is written and onModified is not called.
    if (!checkDuplicateVinForCarCreate(billService, ocrVin, latestOnNavigate(onNavigateState))) return@launch
    val payload = applyCarCreateOcrPayload(billService, data)
    // A blank payload leaves the text and the committed VIN unchanged, but onModified below still
    // fires.
    if (payload.isNotBlank()) {
      setVinText(vinTextState, payload)
      setCommittedVin(committedVinState, payload)
    }
    latestOnModified(onModifiedState)()
  }
}

// 3.1 键盘事件处理 ===============================
private fun openVinKeyboard(
  isInputDisabled: Boolean,
  billService: BillService,
  vinController: VinController,
  onDisabledTapState: State<() -> Unit>,
  committedVinState: MutableState<String>,
  keyboardOpenState: MutableState<Boolean>,
  vinTextState: MutableState<String>
) {
  if (isInputDisabled) { latestOnDisabledTap(onDisabledTapState)(); return }
  // The committed value is reset from the bill before opening. Closing without submitting then
  // restores the bill's VIN, not an earlier edit.
  setCommittedVin(committedVinState, normalizeVinValue(billService.bill.carVIN))
  setKeyboardOpen(keyboardOpenState, true)
  vinController.open(currentVinOf(vinTextState))
}

private fun openScanVin(
  isInputDisabled: Boolean,
  onDisabledTapState: State<() -> Unit>,
  callbackId: String,
  onNavigateState: State<(String, Map<String, Any?>) -> Unit>
) {
  if (isInputDisabled) { latestOnDisabledTap(onDisabledTapState)(); return }
  Uni.showActionSheet(listOf("拍照", "从相册选择"), "取消", actionCallback = { result ->
    onScanVinActionSelected(callbackId, onNavigateState, result)
  })
}

private fun openScanVinRunOcr(
  callbackId: String,
  onNavigateState: State<(String, Map<String, Any?>) -> Unit>,
  isTakePhoto: Boolean
) {
  carCreateOcrScope.launch {
    // 清除上一次残留的粘性 OCR 事件
    EventUtil.consumeSticky(callbackId)
    try {
      val payload: RecognizeOptions = RecognizeOptions(is_take_photo = isTakePhoto)
      val result: RecognizeResult = carService.doRecognizeOCR(payload)
      // A blank uri means no image was produced, for example when the user cancels. It ends
      // quietly, with no navigation and no toast.
      if (result.uri.isBlank()) return@launch
      val data: Map<String, Any?> = createOcrRoutePayload(result.data, result.uri, callbackId)
      // Only the exact type "drivingLicense" goes to the driving-licence page. Any other or
      // missing type goes to the VIN page.
      val page: String = if (data["type"] == "drivingLicense")
        "pages/discover/driving_license/driving_license"
      else "pages/discover/vin_license/vin_license"
      latestOnNavigate(onNavigateState)(page, data)
    } catch (e: Exception) {
      vinLogger.error("[Vin] scan vin ocr failed", e.message)
      Uni.showFailToast("网络异常，请稍后再试")
    }
  }
}

private fun onScanVinActionSelected(
  callbackId: String,
  onNavigateState: State<(String, Map<String, Any?>) -> Unit>,
  result: UniShowActionSheetResult
) {
  // Only indices 0 and 1 start recognition. Cancel and any other index do nothing.
  when (result.tapIndex) {
    0 -> openScanVinRunOcr(callbackId, onNavigateState, isTakePhoto = true)
    1 -> openScanVinRunOcr(callbackId, onNavigateState, isTakePhoto = false)
  }
}

private fun openCarDetails(
  billService: BillService,
  onNavigateState: State<(String, Map<String, Any?>) -> Unit>
) {
  val bill: BillDetail = billService.bill
  // Details need a selected car system. Without one, only a toast is shown.
  if (bill.carSystem.isBlank()) { Uni.showToast("请选择品牌车型"); return }
  // A blank info type counts as "精准". Only "手动" is rejected.
  val infoType: String = bill.carInfoType.ifBlank { "精准" }
  if (infoType == "手动") { Uni.showToast("请使用精准车型填写"); return }
  val parts: Map<String, Any?> = mapOf(
    "title" to "car",
    "vin" to bill.carVIN,
    "billId" to bill.billId,
    "car" to mapOf(
      "carSystem" to bill.carSystem,
      "carMotor" to bill.carMotor,
      "carGearbox" to bill.carGearbox,
      "carId" to bill.carId,
      "carBrandId" to bill.carBrandId,
      "carSeriesId" to bill.carSeriesId
    )
  )
  latestOnNavigate(onNavigateState)("pages/book/car/car-details/car-details", parts)
}

// 3.2 OCR结果事件 ==========================
private fun registerVinEvent(
  scanVinEventKey: String,
  /** 是否立即消费粘性 OCR 事件 */
  ocrEventConsumedState: Boolean,
  scope: CoroutineScope,
  billService: BillService,
  onNavigateState: State<(String, Map<String, Any?>) -> Unit>,
  vinTextState: MutableState<String>,
  committedVinState: MutableState<String>,
  onModifiedState: State<() -> Unit>,
  disposableEffectScope: DisposableEffectScope
): DisposableEffectResult {
  val subscription = EventUtil.on(scanVinEventKey) { data ->
    onVinEvent(
      scope,
      billService,
      onNavigateState,
      vinTextState,
      committedVinState,
      onModifiedState,
      data
    )
  }
  // 消费粘性事件：如果已有 OCR 结果，立即处理
  if (ocrEventConsumedState) {
    val stickyData = EventUtil.consumeSticky(scanVinEventKey)
    if (stickyData != null) {
      handleOcrResult(
        scope,
        billService,
        onNavigateState,
        vinTextState,
        committedVinState,
        onModifiedState,
        stickyData
      )
    }
  }
  // The listener is removed on dispose so events after leaving do not write to this screen's
  // state.
  return disposableEffectScope.onDispose {
    EventUtil.off(scanVinEventKey, subscription)
  }
}

// 职责：响应 OCR 扫码事件，处理解析结果
// 时机：registerVinEvent 里监听事件
// 模式：subscription -> { onVinEvent(...) }
private fun onVinEvent(
  scope: CoroutineScope,
  billService: BillService,
  onNavigateState: State<(String, Map<String, Any?>) -> Unit>,
  vinTextState: MutableState<String>,
  committedVinState: MutableState<String>,
  onModifiedState: State<() -> Unit>,
  data: Any?
) {
  handleOcrResult(
    scope,
    billService,
    onNavigateState,
    vinTextState,
    committedVinState,
    onModifiedState,
    data
  )
}

// 3.3 输入框内容变化 =============
// 职责：用户输入 VIN 后格式化并更新显示状态
private fun onVinInputChanged(
  vinTextState: MutableState<String>,
  value: String
) {
  // Every keystroke is normalized before display.
  setVinText(vinTextState, normalizeVinValue(value))
}

// 3.4 键盘事件处理 ===============================
// 职责：用户打开/关闭 VIN 键盘，关闭时恢复已提交的输入
private fun onVinFocusChanged(
  keyboardOpenState: MutableState<Boolean>,
  committedVinState: MutableState<String>,
  vinTextState: MutableState<String>,
  open: Boolean
) {
  setKeyboardOpen(keyboardOpenState, open)
  // Closing discards unsubmitted typing by restoring the committed VIN. Opening does not touch the
  // text.
  if (!open) setVinText(vinTextState, committedVinOf(committedVinState))
}

// 3.5 VIN 键盘提交结果 ===============================
private fun onVinResult(
  scope: CoroutineScope,
  committedVinState: MutableState<String>,
  vinTextState: MutableState<String>,
  billService: BillService,
  onNavigateState: State<(String, Map<String, Any?>) -> Unit>,
  isLoadingState: MutableState<String>,
  onModifiedState: State<() -> Unit>,
  onDisabledTapState: State<() -> Unit>,
  result: VinResult
) {
  submitVin(
    scope,
    committedVinState,
    vinTextState,
    billService,
    onNavigateState,
    isLoadingState,
    onModifiedState,
    onDisabledTapState,
    result
  )
}
