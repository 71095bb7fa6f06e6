/*
 * Shows the result of a driving-licence recognition so the user can check and edit it, then passes
 * it on to the next page or back to the caller. parseRouteState turns the route params into a
 * DrivingLicenseRouteState, and DrivingLicensePage copies its fields into MutableState holders.
 * The row callbacks, pickers and VIN overlay read and write those holders through the small
 * read/write helpers. A plate edit re-derives the plate location, and a VIN edit re-runs the VIN
 * check. On confirm, submit builds a payload with buildRecognizeData, may look up the car system
 * on the IO dispatcher, and then finishAction routes the payload by action type through onNavigate
 * or a sticky event plus onBack. Choosing a location goes through an EventUtil listener under a
 * timestamped id; the listener is removed after its first reply or when the page is disposed.
 */
package cn.valrorio.discover.pages.discover.driving_license

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import cn.valrorio.core.utils.Logger
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.DatePickerController
import cn.valrorio.common.components.LabelDatePicker
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.Vin
import cn.valrorio.common.components.VinResult
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.services.getSystemService
import cn.valrorio.discover.R
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.DatePickerMode
import cn.valrorio.common.components.DatePickerOptions
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.constants.BillData
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.isActive
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import coil.compose.AsyncImage
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.ui.res.painterResource
import androidx.compose.foundation.layout.navigationBarsPadding
import cn.valrorio.common.constants.LicenseLocationData
import org.json.JSONArray
import org.json.JSONObject

/**
 * Tagged logger; only submit's failed VIN lookup writes to it.
 */
private val logger = Logger("DrivingLicense")

private const val STATUS_SUCCESS = "success"
private const val STATUS_FAIL = "fail"

/**
 * Red marks the failure icon, the VIN error text and the main confirm buttons. Orange fills the
 * secondary bottom buttons, and green marks a VIN that passes the check.
 */
private val DrivingLicenseRed = Color(0xFFC40000)
private val DrivingLicenseOrange = Color(0xFFF68B00)
private val VinGreen = Color(0xFF00C400)

private const val CAR_DETAILS_ROUTE = "pages/discover/car_details/car_details"
private const val CAR_MAINTAIN_ROUTE = "pages/discover/car_maintain/car_maintain/car_maintain"
private const val CREATE_CAR_ROUTE = "pages/book/car/create/create"
private const val LOCATION_ROUTE = "pages/common/location/location"

// Discover entry point; forwards its arguments to the driving-license page.
@Composable
fun DiscoverDrivingLicensePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    DrivingLicensePage(params = params, onBack = onBack, onNavigate = onNavigate)
}


// Driving licence confirmation page: the route's info, location and photo, edited in place and
// sent on through submit.
@Composable
fun DrivingLicensePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = { },
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Parsed once per params instance, so recomposition does not re-parse the route.
    val routeState = remember(params) { parseRouteState(params) }
    val scope = rememberCoroutineScope()
    val labelController = remember { LabelPickerController() }
    val dateController = remember { DatePickerController() }
    // These six states are seeded from routeState and keyed on it, so a new params map throws away
    // every edit. step, dialogOpen and eventId are not keyed and keep their values across such a
    // change.
    val status = remember(routeState) { mutableStateOf(routeState.status) }
    val info = remember(routeState) { mutableStateOf(routeState.info) }
    val location = remember(routeState) { mutableStateOf(routeState.location) }
    val imageUrl = remember(routeState) { mutableStateOf(routeState.img) }
    val action = remember(routeState) { mutableStateOf(routeState.action) }
    val eventName = remember(routeState) { mutableStateOf(routeState.event) }
    // step counts quarter turns of the photo, from 0 to 3. dialogOpen shows the VIN overlay, and
    // eventId holds the id of the live location listener, or blank when there is none.
    val step = remember { mutableStateOf(0) }
    val dialogOpen = remember { mutableStateOf(false) }
    val eventId = remember { mutableStateOf("") }
    // Keyed on the VIN text, so the check runs again only when the VIN changes; a blank VIN gives
    // false.
    val vinValid = remember(info.value.vin) { verifyVinCode(info.value.vin) }

    LaunchedEffect(Unit) {
        // runCatching swallows any failure of the behaviour log, so the page still opens.
        runCatching { getSystemService().reportBehaviorLog("查看", "行驶证识别") }
    }
    // Keyed on Unit, so the cleanup is registered once and runs when the page leaves composition.
    DisposableEffect(Unit) { disposeEventEffect(eventId, this) }

    // Later children of this Box draw over earlier ones, so the VIN overlay and both pickers sit
    // above the form column.
    Box(
        modifier = Modifier
            .customKeyboardPan()
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF)),
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            NavBar(
                title = "确认行驶证信息",
                onBackClick = { onCloseClick(scope, onBack) },
                rightButton = if (status.value == "success") {
                    {
                        drivingLicenseActions(vinValid, info, location, imageUrl, action, eventName, onBack, scope, onNavigate, step, dialogOpen)
                    }
                } else null,
            )
            if (status.value == "fail") {
                DrivingLicenseFailContent(onBack = { onCloseClick(scope, onBack) })
            } else {
                // Each callback writes straight back into the states above, so the form always
                // redraws from them rather than keeping its own copy.
                DrivingLicenseSuccessContent(
                    imageUrl = imageUrl.value,
                    rotateIndex = readCountState(step),
                    info = info.value,
                    location = location.value,
                    isVinVerify = vinValid,
                    action = action.value,
                    onPlateNumberChange = { onPlateNumberChanged(info, location, it) },
                    onEngineNumberChange = { writeInfo(info, readInfoState(info).copy(engineNumber = it)) },
                    onLocationClick = { onLocationClick(onNavigate, eventId, location) },
                    onUseCharacterClick = { onUsePropertyClick(labelController, info) },
                    onVinClick = { onOpenDialogClick(dialogOpen) },
                    onRegisterDateClick = { onRegisterDateClick(dateController, info) },
                    onMaintainClick = { onMaintainClick(onNavigate, imageUrl, info) },
                    onOnlyInputClick = { onConfirmSubmit(vinValid, scope, dialogOpen, info, location, imageUrl, action, onBack, eventName, onNavigate) },
                    onConfirmClick = { onSubmitClick(vinValid, scope, dialogOpen, info, location, imageUrl, action, onBack, eventName, onNavigate) },
                    modifier = Modifier.weight(1f),
                )
            }
        }
        // VIN overlay bound to dialogOpen. Typed text is normalised on every change, and a scan
        // result is normalised and also closes the overlay.
        Vin(
            visible = readFlagState(dialogOpen),
            value = info.value.vin,
            onVisibleChange = { onDialogVisibleChanged(dialogOpen, it) },
            onChange = { onVinInputChanged(info, it) },
            onResult = { onVinScanned(info, dialogOpen, it) },
        )
        // Both pickers stay idle here until a row handler opens them through its controller.
        LabelPicker(controller = labelController)
        LabelDatePicker(controller = dateController)
    }
}


private fun readNameState(state: MutableState<String>): String = state.value

private fun writeInfo(state: MutableState<DrivingLicenseInfoUi>, value: DrivingLicenseInfoUi) { state.value = value }

private fun writeLocation(state: MutableState<DrivingLicenseLocationUi>, value: DrivingLicenseLocationUi) { state.value = value }

private fun writeEventIdState(state: MutableState<String>, value: String) { state.value = value }

private fun readInfoState(state: MutableState<DrivingLicenseInfoUi>): DrivingLicenseInfoUi = state.value

private fun readLocationState(state: MutableState<DrivingLicenseLocationUi>): DrivingLicenseLocationUi = state.value

private fun readTitleState(state: MutableState<String>): String = state.value

private fun readEventState(state: MutableState<String>): String = state.value

internal fun readTypeState(state: MutableState<String>): String = state.value

private fun readCountState(state: MutableState<Int>): Int = state.value

private fun writeCountState(state: MutableState<Int>, value: Int) { state.value = value }

private fun readFlagState(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagState(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readEventIdState(state: MutableState<String>): String = state.value

// The event id is read when the effect is disposed, so disposal unregisters the current id.
private fun disposeEventEffect(
    eventId: MutableState<String>,
    scope: DisposableEffectScope
): DisposableEffectResult {
    return scope.onDispose {
        val id = readEventIdState(eventId)
        // A blank id means no location listener is registered, so there is nothing to remove.
        if (id.isNotBlank()) EventUtil.off(id)
    }
}

/**
 * Runs in the page's composition scope. If the page leaves composition within that second, the
 * coroutine is cancelled and onBack is not called.
 */
private fun closeWithDelay(scope: CoroutineScope, onBack: () -> Unit) {
    scope.launch {
        delay(1000)
        onBack()
    }
}

private fun openLocation(
    onNavigate: (String, Map<String, Any?>) -> Unit,
    eventId: MutableState<String>,
    location: MutableState<DrivingLicenseLocationUi>
) {
    Uni.hideKeyboard()
    // Removes any listener from an earlier opening first, so at most one location listener is
    // registered at a time.
    if (readEventIdState(eventId).isNotBlank()) {
        EventUtil.off(readEventIdState(eventId))
        writeEventIdState(eventId, "")
    }
    // The millisecond timestamp gives each opening its own event name. Replies fired on an older
    // id then find no listener.
    val id = "driving-license.location.${System.currentTimeMillis()}"
    writeEventIdState(eventId, id)
    // A payload that is not a map, or JSON text of one, is ignored and the listener stays
    // registered. A missing province or city key turns into "" through asText.
    EventUtil.on(id) { payload ->
        val next = asRecord(payload) ?: return@on
        writeLocation(location, DrivingLicenseLocationUi(asText(next["province"]), asText(next["city"])))
        // Clears the stored id only if it is still this listener's id, so a newer id stored since
        // then is not wiped.
        if (readEventIdState(eventId) == id) {
            EventUtil.off(id)
            writeEventIdState(eventId, "")
        }
    }
    // Sends the current province and city along with the id; the listener above only hears replies
    // fired on that id.
    onNavigate(
        "pages/common/location/location",
        mapOf(
            "location" to mapOf(
                "province" to readLocationState(location).province,
                "city" to readLocationState(location).city
            ),
            "event" to id
        )
    )
}

private fun openUsePropertyPicker(
    labelPicker: LabelPickerController,
    info: MutableState<DrivingLicenseInfoUi>
) {
    Uni.hideKeyboard()
    // Both text and value of each item are the label. The current useCharacter is looked up by
    // label, and -1 falls back to index 0, so a blank or unknown value preselects the first item.
    val items = BillData.useProperty.map { PickerItem(it.label, it.label) }
    val index = items.indexOfFirst { it.label == readInfoState(info).useCharacter }.takeIf { it >= 0 } ?: 0
    labelPicker.open(
        LabelPickerOptions(
            data = items,
            value = listOf(index),
            onConfirm = { result ->
                val label = result.label.trim()
                if (label.isNotBlank()) info.value = info.value.copy(useCharacter = label)
            }
        )
    )
}

private fun openRegisterDatePicker(
    datePicker: DatePickerController,
    info: MutableState<DrivingLicenseInfoUi>
) {
    Uni.hideKeyboard()
    val calendar = Calendar.getInstance()
    // Today's date is the picker's upper bound. Calendar months are zero-based, hence +1; %02d
    // pads, so January gives "01" and the text matches the yyyy-MM-dd format.
    val maxDate = "%04d-%02d-%02d".format(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH))
    datePicker.open(
        DatePickerOptions(
            mode = DatePickerMode.YEAR_MONTH_DAY,
            value = normalizeDateText(readInfoState(info).registerDate),
            start = "1970-01-01",
            end = maxDate,
            format = "yyyy-MM-dd",
            onConfirm = { result ->
                val label = normalizeDateText(result.label)
                if (label.isNotBlank()) info.value = info.value.copy(registerDate = label)
            }
        )
    )
}

private fun emitAndBack(onBack: () -> Unit, event: MutableState<String>, payload: Map<String, Any?>) {
    // The sticky event is fired only when the route gave an event name; onBack runs either way.
    if (readEventState(event).isNotBlank()) EventUtil.fireSticky(readEventState(event), payload)
    onBack()
}

// Routes the recognized payload according to the page type.
private fun finishAction(
    onNavigate: (String, Map<String, Any?>) -> Unit,
    type: MutableState<String>,
    onBack: () -> Unit,
    event: MutableState<String>,
    payload: Map<String, Any?>
) {
    // "违章OCR" never reaches this point, because submit handles it before any lookup.
    when (readTypeState(type)) {
        "车型OCR2" -> onNavigate(
            "pages/discover/car_details/car_details",
            mapOf("car" to payload["carSystem"], "vin" to asText(asRecord(payload["info"])?.get("vin")), "recognizeData" to payload, "title" to "car")
        )
        "记账OCR" -> emitAndBack(onBack, event, payload)
        "车型OCR" -> emitAndBack(onBack, event, payload)
        "快速上车" -> onNavigate("pages/book/car/create/create", mapOf("recognizeData" to payload, "title" to "录入车辆"))
        else -> emitAndBack(onBack, event, payload)
    }
}

// skipCheck bypasses the VIN validity check.
private fun submit(
  vinValid: Boolean,
  scope: CoroutineScope,
  dialogOpen: MutableState<Boolean>,
  infoState: MutableState<DrivingLicenseInfoUi>,
  locationState: MutableState<DrivingLicenseLocationUi>,
  imageUrlState: MutableState<String>,
  actionState: MutableState<String>,
  onBack: () -> Unit,
  eventNameState: MutableState<String>,
  onNavigate: (String, Map<String, Any?>) -> Unit,
  skipCheck: Boolean = false
) {
  // An invalid VIN shows a toast and reopens the VIN overlay so it can be corrected; nothing is
  // built or sent.
  if (!skipCheck && !vinValid) {
    Uni.showFailToast("车架号错误，请仔细核对")
    writeFlagState(dialogOpen, true)
    return
  }
  // The payload is built from the current states; its info map is then read back for the plate
  // check and the lookup.
  val data = buildRecognizeData(readInfoState(infoState), readLocationState(locationState), readNameState(imageUrlState))
  val info = asRecord(data["info"]) ?: emptyMap()
  // The violation flow needs only a plate. It skips the VIN lookup and returns the payload at
  // once, still holding the empty carSystem.
  if (readTypeState(actionState) == "违章OCR") {
    if (asText(info["plateNumber"]).isBlank()) {
      Uni.showFailToast("无法识别车牌号")
      return
    }
    emitAndBack(onBack, eventNameState, data)
    return
  }
  // The outer finally runs finishAction whether the query succeeds, returns a non-200 code or
  // throws, unless the scope was cancelled. A failed lookup still continues, just without "carSystem".
  scope.launch {
    Uni.showLoading("查询车型...")
    try {
      try {
        // queryVin runs on Dispatchers.IO, off the main thread, with the payload's info, the
        // payload and the action state.
        val res = withContext(Dispatchers.IO) {
          queryVin(info, data, actionState)
        }
        Uni.hideLoading()
        // Only a 200 code, taken from "code" or else "status", replaces carSystem. If "data" is
        // not a record, the empty placeholder stays.
        if (responseCode(res) == 200) {
          asRecord(res["data"])?.let { data["carSystem"] = parseCarSystemData(it) }
        }
      } catch (e: Exception) {
        Uni.hideLoading()
        logger.error("[DrivingLicense] vin query failed", e.message)
      }
    } finally {
      if (isActive) finishAction(onNavigate, actionState, onBack, eventNameState, data)
    }
  }
}

private fun openMaintain(
  onNavigate: (String, Map<String, Any?>) -> Unit,
  imageUrlState: MutableState<String>,
  infoState: MutableState<DrivingLicenseInfoUi>
) {
  // The image URL is sent without its "?x-oss-process" suffix, along with the VIN, plate and owner
  // as currently edited.
  onNavigate(
    "pages/discover/car_maintain/car_maintain/car_maintain",
    mapOf(
      "info" to mapOf(
        "drivingLicense" to stripOssProcess(readNameState(imageUrlState)),
        "vin" to readInfoState(infoState).vin,
        "licensePlate" to readInfoState(infoState).plateNumber,
        "carOwner" to readInfoState(infoState).owner
      )
    )
  )
}

@Composable
private fun drivingLicenseActions(
  vinValid: Boolean,
  infoState: MutableState<DrivingLicenseInfoUi>,
  locationState: MutableState<DrivingLicenseLocationUi>,
  imageUrlState: MutableState<String>,
  actionState: MutableState<String>,
  eventNameState: MutableState<String>,
  onBack: () -> Unit,
  scope: CoroutineScope,
  onNavigate: (String, Map<String, Any?>) -> Unit,
  stepState: MutableState<Int>,
  dialogOpen: MutableState<Boolean>
) {
  // Rotate adds one quarter turn modulo 4, so step 3 goes back to 0 and the photo cycles through
  // 0°, 90°, 180° and 270°. Confirm submits with the VIN check on.
  DrivingLicenseRightButton(
    { writeCountState(stepState, (readCountState(stepState) + 1) % 4) },
    {
      submit(
        vinValid,
        scope,
        dialogOpen,
        infoState,
        locationState,
        imageUrlState,
        actionState,
        onBack,
        eventNameState,
        onNavigate
      )
    }
  )
}

private fun onCloseClick(scope: CoroutineScope, onBack: () -> Unit) = closeWithDelay(scope, onBack)

private fun onPlateNumberChanged(
  infoState: MutableState<DrivingLicenseInfoUi>,
  locationState: MutableState<DrivingLicenseLocationUi>,
  value: String
) {
  // The plate is normalised first, so " 粤b 123 " is stored as "粤B123". The location is then
  // re-derived from it; once province and city are both set, processLocationByPlate returns them
  // unchanged.
  val nextInfo = readInfoState(infoState).copy(plateNumber = normalizePlateNumber(value))
  writeInfo(infoState, nextInfo)
  writeLocation(locationState, processLocationByPlate(nextInfo, readLocationState(locationState)))
}

private fun onRegisterDateChanged(infoState: MutableState<DrivingLicenseInfoUi>, value: String) =
  writeInfo(infoState, readInfoState(infoState).copy(registerDate = value))

private fun onLocationClick(
  onNavigate: (String, Map<String, Any?>) -> Unit,
  eventIdState: MutableState<String>,
  locationState: MutableState<DrivingLicenseLocationUi>
) = openLocation(onNavigate, eventIdState, locationState)

private fun onUsePropertyClick(controller: LabelPickerController, infoState: MutableState<DrivingLicenseInfoUi>) =
  openUsePropertyPicker(controller, infoState)

private fun onOpenDialogClick(dialogOpen: MutableState<Boolean>) = writeFlagState(dialogOpen, true)

private fun onRegisterDateClick(controller: DatePickerController, infoState: MutableState<DrivingLicenseInfoUi>) =
  openRegisterDatePicker(controller, infoState)

private fun onMaintainClick(
  onNavigate: (String, Map<String, Any?>) -> Unit,
  imageUrlState: MutableState<String>,
  infoState: MutableState<DrivingLicenseInfoUi>
) = openMaintain(onNavigate, imageUrlState, infoState)

private fun onConfirmSubmit(
  vinValid: Boolean,
  scope: CoroutineScope,
  dialogOpen: MutableState<Boolean>,
  infoState: MutableState<DrivingLicenseInfoUi>,
  locationState: MutableState<DrivingLicenseLocationUi>,
  imageUrlState: MutableState<String>,
  actionState: MutableState<String>,
  onBack: () -> Unit,
  eventNameState: MutableState<String>,
  onNavigate: (String, Map<String, Any?>) -> Unit
) = submit(
  vinValid,
  scope,
  dialogOpen,
  infoState,
  locationState,
  imageUrlState,
  actionState,
  onBack,
  eventNameState,
  onNavigate,
  skipCheck = true
)

private fun onSubmitClick(
  vinValid: Boolean,
  scope: CoroutineScope,
  dialogOpen: MutableState<Boolean>,
  infoState: MutableState<DrivingLicenseInfoUi>,
  locationState: MutableState<DrivingLicenseLocationUi>,
  imageUrlState: MutableState<String>,
  actionState: MutableState<String>,
  onBack: () -> Unit,
  eventNameState: MutableState<String>,
  onNavigate: (String, Map<String, Any?>) -> Unit
) = submit(vinValid, scope, dialogOpen, infoState, locationState, imageUrlState, actionState, onBack, eventNameState, onNavigate)

private fun onDialogVisibleChanged(dialogOpen: MutableState<Boolean>, visible: Boolean) =
  writeFlagState(dialogOpen, visible)

private fun onVinInputChanged(infoState: MutableState<DrivingLicenseInfoUi>, value: String) =
  writeInfo(infoState, readInfoState(infoState).copy(vin = normalizeVin(value)))

private fun onVinScanned(
  infoState: MutableState<DrivingLicenseInfoUi>,
  dialogOpen: MutableState<Boolean>,
  result: VinResult
) {
  // A scanned VIN is cleaned the same way as typed input before it is stored, and the overlay
  // closes afterwards.
  val normalized = normalizeVin(result.vin)
  writeInfo(infoState, readInfoState(infoState).copy(vin = normalized))
  writeFlagState(dialogOpen, false)
}


@Composable
private fun DrivingLicenseRightButton(
    onRotate: () -> Unit,
    onConfirm: () -> Unit
) {
    // Two bold text buttons in the nav bar: rotate the photo, and confirm.
    Row(
        modifier = Modifier.padding(end = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "旋转照片",
            modifier = Modifier
                .padding(end = 8.dp)
                .clickable(onClick = onRotate),
            color = colorResource(id = R.color.color_333333),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = "确定",
            modifier = Modifier.clickable(onClick = onConfirm),
            color = colorResource(id = R.color.color_333333),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
private fun DrivingLicenseFailContent(
    onBack: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The two weighted spacers split the free height equally, which centres the icon, texts
        // and button between them.
        Spacer(modifier = Modifier.weight(1f))
        Icon(
            symbol = "\uea45",
            iconSize = 50f,
            iconColor = DrivingLicenseRed
        )
        Text(
            text = "识别失败",
            modifier = Modifier.padding(top = 15.dp),
            color = colorResource(id = R.color.color_333333),
            fontSize = 16.sp
        )
        Text(
            text = "请重新拍照或选择照片",
            modifier = Modifier.padding(top = 6.dp),
            color = colorResource(id = R.color.color_8B8B8B),
            fontSize = 14.sp
        )
        // The radius 25dp is half the 50dp height, which gives a pill. Clip and border use the
        // same shape, so the outline follows the clipped corners.
        Box(
            modifier = Modifier
                .padding(top = 35.dp)
                .width(150.dp)
                .height(50.dp)
                .clip(RoundedCornerShape(25.dp))
                .border(1.dp, colorResource(id = R.color.color_272727), RoundedCornerShape(25.dp))
                .background(colorResource(id = R.color.color_FFFFFF))
                .clickable(onClick = onBack),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "返回",
                color = colorResource(id = R.color.color_272727),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        }
        Spacer(modifier = Modifier.weight(1f))
    }
}

// Success view: the rotated license photo, the editable and selectable rows, and the bottom action bar.
@Composable
private fun DrivingLicenseSuccessContent(
    imageUrl: String,
    rotateIndex: Int,
    info: DrivingLicenseInfoUi,
    location: DrivingLicenseLocationUi,
    isVinVerify: Boolean,
    action: String,
    onPlateNumberChange: (String) -> Unit,
    onEngineNumberChange: (String) -> Unit,
    onLocationClick: () -> Unit,
    onUseCharacterClick: () -> Unit,
    onVinClick: () -> Unit,
    onRegisterDateClick: () -> Unit,
    onMaintainClick: () -> Unit,
    onOnlyInputClick: () -> Unit,
    onConfirmClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
    ) {
        // A black 4:3 frame; with a blank URL only the frame is drawn.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(4f / 3f)
                .background(Color.Black)
                .clip(RoundedCornerShape(0.dp)),
            contentAlignment = Alignment.Center
        ) {
            if (imageUrl.isNotBlank()) {
                AsyncImage(
                    model = imageUrl,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer(
                            rotationZ = rotateIndex * 90f
                        ),
                    contentScale = ContentScale.Fit
                )
            }

        }


        // This weighted column takes the height between the photo and the bottom bar and scrolls
        // inside it, so the bar stays pinned.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
        ) {
            DrivingLicenseInputRow(
                label = "车牌号",
                value = info.plateNumber,
                placeholder = "输入车牌号",
                options = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Characters,
                    keyboardType = KeyboardType.Text
                ),
                onValueChange = onPlateNumberChange
            )
            DrivingLicenseSelectRow(
                label = "车牌归属地",
                value = location.displayText,
                placeholder = "请选择",
                onClick = onLocationClick
            )
            DrivingLicenseSelectRow(
                label = "使用性质",
                value = info.useCharacter,
                placeholder = "请选择",
                onClick = onUseCharacterClick
            )
            DrivingLicenseVinRow(
                vin = info.vin,
                isVinVerify = isVinVerify,
                onClick = onVinClick
            )
            DrivingLicenseInputRow(
                label = "发动机号",
                value = info.engineNumber,
                placeholder = "输入发动机号",
                options = KeyboardOptions(
                    keyboardType = KeyboardType.Text
                ),
                onValueChange = onEngineNumberChange
            )
            DrivingLicenseSelectRow(
                label = "首次上牌",
                value = info.registerDate,
                placeholder = "请选择",
                onClick = onRegisterDateClick
            )

            // The trailing 100dp lets the last row scroll clear of the bottom of the list.
            Spacer(modifier = Modifier.height(100.dp))
        }
        DrivingLicenseBottomBar(
            action = action,
            onMaintainClick = onMaintainClick,
            onOnlyInputClick = onOnlyInputClick,
            onConfirmClick = onConfirmClick
        )
    }
}

/**
 * Horizontal padding and height for the input row; the select and VIN rows repeat the same numbers
 * inline.
 */
private val DrivingLicenseRowHorizontalPadding = 12.5.dp
private val DrivingLicenseInputRowHeight = 45.dp

// A labelled input row: caption, single-line text field with a placeholder, and a divider beneath it.
@Composable
private fun DrivingLicenseInputRow(
    label: String,
    value: String,
    placeholder: String,
    options: KeyboardOptions,
    onValueChange: (String) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = DrivingLicenseRowHorizontalPadding),
        verticalArrangement = Arrangement.Top
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(DrivingLicenseInputRowHeight),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            DrivingLicenseFieldLabel(label)
            // weight(1f) gives the field all the width left after the fixed-width label.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.weight(1f),
                textStyle = TextStyle(
                    color = colorResource(R.color.color_333333),
                    fontSize = 16.sp
                ),
                keyboardOptions = options,
                singleLine = true,
                decorationBox = { innerTextField ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        // Placeholder shown while the field is blank
                        if (value.isBlank()) {
                            Text(
                                text = placeholder,
                                color = colorResource(R.color.color_8B8B8B),
                                fontSize = 16.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                        // A decorationBox has to call innerTextField, or the field shows neither
                        // its text nor its cursor.
                        innerTextField()
                    }
                }
            )
        }
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC)
        )
    }
}

// One tappable selection row, with its label, current value or placeholder,
// and a trailing icon.
@Composable
private fun DrivingLicenseSelectRow(
    label: String,
    value: String,
    placeholder: String,
    onClick: () -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(45.dp)
                .clickable(onClick = onClick)
                .padding(horizontal = 12.5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DrivingLicenseFieldLabel(label)
            Text(
                text = value.ifBlank { placeholder },
                color = colorResource(
                    if (value.isNotBlank() && value != placeholder) R.color.color_333333 else R.color.color_8B8B8B,
                ),
                fontSize = 16.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The text has no weight, so this trailing icon sits right after the text rather than
            // at the row's far end.
            Icon(
                "\ueab5",
                14f,
                colorResource(R.color.color_A9A9A9),
                modifier = Modifier.padding(start = 10.dp),
            )
        }

        HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
    }
}

@Composable
private fun DrivingLicenseVinRow(
    vin: String,
    isVinVerify: Boolean,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth()
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(45.dp)
                .clickable(onClick = onClick)
                .padding(horizontal = 12.5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 标题
            DrivingLicenseFieldLabel(label = "\u8f66\u67b6\u53f7")

            // 车架号，为空时显示提示文字
            Text(
                text = if (vin.isBlank()) "\u8f93\u5165\u8f66\u67b6\u53f7" else vin,
                color = colorResource(if (vin.isBlank()) R.color.color_8B8B8B else R.color.color_333333),
                fontSize = 15.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier.weight(1f)
            )

            Row(
                modifier = Modifier.padding(start = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Icon and message both follow isVinVerify, so a blank VIN, which fails the check,
                // shows the failure state.
                Image(
                    painter = painterResource(id = if (isVinVerify) R.drawable.success_icon else R.drawable.fail_icon),
                    contentDescription = null,
                    modifier = Modifier.size(14.dp)
                )
                Text(
                    text = if (isVinVerify) "\u6821\u9a8c\u901a\u8fc7\uff01" else "\u8bf7\u4ed4\u7ec6\u6838\u5bf9\uff01",
                    color = if (isVinVerify) VinGreen else DrivingLicenseRed,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(start = 4.dp)
                )
            }
        }

        // 底部分隔线
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC)
        )
    }
}

@Composable
private fun DrivingLicenseFieldLabel(
    label: String
) {
    Text(
        text = label,
        color = colorResource(R.color.color_333333),
        fontSize = 15.sp,
        modifier = Modifier.width(85.dp),
        maxLines = 1
    )
}


// This file shows part of the DrivingLicense.kt top-level declarations: the colour constants,
// the bottom action bar, a shared action button, and the parser that turns a raw route
// payload into the driving-license route state. The members below are declared elsewhere
// in the file and are used here:
//
// private fun processLocationByPlate(info: DrivingLicenseInfoUi, current: DrivingLicenseLocationUi): DrivingLicenseLocationUi
// private fun normalizeVin(value: String): String
// private fun normalizePlateNumber(value: String): String
// private fun normalizeDateText(value: String): String
// private fun stripOssProcess(value: String): String
// private fun Any?.asRecord(): Map<String, Any?>?
// fun Any?.asText(...): String (with an optional fallback)

@Composable
private fun DrivingLicenseBottomBar(
    action: String,
    onMaintainClick: () -> Unit,
    onOnlyInputClick: () -> Unit,
    onConfirmClick: () -> Unit
) {
    // The Row sets its own white background and a thin border, and navigationBarsPadding keeps the
    // buttons above the system navigation bar.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .border(0.5.dp, colorResource(R.color.color_DCDCDC))
            .navigationBarsPadding()
            .padding(start = 15.dp, top = 6.dp, end = 15.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        DrivingLicenseActionButton(
            text = "查出险",
            background = DrivingLicenseOrange,
            modifier = Modifier.weight(1f),
            onClick = onMaintainClick
        )
        Spacer(modifier = Modifier.width(10.dp))
        // Bookkeeping OCR gets three buttons: the insurance-claim and input-only buttons share the
        // free width, and the confirm button is fixed at 125dp. Every other action gets two equal
        // buttons.
        if (action == "记账OCR") {
            DrivingLicenseActionButton(
                text = "仅录入",
                background = DrivingLicenseOrange,
                modifier = Modifier.weight(1f),
                onClick = onOnlyInputClick
            )
            Spacer(modifier = Modifier.width(10.dp))
            DrivingLicenseActionButton(
                text = "识别并录入",
                background = DrivingLicenseRed,
                modifier = Modifier.width(125.dp),
                onClick = onConfirmClick
            )
        } else {
            DrivingLicenseActionButton(
                text = "确定",
                background = DrivingLicenseRed,
                modifier = Modifier.weight(1f),
                onClick = onConfirmClick
            )
        }
    }
}

@Composable
private fun DrivingLicenseActionButton(
    text: String,
    background: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The corner radius 21dp is half the 42dp height, which gives a pill. Because clip comes
    // before clickable, the ripple stays inside the rounded shape.
    Box(
        modifier = modifier
            .height(42.dp)
            .clip(RoundedCornerShape(21.dp))
            .background(background)
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

private fun parseRouteState(params: Map<String, Any?>): DrivingLicenseRouteState {
    // The fields are looked for in params["data"], then params["params"], then params itself.
    // Either nested value may be a map or JSON text, since asRecord parses strings.
    val data = params["data"].asRecord() ?: params["params"].asRecord() ?: params
    val rawInfo = data["info"].asRecord()
    // With no info record, every field takes the DrivingLicenseInfoUi defaults.
    val info = if (rawInfo == null) {
        DrivingLicenseInfoUi()
    } else {
        DrivingLicenseInfoUi(
            plateNumber = normalizePlateNumber(rawInfo["plateNumber"].asText()),
            vehicleType = rawInfo["vehicleType"].asText(),
            owner = rawInfo["owner"].asText(),
            useCharacter = rawInfo["useCharacter"].asText(),
            address = rawInfo["address"].asText(),
            model = rawInfo["model"].asText(),
            vin = normalizeVin(rawInfo["vin"].asText()),
            engineNumber = rawInfo["engineNumber"].asText(),
            registerDate = normalizeDateText(rawInfo["registerDate"].asText()),
            issueDate = normalizeDateText(rawInfo["issueDate"].asText())
        )
    }
    val rawLocation = data["location"].asRecord()
    val locationFromRequest = if (rawLocation == null) {
        DrivingLicenseLocationUi()
    } else {
        DrivingLicenseLocationUi(
            province = rawLocation["province"].asText(),
            city = rawLocation["city"].asText()
        )
    }
    // A missing or blank status counts as "success".
    val status = data["status"].asText().ifBlank { "success" }
    // Only a success derives the location from the plate, and even then only when the request left
    // province or city blank.
    val location = if (status == "success") processLocationByPlate(info, locationFromRequest) else locationFromRequest
    return DrivingLicenseRouteState(
        status = status,
        img = stripOssProcess(data["img"].asText()),
        event = data["event"].asText(),
        action = data["action"].asText(),
        info = info,
        location = location
    )
}

// Driving license helpers: building the recognize payload,
// normalizing plate, VIN and date text, parsing car system rows, resolving the location
// from a plate prefix, and converting loosely typed JSON values into maps, lists and scalars.
// It also holds small state setters used by the driving license page.

private fun buildRecognizeData(
    info: DrivingLicenseInfoUi,
    location: DrivingLicenseLocationUi,
    imageUrl: String,
): MutableMap<String, Any?> {
    // A mutable map, so submit can swap in the looked-up carSystem after it has been built.
    return mutableMapOf(
        "type" to "drivingLicense",
        "info" to mapOf(
            "plateNumber" to info.plateNumber,
            "vehicleType" to info.vehicleType,
            "owner" to info.owner,
            "useCharacter" to info.useCharacter,
            "address" to info.address,
            "model" to info.model,
            "vin" to info.vin,
            "engineNumber" to info.engineNumber,
            "registerDate" to normalizeDateText(info.registerDate),
            "issueDate" to normalizeDateText(info.issueDate),
        ),
        "img" to stripOssProcess(imageUrl),
        "location" to mapOf(
            "province" to location.province,
            "city" to location.city,
        ),
        "carSystem" to emptyCarSystem(),
    )
}

private fun emptyCarSystem(): Map<String, String> {
    // The same twelve keys as parseCarSystemData, all "", so the payload has the same shape
    // whether or not the lookup succeeds.
    return mapOf(
        "carSystem" to "",
        "carBrandId" to "",
        "carSeriesId" to "",
        "carId" to "",
        "carMotor" to "",
        "carGearbox" to "",
        "bsx" to "",
        "zhidaojia" to "",
        "huanbaobiaozhun" to "",
        "qudongfangshi" to "",
        "huandian" to "",
        "zuowei" to "",
    )
}

private fun parseCarSystemData(row: Map<String, Any?>): Map<String, String> {
    // Copies the same twelve keys from the response row; a missing key or a non-scalar value
    // becomes "".
    return mapOf(
        "carSystem" to row["carSystem"].asText(),
        "carBrandId" to row["carBrandId"].asText(),
        "carSeriesId" to row["carSeriesId"].asText(),
        "carId" to row["carId"].asText(),
        "carMotor" to row["carMotor"].asText(),
        "carGearbox" to row["carGearbox"].asText(),
        "bsx" to row["bsx"].asText(),
        "zhidaojia" to row["zhidaojia"].asText(),
        "huanbaobiaozhun" to row["huanbaobiaozhun"].asText(),
        "qudongfangshi" to row["qudongfangshi"].asText(),
        "huandian" to row["huandian"].asText(),
        "zuowei" to row["zuowei"].asText(),
    )
}

private fun processLocationByPlate(
    info: DrivingLicenseInfoUi,
    current: DrivingLicenseLocationUi,
): DrivingLicenseLocationUi {
    // && binds tighter than ||, so this returns early when both province and city are set, or when
    // the plate has fewer than two characters.
    if (current.province.isNotBlank() && current.city.isNotBlank() || info.plateNumber.length < 2) {
        return current
    }
    // The first two characters of the plate form the key, so "粤Z12345" gives "粤Z".
    val prefix = info.plateNumber.take(2).uppercase()
    // A prefix that is not in the location table leaves the location untouched.
    val matched = LicenseLocationData.items.firstOrNull { it.licencePlate == prefix } ?: return current
    var city = matched.city
    // These prefixes span several cities, so the city is refined from the address.
    val needRefineCity = prefix in setOf("粤Z", "新B", "新N", "新Q", "琼C", "琼D")
    val hongKongAndSpecialAreas = listOf(
        "香港", "澳门", "昌吉", "五家渠", "阿克苏", "阿拉尔", "喀什", "图木舒克",
        "琼海", "文昌", "万宁", "定安", "屯昌", "澄迈", "临高", "五指山", "东方",
        "白沙", "昌江", "乐东", "陵水", "保亭", "琼中",
    )
    // The first listed name found anywhere in the address wins. With prefix "琼D" and an address
    // containing "万宁", the city becomes "万宁". With no hit, the table's city stays.
    if (needRefineCity && info.address.isNotBlank()) {
        val cityInList = hongKongAndSpecialAreas.firstOrNull { info.address.contains(it) }
        if (cityInList != null) {
            city = cityInList
        }
    }
    // Correct a misspelt prefecture name coming from the location data.
    if (city == "巴音郭愣") {
        city = "巴音郭楞"
    }
    // The province always comes from the matched entry, even if the current location had one set.
    return DrivingLicenseLocationUi(
        province = matched.province,
        city = city,
    )
}

private fun normalizeVin(value: String): String {
    // Removes all whitespace and upper-cases the rest, so " lsv 12 " becomes "LSV12".
    return value.replace(Regex("\\s+"), "").uppercase()
}

private fun normalizePlateNumber(value: String): String {
    // Uses the same whitespace and case rules as normalizeVin.
    return value.replace(Regex("\\s+"), "").uppercase()
}

private fun normalizeDateText(value: String): String {
    val text = value.trim()
    if (text.isBlank()) return ""
    // Exactly eight digits are split 4-2-2 and joined with hyphens. The digits are not checked to
    // be a real calendar day.
    if (text.matches(Regex("^\\d{8}$"))) {
        val year = text.substring(0, 4)
        val month = text.substring(4, 6)
        val day = text.substring(6, 8)
        return "$year-$month-$day"
    }
    // Text that already has the 4-2-2 hyphen form is kept as is. Any other form, for example with
    // slashes or a time part, becomes "" below.
    if (text.matches(Regex("^\\d{4}-\\d{2}-\\d{2}$"))) {
        return text
    }
    return ""
}

private fun verifyVinCode(value: String): Boolean {
    // Exactly 17 characters, made of digits and upper-case letters other than I, O and Q. Lower
    // case fails here, which is why input passes through normalizeVin first.
    return value.matches(Regex("^[A-HJ-NPR-Z0-9]{17}$"))
}

private fun stripOssProcess(value: String): String {
    // Keeps everything before the first "?x-oss-process", so "a.jpg?x-oss-process=x" gives
    // "a.jpg". Text without the marker is returned whole.
    return value.split("?x-oss-process").firstOrNull().orEmpty()
}

private fun Map<String, Any?>.responseCode(): Int {
    // Reads "code" as an int, falling back to "status" and then 0. {"status": "200"} with no code
    // gives 200.
    return this["code"].asInt(this["status"].asInt())
}

private fun Any?.asRecord(): Map<String, Any?>? {
    // The Map cast is unchecked at runtime because of type erasure, so any Map passes through with
    // its keys as they are.
    return when (val value = this) {
        is Map<*, *> -> value as? Map<String, Any?>
        is JSONObject -> value.toRecord()
        is String -> {
            // JSON text is parsed into a record; text that is not a JSON object gives null.
            runCatching { JSONObject(value).toRecord() }.getOrNull()
        }
        else -> null
    }
}

private fun JSONObject.toRecord(): Map<String, Any?> {
    return buildMap {
        val iterator = keys()
        while (iterator.hasNext()) {
            val key = iterator.next()
            // Nested objects and arrays are converted recursively, so callers see only maps, lists
            // and plain values.
            put(key, normalizeJsonValue(opt(key)))
        }
    }
}

private fun JSONArray.toListValue(): List<Any?> {
    return buildList {
        for (index in 0 until length()) {
            add(normalizeJsonValue(opt(index)))
        }
    }
}

private fun normalizeJsonValue(value: Any?): Any? {
    return when (value) {
        // JSONObject.NULL is turned into Kotlin null, so asText and asInt treat it like a missing
        // key.
        null, JSONObject.NULL -> null
        is JSONObject -> value.toRecord()
        is JSONArray -> value.toListValue()
        else -> value
    }
}

@JvmName("asTextOf") internal fun asText(value: Any?): String = value.asText()

@JvmName("asRecordOf") private fun asRecord(value: Any?): Map<String, Any?>? = value.asRecord()

@JvmName("responseCodeOf") private fun responseCode(map: Map<String, Any?>): Int = map.responseCode()

private fun Any?.asText(default: String = ""): String {
    // Only String, Number and Boolean give text: 12 gives "12" and true gives "true". Maps, lists
    // and nulls give the default.
    return when (this) {
        null, JSONObject.NULL -> default
        is String -> this
        is Number, is Boolean -> this.toString()
        else -> default
    }
}

private fun Any?.asInt(default: Int = 0): Int {
    // Numbers are truncated, so 3.9 gives 3. Strings are trimmed and parsed, so " 200 " gives 200
    // and "abc" the default. Booleans map to 1 and 0.
    return when (this) {
        is Number -> this.toInt()
        is String -> trim().toIntOrNull() ?: default
        is Boolean -> if (this) 1 else 0
        else -> default
    }
}

private fun MutableState<String>.setStringState(value: String) {
    this.value = value
}

private fun MutableState<DrivingLicenseInfoUi>.setInfoState(value: DrivingLicenseInfoUi) {
    this.value = value
}

private fun MutableState<DrivingLicenseLocationUi>.setLocationState(value: DrivingLicenseLocationUi) {
    this.value = value
}

private fun MutableState<String>.setStringState2(value: String) {
    this.value = value
}

private fun MutableState<String>.setStringState3(value: String) {
    this.value = value
}

private fun MutableState<String>.setStringState4(value: String) {
    this.value = value
}

private fun MutableState<String>.setStringState5(value: String) {
    this.value = value
}
