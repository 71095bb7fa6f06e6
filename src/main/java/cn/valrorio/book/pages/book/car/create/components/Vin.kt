/*
 * Drives the VIN field of the car-create page: it shows the VIN row, opens a VIN keyboard through
 * a shared controller, starts photo or album OCR, and writes recognized data into the bill. The
 * composable keeps three pieces of state: the displayed VIN, the last accepted (committed) VIN,
 * and an editing flag. Opening the keyboard snapshots the committed VIN first, so a cancel can
 * restore it. The OCR path runs from an action sheet, to recognition, to createOcrRoutePayload, to
 * navigation. Incoming OCR events go through handleOcrResult, which runs the duplicate-VIN modal
 * check before applyCarCreateOcrPayload changes the bill.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import cn.valrorio.book.services.BillService
import cn.valrorio.common.components.VinController
import cn.valrorio.common.components.VinResult
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.models.BillDetail
import cn.valrorio.common.services.RecognizeOptions
import cn.valrorio.common.services.RecognizeResult
import cn.valrorio.common.services.carService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowActionSheetResult
import kotlinx.coroutines.launch
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.models.BillDetailDrivingLicense
import cn.valrorio.common.models.ImageItem
import cn.valrorio.common.models.ImageList
import cn.valrorio.common.services.bookService
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import java.util.Calendar

/**
 * Target of the details action built in Vin; the navigation params merge the carCode and a title
 * with the current bill data.
 */
private const val VIN_CAR_DETAILS_ROUTE = "pages/book/car/car-details/car-details"

/**
 * Same path as the driving-license page literal chosen in openScanVinRunOcr.
 */
private const val VIN_DRIVING_LICENSE_ROUTE = "pages/discover/driving_license/driving_license"

/**
 * Same path as the edit-page literal opened from the duplicate-VIN modal.
 */
private const val VIN_DUPLICATE_CAR_ROUTE = "pages/book/car/create/create"

/**
 * Same path as the VIN page literal chosen in openScanVinRunOcr for any OCR type other than a
 * driving license.
 */
private const val VIN_LICENSE_ROUTE = "pages/discover/vin_license/vin_license"

/**
 * Tag for the log line written when scan OCR throws.
 */
private val vinLogger = Logger("CarCreateVin")

/**
 * A scope not bound to any composition, so a running OCR job and its navigation can finish after
 * the field leaves the screen. SupervisorJob keeps one failed child from cancelling the others.
 * Main.immediate runs UI calls without re-dispatching when the job is already on the main thread.
 */
private val carCreateOcrScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

/**
 * 车辆创建页 VIN 载体字段。
 */
@Composable
fun Vin(
    billService: BillService = BillService.getInstance(),
    modifier: Modifier = Modifier,
    carVIN: String = billService.bill.carVIN,
    carType: String = billService.bill.carType.ifBlank { "私家车" },
    isWholesale: Boolean = billService.bill.wholesaleFlag,
    canModifyBasicInfo: Boolean = billService.canModifyBasicInfo(),
    canModifyInfo: Boolean = billService.canModifyInfo(),
    overviewAuth: Boolean = billService.overviewAuth(),
    onVinChange: (String) -> Unit = { value ->
        billService.bill.carVIN = value
        billService.bill.carCode = ""
    },
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
    onPermissionDenied: () -> Unit = { billService.showReadonlyTip() },
    onModified: () -> Unit = {},
    ocrEventKey: String = "car-create.ocr",
    consumePendingOcrOnAppear: Boolean = false,
    autoOpenRequestKey: Int = 0,
    autoQueryRequestKey: Int = 0,
    onAutoQueryConsumed: () -> Unit = {},
) {
    // The effects and controller callbacks can outlive a recomposition; reading callbacks through
    // updated state gives them the newest lambdas without restarting those effects.
    val latestOnVinChange = rememberUpdatedState(onVinChange)

    val latestOnNavigate = rememberUpdatedState(onNavigate)

    val latestOnPermissionDenied = rememberUpdatedState(onPermissionDenied)

    val latestOnModified = rememberUpdatedState(onModified)

    // Delegated with "by" because it is only invoked, never passed on as State, unlike the other
    // callback holders.
    val latestOnAutoQueryConsumed by rememberUpdatedState(onAutoQueryConsumed)

    // Composition-bound scope handed to submitVin, so submit work started from the keyboard is
    // cancelled when this composable leaves.
    val scope = rememberCoroutineScope()

    // One controller per composition, shared by the row click, the auto-open effect and the
    // keyboard below.
    val controller = remember { VinController() }

    // A blank key falls back to the default, so "" and "  " both become "car-create.ocr".
    val resolvedOcrEventKey = ocrEventKey.ifBlank { "car-create.ocr" }

    // Keyed on carVIN, so a new parameter value rebuilds the state normalized; for example, " ab
    // c1 " becomes "AB C1" with spaces removed, that is "ABC1".
    val currentVinState = remember(carVIN) {
        mutableStateOf(normalizeVinValue(carVIN))
    }
    var currentVin by currentVinState

    // Not keyed, so it survives carVIN changes. It changes only through the carVIN effect while
    // not editing, through openVinKeyboard, and through submit or OCR results. It is the value a
    // cancelled edit falls back to.
    val committedVinState = remember {
        mutableStateOf(normalizeVinValue(carVIN))
    }
    var committedVin by committedVinState

    // True from the moment openVinKeyboard runs until the keyboard reports onModified.
    val isVinEditingState = remember { mutableStateOf(false) }
    var isVinEditing by isVinEditingState

    // Any one missing permission disables the field; for example, basic-info and info rights with
    // no overview auth still disable it.
    val disabled = !(canModifyBasicInfo && canModifyInfo && overviewAuth)

    DisposableEffect(billService, resolvedOcrEventKey, consumePendingOcrOnAppear) {
        onDispose { }
    }

    // Re-syncs the display when the caller's VIN changes. During an edit only the display follows,
    // so a cancel still restores the value accepted before the edit began.
    LaunchedEffect(carVIN) {
        val normalized = normalizeVinValue(carVIN)
        currentVin = normalized
        if (!isVinEditing) {
            committedVin = currentVin
        }
    }

    // Runs only for a positive request key on a bill with no id yet; a key of 0 means no request.
    // It reloads the display from the bill, waits 80 ms, then opens the keyboard through the same
    // permission gate as a tap.
    LaunchedEffect(autoOpenRequestKey) {
        if (autoOpenRequestKey > 0 && billService.bill.billId <= 0L) {
            currentVin = normalizeVinValue(billService.bill.carVIN)
            delay(80)
            openVinKeyboard(
                disabled, billService, controller, latestOnPermissionDenied, committedVinState, isVinEditingState, currentVinState
            )
        }
    }

    // Auto-submits the bill's VIN for an unsaved bill. A blank VIN skips the submit, but the
    // consumed callback is still invoked, so the requester can reset its key in either case.
    LaunchedEffect(autoQueryRequestKey) {
        if (autoQueryRequestKey > 0 && billService.bill.billId <= 0L) {
            val normalized = normalizeVinValue(billService.bill.carVIN)
            if (normalized.isNotBlank()) {
                currentVin = normalized
                submitVin(
                    scope, committedVinState, isVinEditingState, billService, latestOnNavigate, currentVinState,
                    latestOnVinChange, latestOnModified, VinResult(normalized, 1), showQueryLoading = true,
                )
            }
            latestOnAutoQueryConsumed()
        }
    }

    val vinText = currentVin

    // The details action is shown only for the private-car type with a car system already chosen.
    val isPrivate = carType == "私家车" && billService.bill.carSystem.isNotBlank()

    VinContent(
        modifier = modifier,
        carVIN = vinText,
        carType = carType,
        isWholesale = isWholesale,
        showCarDetails = isPrivate,
        onVinClick = {
            openVinKeyboard(
                disabled, billService, controller, latestOnPermissionDenied, committedVinState, isVinEditingState, currentVinState
            )
        },
        onScanVinClick = {
            openScanVin(disabled, latestOnPermissionDenied, resolvedOcrEventKey, latestOnNavigate)
        },
        onCarDetailsClick = {
            billService.bill.carCode.takeIf { it.isNotBlank() }?.let { carCode ->
                val valueMap = mutableMapOf<String, Any?>(
                    "carCode" to carCode,
                    "title" to "车辆详情"
                )
                // putAll runs after the two fixed entries, so bill data holding "carCode" or
                // "title" keys replaces them.
                billService.getBillData()?.let { bill ->
                    valueMap.putAll(bill)
                }
                latestOnNavigate.value(VIN_CAR_DETAILS_ROUTE, valueMap)
            }
        },
    )

    // 私家车（含空车型）保存时同时识别车型
    val isPrivateCarType = carType.ifBlank { "私家车" } == "私家车"

    // The keyboard edits currentVin live. A blank carType counts as private here and gets the
    // save-and-recognize label, even though the row's showCarDetails check compares carType
    // without that fallback.
    cn.valrorio.common.components.Vin(
        controller = controller,
        value = currentVin,
        confirmText = if (isPrivateCarType) "保存并识别" else "保存",
        showConfirm = true,
        onChange = { currentVin = it },
        onResult = { vinResult ->
            submitVin(
                scope, committedVinState, isVinEditingState, billService, latestOnNavigate, currentVinState,
                latestOnVinChange, latestOnModified, vinResult,
            )
        },
        onModified = { confirmed ->
            if (!confirmed) {
                // Cancel path: the display reverts to the committed VIN. The editing flag is
                // cleared whether the edit was confirmed or not.
                val restored = normalizeVinValue(committedVin)
                currentVin = restored
            }
            isVinEditing = false
        },
    )
}


// ===== OCR 辅助函数 =====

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
  // The VIN is read before launching, so the duplicate check and the bill update see the same
  // payload.
  val ocrVin = extractCarCreateOcrVin(data)
  scope.launch {
    // The check may suspend on a modal. A false result means the user chose to view the existing
    // car, and nothing here changes the bill or the display.
    if (!checkDuplicateVinForCarCreate(billService, ocrVin, onNavigateState.value)) return@launch
    // Returns the extracted VIN, which can be blank; a blank VIN leaves both text states
    // untouched, but onModified still fires.
    val payload = applyCarCreateOcrPayload(billService, data)
    if (payload.isNotBlank()) {
      vinTextState.value = payload
      committedVinState.value = payload
    }
    onModifiedState.value()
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
  // When disabled, the permission callback runs instead and no state changes.
  if (isInputDisabled) { onDisabledTapState.value(); return }
  // The committed snapshot comes from the bill, not the display, so cancelling restores the stored
  // VIN even if the display held unsaved text.
  committedVinState.value = normalizeVinValue(billService.bill.carVIN)
  keyboardOpenState.value = true
  // The keyboard starts from the currently displayed text.
  vinController.open(vinTextState.value)
}

private fun openScanVin(
  isInputDisabled: Boolean,
  onDisabledTapState: State<() -> Unit>,
  callbackId: String,
  onNavigateState: State<(String, Map<String, Any?>) -> Unit>
) {
  // Same disabled gate as the keyboard; no action sheet is shown when editing is blocked.
  if (isInputDisabled) { onDisabledTapState.value(); return }
  // Sheet item order fixes the tap indices that onScanVinActionSelected maps: 0 takes a photo, 1
  // picks from the album.
  Uni.showActionSheet(listOf("拍照", "从相册选择"), "取消", success = { result ->
    onScanVinActionSelected(callbackId, onNavigateState, result)
  })
}

private fun openScanVinRunOcr(
  callbackId: String,
  onNavigateState: State<(String, Map<String, Any?>) -> Unit>,
  isTakePhoto: Boolean
) {
  // Launched on the module scope, so recognition and navigation are not cancelled with the
  // composable.
  carCreateOcrScope.launch {
    // 清除上一次残留的粘性 OCR 事件
    EventUtil.consumeSticky(callbackId)
    try {
      // onlyTake is true for the camera entry and false for the album entry.
      val payload: RecognizeOptions = RecognizeOptions(onlyTake = isTakePhoto)
      val result: RecognizeResult = carService.doRecognizeOCR(payload)
      // A blank uri ends the job silently, with no toast and no navigation.
      if (result.uri.isBlank()) return@launch
      // The result is reshaped into the route payload; its "type" is either "drivingLicense" or
      // "vin".
      val data: Map<String, Any?> = createOcrRoutePayload(result.data, result.uri, callbackId)
      // Only the exact "drivingLicense" type opens the driving-license page; every other payload,
      // including a failed one, opens the VIN page.
      val page: String = if (data["type"] == "drivingLicense")
        "pages/discover/driving_license/driving_license"
      else "pages/discover/vin_license/vin_license"
      onNavigateState.value(page, data)
    } catch (e: Exception) {
      // Any exception from recognition or payload building is logged by message only and answered
      // with a network-error toast.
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
  // Tap indices other than 0 and 1 fall through and do nothing.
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
  // Requires a chosen car system before navigating.
  if (bill.carSystem.isBlank()) { Uni.showToast("请选择品牌车型"); return }
  // A blank info type counts as precise; only the manual type is rejected with a toast.
  val infoType: String = bill.carInfoType.ifBlank { "精准" }
  if (infoType == "手动") { Uni.showToast("请使用精准车型填写"); return }
  // The nested "car" map carries the model fields the details page reads, alongside the VIN and
  // bill id.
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
  onNavigateState.value("pages/book/car/car-details/car-details", parts)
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
  // Live events and the sticky event below both end in handleOcrResult, so they share the
  // duplicate check and the bill update.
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
    // consumeSticky removes the stored event, so the same OCR result is not handled twice by a
    // later registration.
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
  // The returned result must come from the DisposableEffect body, so the listener is removed when
  // the effect's keys change or the composable leaves.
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
  // Pure pass-through, so subscription data follows exactly the same path as sticky data.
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
  // Input is stored normalized, for example "ab 12" becomes "AB12".
  vinTextState.value = normalizeVinValue(value)
}

// 3.4 键盘事件处理 ===============================
// 职责：用户打开/关闭 VIN 键盘，关闭时恢复已提交的输入
private fun onVinFocusChanged(
  keyboardOpenState: MutableState<Boolean>,
  committedVinState: MutableState<String>,
  vinTextState: MutableState<String>,
  open: Boolean
) {
  // The flag is set first; on close, the display then falls back to the committed VIN, which
  // discards unconfirmed typing.
  keyboardOpenState.value = open
  if (!open) vinTextState.value = committedVinState.value
}

// The VIN row with its press and click handling, the scan and car-details actions shown for
// private cars and trucks, the optional wholesale hint, and the divider below.
@Composable
private fun VinContent(
    modifier: Modifier,
    carVIN: String,
    carType: String,
    isWholesale: Boolean,
    showCarDetails: Boolean,
    onVinClick: () -> Unit,
    onScanVinClick: () -> Unit,
    onCarDetailsClick: () -> Unit,
) {
    // One interaction source drives both the click and the pressed background, so the whole row
    // highlights while pressed.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedWithQuickTapAsState()
    // The wholesale hint shows only while the VIN is empty.
    val hint = if (carVIN.isBlank() && isWholesale) "(批发必填项)" else ""
    Column(modifier = modifier.fillMaxWidth().background(color = colorResource(R.color.color_FFFFFF))) {
        // The minimum height scales with displayService font sizing, so the row grows with the
        // user's text scale.
        Box(
            modifier = Modifier.fillMaxWidth().heightIn(min = displayService.getFontSize(41f).dp).background(color = colorResource(if (isPressed) R.color.color_pressed else R.color.color_FFFFFF)).clickable(interactionSource = interactionSource, indication = null, onClick = { onVinClick() }),
            contentAlignment = Alignment.Center,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = displayService.getFontSize(41f).dp).padding(start = 15.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    modifier = Modifier.heightIn(min = displayService.getFontSize(40f).dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(text = "车架号", color = colorResource(R.color.color_000000), fontSize = displayService.getFontSize(14f).sp, fontWeight = FontWeight.Normal, style = createFormCompactTextStyle)
                }
                // Weight 1 gives the title and the actions all width left after the label.
                Row(modifier = Modifier.height(40.dp).weight(1f), verticalAlignment = Alignment.CenterVertically) {
                    BoxWithConstraints(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
                        // The BoxWithConstraints scope is passed on so the title can read its
                        // maxWidth and shrink its font to fit.
                        VinContentTitle(carVIN, this@BoxWithConstraints)
                    }
                    // Scan and details actions exist only for these two car types; other types get
                    // a 15 dp spacer in place of the right padding.
                    if (carType == "私家车" || carType == "卡车货车") {
                        Row(
                            modifier = Modifier.height(40.dp).padding(start = 10.dp, end = if (showCarDetails) 8.dp else 15.dp).clickable { onScanVinClick() },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // With the details action beside it, the icon shifts 2 dp left and the
                            // row's end padding drops from 15 to 8 dp.
                            Image(painter = painterResource(R.drawable.menu_takephoto2), contentDescription = null, modifier = Modifier.offset(x = if (showCarDetails) (-2).dp else 0.dp).size(26.dp), contentScale = ContentScale.Fit)
                        }
                        // pressEffectClickable below gives this action its own press feedback,
                        // separate from the row's.
                        if (showCarDetails) {
                            Row(
                                modifier = Modifier.height(40.dp).pressEffectClickable(position = PressPosition.Right, edgeContentInset = 15.dp) { onCarDetailsClick() },
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(text = "配置详情", color = colorResource(R.color.color_000000), fontSize = displayService.getFontSize(14f).sp, fontWeight = FontWeight.Bold, lineHeight = (displayService.getFontSize(14f) + 2f).sp, maxLines = 1, style = createFormCompactTextStyle)
                                Icon(symbol = "\ueac3", iconSize = 14f, iconColor = colorResource(R.color.color_8B8B8B), modifier = Modifier.padding(start = 3.dp))
                            }
                        }
                    } else {
                        Spacer(modifier = Modifier.width(15.dp))
                    }
                }
            }
            // Drawn at the bottom start of the row Box, over the row content rather than below it.
            if (hint.isNotBlank()) {
                Text(text = hint, modifier = Modifier.align(Alignment.BottomStart).padding(start = 15.dp, bottom = 0.dp), color = colorResource(R.color.color_C40000), fontSize = displayService.getFontSize(10f).sp, fontWeight = FontWeight.Normal, style = createFormCompactTextStyle)
            }
        }
        // Divider inset 15 dp on both sides; the weighted Spacer provides its width.
        Row(modifier = Modifier.fillMaxWidth().padding(start = 15.dp, end = 15.dp), verticalAlignment = Alignment.Top) {
            Spacer(modifier = Modifier.weight(1f).height(0.5.dp).background(colorResource(R.color.color_F0F0F0)))
        }
    }
}

// VIN title text on one line; the font shrinks so the text fits the available width.
@Composable
fun VinContentTitle(
    vinNumber: String,
    boxScope: BoxWithConstraintsScope
) {
    // A blank VIN shows a fixed placeholder, drawn in normal weight and grey; a real VIN is bold
    // and black.
    val titleText = vinNumber.ifBlank { "\u8F66\u67B6\u53F7\u81EA\u52A8\u8BC6\u522B\u8F66\u578B" }
    val titleWeight = if (vinNumber.isBlank()) FontWeight.Normal else FontWeight.Bold
    val titleFontSize = displayService.getFontSize(15f)
    val titleStyle = createFormCompactTextStyle
    val textMeasurer = rememberTextMeasurer()
    // Box width converted to pixels so it compares with the measured text width.
    val boxWidthPx = with(LocalDensity.current) { boxScope.maxWidth.toPx() }
    // The measurement is cached per text, weight and size. The box width is not a key, so width
    // changes still re-evaluate the size below.
    val measuredWidth = remember(titleText, titleWeight, titleFontSize, textMeasurer) {
        textMeasurer.measure(
            text = titleText,
            style = titleStyle.copy(
                fontSize = titleFontSize.sp,
                fontWeight = titleWeight
            ),
            overflow = TextOverflow.Clip,
            softWrap = false,
            maxLines = 1
        ).size.width.toFloat()
    }
    // An overflowing title is scaled proportionally, minus 5 percent margin, with a floor of 1.
    // For example, size 15, box 200 px and text 300 px give 15 * 200 / 300 * 0.95 = 9.5. A zero
    // measured width keeps the base size and avoids dividing by zero.
    val adjustedFontSize = if (measuredWidth <= boxWidthPx || measuredWidth <= 0f) {
        titleFontSize
    } else {
        (titleFontSize * boxWidthPx / measuredWidth * 0.95f).coerceAtLeast(1f)
    }

    Text(
        text = titleText,
        modifier = Modifier.fillMaxWidth(),
        color = colorResource(if (vinNumber.isBlank()) R.color.color_A9A9A9 else R.color.color_000000),
        fontSize = adjustedFontSize.sp,
        fontWeight = titleWeight,
        textAlign = TextAlign.End,
        maxLines = 1,
        overflow = TextOverflow.Clip,
        softWrap = false,
        style = titleStyle
    )
}

/**
 * Calls the callback once, on the caller's thread.
 */
internal fun invokeCarVinCallback(callback: () -> Unit) {
    callback()
}

/**
 * Same direct single call as invokeCarVinCallback.
 */
internal fun invokeCarVinRetryCallback(callback: () -> Unit) {
    callback()
}

/**
 * Writes OCR results into the bill and returns the recognized VIN; the caller shows it when it is
 * not blank.
 */
fun applyCarCreateOcrPayload(billService: BillService, source: Any?): String {
    val vin = extractCarCreateOcrVin(source)
    // A non-map source is treated as a raw VIN string: it is normalized and returned, and the bill
    // is not touched.
    val rootMap = asVinMap(source) ?: return normalizeVinValue(vinAsString(source))
    // Fields may sit under a "data" map or at the root.
    val ocrData = asVinMap(rootMap["data"]) ?: rootMap
    val type = vinAsString(ocrData["type"])
    val imageUrl = vinAsString(ocrData["img"])
    val infoMap = asVinMap(ocrData["info"]) ?: emptyMap()
    val locationMap = asVinMap(ocrData["location"]) ?: emptyMap()
    val carSystemMap = asVinMap(ocrData["carSystem"])
    val bill = billService.getBill()

    // A blank VIN never clears the bill's VIN. A different VIN clears carCode, because the stored
    // code belonged to the old VIN.
    if (vin.isNotBlank()) {
        if (bill.carVIN != vin) {
            bill.carCode = ""
        }
        bill.carVIN = vin
    }

    // Every type except "vin", including a blank one, is handled as a driving license.
    if (type != "vin") {
        val plateNumber = vinAsString(infoMap["plateNumber"])
        val useCharacter = vinAsString(infoMap["useCharacter"])
        val engineNumber = vinAsString(infoMap["engineNumber"])
        // "20190305" becomes "2019-03-05" here and "2019-03" as the first licence date below.
        val registerDate = normalizeOcrRegisterDate(vinAsString(infoMap["registerDate"]))
        val firstLicenceDate = normalizeOcrMonthDate(registerDate)
        val issueDate = normalizeOcrRegisterDate(vinAsString(infoMap["issueDate"]))
        val province = vinAsString(locationMap["province"])
        val city = vinAsString(locationMap["city"])

        // These fields only overwrite the bill when OCR produced a value.
        if (plateNumber.isNotBlank()) {
            bill.licenseNumber = plateNumber
        }
        if (useCharacter.isNotBlank()) {
            bill.useProperty = useCharacter
        }
        if (engineNumber.isNotBlank()) {
            bill.engineNumber = engineNumber
        }
        if (firstLicenceDate.isNotBlank()) {
            bill.firstLicenceDate = firstLicenceDate
            // The inspection date is derived from the month just set, using the current date.
            val annualInspection = deriveAnnualInspectionByFirstLicence(firstLicenceDate)
            if (annualInspection.isNotBlank()) {
                bill.annualInspection = annualInspection
            }
        }
        // City wins over province; when both are blank the branch is skipped, so the default city
        // in toDisplayLocationText is not applied here.
        if (province.isNotBlank() || city.isNotBlank()) {
            bill.licenseAttribution = toDisplayLocationText(province, city)
        }

        // Rebuilt on every license result, even with blank fields. It reads licenseAttribution
        // after the possible update above, so it holds either the new location or the old value.
        bill.drivingLicense = BillDetailDrivingLicense(
            vin,
            bill.licenseAttribution,
            plateNumber,
            vinAsString(infoMap["vehicleType"]),
            useCharacter,
            vinAsString(infoMap["model"]),
            engineNumber,
            registerDate,
            issueDate,
            vinAsString(infoMap["address"]),
            vinAsString(infoMap["owner"]),
            imageUrl
        )
    }

    // The seat count is copied even when applyRecognizedCarSystem skips because carId is blank.
    carSystemMap?.let { mergedSystem ->
        applyRecognizedCarSystem(billService, mergedSystem)
        val seatCount = vinAsString(mergedSystem["zuowei"])
        if (seatCount.isNotBlank()) {
            bill.zuoweishu = seatCount
        }
    }

    // At most four certificate images. The new item's index is the current size, for example 3
    // when three exist. The first image is kept if already set.
    if (imageUrl.isNotBlank()) {
        val imageList = bill.certificatesImage
        if (imageList.list.size < 4) {
            bill.certificatesImage = ImageList(
                list = imageList.list + ImageItem(imageList.list.size, 1, imageUrl, ""),
                first = imageList.first.ifBlank { imageUrl }
            )
        }
    }

    // Can be blank when the payload had no VIN.
    return vin
}

/**
 * Copies a recognized model into the bill. Nothing changes unless carId is present.
 */
internal fun applyRecognizedCarSystem(billService: BillService, carSystemMap: Map<String, Any?>) {
    val bill = billService.getBill()
    val carId = vinAsString(carSystemMap["carId"])
    if (carId.isNotBlank()) {
        bill.carSystem = vinAsString(carSystemMap["carSystem"])
        bill.carBrandId = vinAsString(carSystemMap["carBrandId"])
        bill.carSeriesId = vinAsString(carSystemMap["carSeriesId"])
        bill.carId = carId
        // The energy-type checks are ordered: the exact match comes before the two substring
        // tests, so it wins. When a prefix case applies, a blank motor yields an empty motor, not
        // the prefix alone.
        val energyType = vinAsString(carSystemMap["nengyuanleixing"])
        val motor = vinAsString(carSystemMap["carMotor"])
        bill.carMotor = when {
            energyType == "\u63D2\u7535\u5F0F\u6DF7\u5408\u52A8\u529B" ->
                motor.takeIf { it.isNotBlank() }?.let { "\u63D2\u7535\u5F0F\u6DF7\u52A8 $it" }.orEmpty()
            energyType.contains("\u6DF7\u5408") ->
                motor.takeIf { it.isNotBlank() }?.let { "\u6DF7\u52A8 $it" }.orEmpty()
            energyType.contains("\u67F4\u6CB9") ->
                motor.takeIf { it.isNotBlank() }?.let { "\u67F4\u6CB9 $it" }.orEmpty()
            else -> motor
        }
        bill.carGearbox = vinAsString(carSystemMap["carGearbox"])
        bill.environmentalStandard = vinAsString(carSystemMap["huanbaobiaozhun"])
        bill.driveMode = vinAsString(carSystemMap["qudongfangshi"])
        // The energy type is taken from the motor when the motor equals either of the two
        // literals; otherwise the recognized energy type is used.
        bill.energyType = if (bill.carMotor == "\u7EAF\u7535\u52A8" || bill.carMotor == "\u6C22\u71C3\u6599") {
            bill.carMotor
        } else {
            energyType
        }
        // A blank drive mode after the copy gets a fixed default.
        if (bill.driveMode.isBlank()) {
            bill.driveMode = "\u524D\u7F6E\u524D\u9A71"
        }
        // Only this one bill type gets huandian, set to "-" or "".
        if (bill.billType == "\u4E8C\u624B\u8F66") {
            bill.huandian = if (vinAsString(carSystemMap["huandian"]) == "\u652F\u6301") "-" else ""
        }
    }
}

/**
 * Lookup order is data.info.vin, then data.vin, then data.carVIN. For example,
 * {"data":{"info":{"vin":" ab c1"}}} gives "ABC1". A non-map source is stringified and normalized.
 */
fun extractCarCreateOcrVin(source: Any?): String {
    val rootMap = asVinMap(source) ?: return normalizeVinValue(vinAsString(source))
    val dataMap = asVinMap(rootMap["data"]) ?: rootMap
    val recognizeInfo = asVinMap(dataMap["info"]) ?: emptyMap()
    val nestedVin = vinAsString(recognizeInfo["vin"])
    if (nestedVin.isNotBlank()) {
        return normalizeVinValue(nestedVin)
    }
    val nestedCarVin = vinAsString(dataMap["vin"])
    if (nestedCarVin.isNotBlank()) {
        return normalizeVinValue(nestedCarVin)
    }
    return normalizeVinValue(vinAsString(dataMap["carVIN"]))
}

/**
 * Returns true to continue creating, and false when the user chose to open the existing car.
 */
internal suspend fun checkDuplicateVinForCarCreate(
  billService: BillService,
  nextVin: String,
  onNavigate: (targetUrl: String, params: Map<String, Any?>) -> Unit,
): Boolean {
  // A blank VIN continues without a lookup.
  if (nextVin.isBlank()) return true

  // The lookup runs on the IO dispatcher; the modal below is shown back on the caller's context.
  val check = withContext(Dispatchers.IO) {
    billService.checkVin(nextVin)
  }
  // No check result, or no positive billId in it, means no duplicate.
  if (check == null) return true

  val billId = vinAsLong(check["billId"])
  if (billId <= 0L) return true

  val status = vinAsString(check["status"])
  val bill = asVinMap(billService.routeParams["bill"]) ?: emptyMap()
  // Book id fallback chain: the check result, then the route bill's bookId, then the route's
  // bookId, then bookService.bookId.
  val defaultBookId =
    vinAsLong(
      check["bookId"],
      vinAsLong(bill["bookId"], vinAsLong(billService.routeParams["bookId"], bookService.bookId))
    )

  // Suspends until the modal's success callback resumes it exactly once; the result depends on
  // which button was tapped.
  return suspendCancellableCoroutine { continuation ->
    Uni.showModal(
      content = "该车架号已在${status}车辆里，确定继续录入吗？",
      showCancel = true,
      cancelText = "去查看",
      confirmText = "继续录入",
      success = { result ->
        if (result.confirm) {
          // Continuing returns true, and the caller goes on to apply the OCR payload.
          continuation.resume(true)
        } else {
          // Stop the create flow and open the existing car instead
          continuation.resume(false)
          // The continuation is resumed before navigating; the caller then stops without changing
          // the bill.
          onNavigate(
            "pages/book/car/create/create",
            mapOf(
              "title" to "修改车辆",
              "bill" to mapOf(
                "billId" to billId,
                "bookId" to defaultBookId
              ),
              "isAssess" to (status == "评估"),
            )
          )
        }
      },
    )
  }
}

/**
 * Builds the route params for the recognition pages from raw OCR data, with the uri as fallback
 * image and the event key that results come back on.
 */
private fun createOcrRoutePayload(
  source: Map<String, Any?>?,
  fallbackImage: String,
  callbackId: String
): Map<String, Any?> {
  // Defaults ensure every expected key exists even when OCR gives nothing; the linked map keeps
  // key order.
  val payload = linkedMapOf<String, Any?>(
    "status" to "success",
    "type" to "drivingLicense",
    "img" to fallbackImage,
    "info" to emptyOcrInfo(),
    "location" to emptyOcrLocation(),
    "event" to callbackId,
    "action" to "记账OCR"
  )

  // A blank status or "200" counts as success; for example, "500" marks the payload failed.
  val status = vinAsString(source?.get("status")).trim()
  val hasError = status.isNotEmpty() && status != "200"
  val data = resolveOcrPayloadData(source)

  // Failure keeps the empty info and location, marks the status failed and forces the "vin" type.
  if (hasError || data == null) {
    payload["status"] = "fail"
    payload["type"] = "vin"
    return payload
  }

  val img = vinAsString(data["img"])
  if (img.isNotBlank()) {
    payload["img"] = img
  }

  // Info fields may be nested under "info" or sit flat on the data map.
  val info = asVinMap(data["info"]) ?: data
  payload["info"] = mapOf(
    "plateNumber" to vinAsString(info["plateNumber"]),
    "vehicleType" to vinAsString(info["vehicleType"]),
    "owner" to vinAsString(info["owner"]),
    "useCharacter" to vinAsString(info["useCharacter"]),
    "address" to vinAsString(info["address"]),
    "model" to vinAsString(info["model"]),
    "vin" to normalizeVinValue(vinAsString(info["vin"])),
    "engineNumber" to vinAsString(info["engineNumber"]),
    "registerDate" to vinAsString(info["registerDate"]),
    "issueDate" to vinAsString(info["issueDate"])
  )

  val type = vinAsString(data["type"]).trim()
  // Only the exact "drivingLicense" survives; any other value becomes "vin".
  payload["type"] = if (type == "drivingLicense") type else "vin"

  // A missing location keeps the empty province and city defaults.
  val location = asVinMap(data["location"])
  if (location != null) {
    payload["location"] = mapOf(
      "province" to vinAsString(location["province"]),
      "city" to vinAsString(location["city"])
    )
  }

  return payload
}

/**
 * Searches two levels for a map that looks like OCR data. For example, with
 * {"result":{"data":{"vin":"x"}}} the root and result fail, and result.data is returned.
 */
private fun resolveOcrPayloadData(source: Any?): Map<String, Any?>? {
  val root = asVinMap(source) ?: return null
  val candidates = listOf(
    root,
    asVinMap(root["data"]),
    asVinMap(root["result"]),
    asVinMap(root["ocr"]),
  )

  // First level: the root, then its data, result and ocr maps, in that order.
  candidates.firstOrNull { it != null && isOcrPayloadData(it) }?.let { return it }

  // Second level: the same three keys inside each first-level map, in the same order.
  candidates.forEach { candidate ->
    val nested = listOf(candidate?.get("data"), candidate?.get("result"), candidate?.get("ocr"))
    nested.forEach { value ->
      val nestedMap = asVinMap(value)
      if (nestedMap != null && isOcrPayloadData(nestedMap)) return nestedMap
    }
  }

  return null
}

private fun isOcrPayloadData(row: Map<String, Any?>): Boolean {
  // Case, dashes, underscores and spaces are ignored, so "Driving_License" matches; both licence
  // spellings are accepted.
  val type = vinAsString(row["type"]).trim().lowercase().replace(Regex("[-_\\s]"), "")
  if (type == "drivinglicence" || type == "drivinglicense" || type == "vin") return true
  if (asVinMap(row["info"]) != null) return true
  if (vinAsString(row["plateNumber"]).trim().isNotEmpty()) return true
  return normalizeVinValue(vinAsString(row["vin"])).isNotEmpty()
}

/**
 * All keys are present as empty strings, so readers never miss a field.
 */
private fun emptyOcrInfo(): Map<String, String> {
  return mapOf(
    "plateNumber" to "",
    "vehicleType" to "",
    "owner" to "",
    "useCharacter" to "",
    "address" to "",
    "model" to "",
    "vin" to "",
    "engineNumber" to "",
    "registerDate" to "",
    "issueDate" to ""
  )
}

/**
 * Both location keys are present as empty strings.
 */
private fun emptyOcrLocation(): Map<String, String> {
  return mapOf(
    "province" to "",
    "city" to ""
  )
}

/**
 * Uppercases and strips all whitespace, including inner spaces: " ab c 1 " becomes "ABC1".
 */
internal fun normalizeVinValue(value: String): String {
  return value.trim().uppercase().replace(Regex("\\s+"), "")
}

/**
 * Eight digits get dashes inserted ("20190305" becomes "2019-03-05"); dashed input passes through;
 * anything else gives "". Digit ranges are not validated.
 */
private fun normalizeOcrRegisterDate(value: String): String {
  val text = value.trim()
  if (text.isEmpty()) return ""
  if (Regex("^\\d{8}$").matches(text)) {
    return "${text.substring(0, 4)}-${text.substring(4, 6)}-${text.substring(6, 8)}"
  }
  if (Regex("^\\d{4}-\\d{2}-\\d{2}$").matches(text)) return text
  return ""
}

/**
 * Keeps year and month: "2019-03-05" becomes "2019-03".
 */
private fun normalizeOcrMonthDate(value: String): String {
  val normalized = normalizeOcrRegisterDate(value)
  if (normalized.isEmpty()) return ""
  return normalized.take(7)
}

/**
 * 根据首次上牌日期（YYYY-MM）推导下次年检日期（YYYY-MM）。
 * 规则：车龄 6 年及以内为上牌后第 6 年（满 6 年且已过上牌月份则为第 10 年）；
 * 7–10 年为上牌后第 10 年（满 10 年且已过上牌月份则为第 11 年）；超过 10 年则每年一检。
 */
private fun deriveAnnualInspectionByFirstLicence(firstLicenceDate: String): String {
    // Any part that does not parse, or a month of zero or less, gives "".
    if (!firstLicenceDate.contains("-")) return ""
    val parts = firstLicenceDate.split("-")
    val firstYear = parts.getOrNull(0)?.toIntOrNull() ?: return ""
    val firstMonth = parts.getOrNull(1)?.toIntOrNull() ?: return ""
    if (firstMonth <= 0) return ""

    // Uses the device's current date, so the same input can give different results over time.
    val now = Calendar.getInstance()
    val currentYear = now.get(Calendar.YEAR)
    val currentMonth = now.get(Calendar.MONTH) + 1
    // Age is a whole-year difference; the month is only compared at the boundary ages. For
    // example, first licence 2019-03 and now 2025-05 give age 6 past the month, so the result is
    // 2029-03. First licence 2019-03 and now 2031-02 give 2031-03.
    val age = currentYear - firstYear

    val nextYear = when {
        age <= 6 -> {
            if (age == 6 && currentMonth > firstMonth) firstYear + 10 else firstYear + 6
        }
        age > 10 -> if (currentMonth > firstMonth) currentYear + 1 else currentYear
        else -> if (age == 10 && currentMonth > firstMonth) firstYear + 11 else firstYear + 10
    }
    // The year must stay positive; the month is zero-padded, as in "2029-03".
    if (nextYear <= 0) return ""
    return "$nextYear-${firstMonth.toString().padStart(2, '0')}"
}

// 优先显示城市，其次省份，都为空时默认北京
private fun toDisplayLocationText(province: String, city: String): String {
    // Whitespace-only values count as blank.
    val p = province.trim()
    val c = city.trim()
    return when {
        c.isNotBlank() -> c
        p.isNotBlank() -> p
        else -> "北京"
    }
}

/**
 * Copies any map with its keys stringified, so a null key becomes "null"; non-maps give null.
 */
private fun asVinMap(value: Any?): Map<String, Any?>? {
    if (value is Map<*, *>) {
        return value.entries.associate { (k, v) -> k.toString() to v }
    }
    return null
}

/**
 * Null gives the default; everything else uses toString, so a Double 2.0 becomes "2.0".
 */
private fun vinAsString(value: Any?, defaultValue: String = ""): String {
    return when (value) {
        null -> defaultValue
        is String -> value
        is Number -> value.toString()
        is Boolean -> if (value) "true" else "false"
        else -> value.toString()
    }
}

/**
 * Numbers are truncated (12.9 becomes 12). Trimmed integer strings parse (" 42 " becomes 42), but
 * "4.2" or other types give the default.
 */
private fun vinAsLong(value: Any?, defaultValue: Long = 0L): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.trim().toLongOrNull() ?: defaultValue
        else -> defaultValue
    }
}
