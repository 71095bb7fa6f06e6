/*
 * A Compose page for confirming recognized driving-licence data. The route params are parsed into
 * routeState, and its fields seed mutable states that every callback updates with copy(). When
 * status is "fail", the page shows the fail content. For any other status it shows the success
 * content, and only "success" also puts successBody into the NavBar. A Vin dialog, a label picker
 * and a date picker are layered over the page. The remembered visibility flag and controllers
 * decide when each overlay appears. Closing the page records a fail flag through getSystemService
 * and falls back to onBack if that throws.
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
 * The logger tag is "DrivingLicense".
 */
private val logger = Logger("DrivingLicense")

private val DrivingLicenseRed = Color(0xFFC40000)

private val DrivingLicenseRed = Color(0xffc40000)

private val VinGreen = Color(0xff00c400)

private val DrivingLicenseRed = Color(0xFFC40000)
private val DrivingLicenseOrange = Color(0xFFF68B00)

// Driving licence confirmation page: keeps the page state, wires the callbacks and
// lays out the success, fail and picker views.
@Composable
fun DrivingLicensePage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = { },
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    // Parsed again only when params changes. Because the states below are keyed on routeState, new
    // params also throw away any unsaved edits.
    val routeState = remember(params) { parseRouteState(params) }
    val scope = rememberCoroutineScope()
    // The controllers are remembered so that show() calls from the callbacks reach the same
    // instances that LabelPicker and LabelDatePicker render at the bottom.
    val labelController = remember { LabelPickerController() }
    val dateController = remember { DatePickerController() }
    // Compared as plain strings: "fail" selects the fail view and "success" enables the NavBar
    // content.
    val status = remember(routeState) { mutableStateOf(routeState.status) }
    val currentInfo = remember(routeState) { mutableStateOf(routeState.info) }
    val currentLocation = remember(routeState) { mutableStateOf(routeState.location) }
    val currentImg = remember(routeState) { mutableStateOf(routeState.img) }
    val currentAction = remember(routeState) { mutableStateOf(routeState.action) }
    val currentEvent = remember(routeState) { mutableStateOf(routeState.event) }
    // Not keyed on routeState, so the selected index outlives a change of params. successBody
    // receives the state itself, while the success content receives only its current value.
    val selectedEventIndex = remember { mutableStateOf(0) }
    // Controls the Vin overlay. onOpenVin, Vin's own callbacks and onCloseVin all write to it.
    val vinDialogVisible = remember { mutableStateOf(false) }
    // Set to "save_success" when the picker is confirmed. Each new value restarts the
    // DisposableEffect below.
    val keyState = remember { mutableStateOf("") }
    
    // Recomputed only when the VIN changes, for example after each edit passed through Vin's
    // onChange.
    val isVinValid = remember(currentInfo.value.vin) { 
        verifyVinCode(currentInfo.value.vin) 
    }

    // Reports the view once per entry into composition. runCatching stops a failed report from
    // reaching the page.
    LaunchedEffect(Unit) {
        runCatching { getSystemService().reportBehaviorLog("查看", "行驶证识别") }
    }

    // Runs again on every keyState change. Its disposal does nothing.
    DisposableEffect(keyState.value) {
        onDispose { }
    }

    // The overlays are declared after the Column, so they draw on top of it.
    Box(
        modifier = Modifier
            .customKeyboardPan()
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF)),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // rightContent is null unless status is exactly "success".
            NavBar(
                title = "确认行驶证信息",
                onBackClick = onBack,
                rightContent = if (status.value == "success") {
                    {
                        successBody(
                            vinValid = isVinValid,
                            info = currentInfo,
                            location = currentLocation,
                            img = currentImg,
                            action = currentAction,
                            event = currentEvent,
                            onBack = onBack,
                            scope = scope,
                            onNavigate = onNavigate,
                            eventIndex = selectedEventIndex,
                            vinVisible = vinDialogVisible,
                        )
                    }
                } else null,
            )

            // Only "fail" shows the fail view. Every other status, including an unknown one, falls
            // through to the success content.
            if (status.value == "fail") {
                DrivingLicenseFailContent(
                    onRetry = {
                        scope.launch {
                            // Both calls share one runCatching, so a throw from either one calls
                            // onBack. If closePage throws after the flag was written, the flag
                            // stays written.
                            runCatching {
                                getSystemService().setBusinessFailState("drivingLicense", false)
                                getSystemService().closePage(true)
                            }.onFailure { onBack() }
                        }
                    }
                )
            } else {
                // weight(1f) gives this content all the height left below the NavBar.
                DrivingLicenseSuccessContent(
                    img = currentImg.value,
                    event = selectedEventIndex.value,
                    info = currentInfo.value,
                    location = currentLocation.value,
                    vinValid = isVinValid,
                    action = currentAction.value,
                    onLocationChanged = { newVal ->
                        currentLocation.value = currentLocation.value.copy(location = newVal)
                    },
                    onPlateChanged = { newVal ->
                        currentInfo.value = currentInfo.value.copy(plateNo = newVal)
                    },
                    onPickerConfirm = {
                        keyState.value = "save_success"
                        onNavigate("carLocation", mapOf("location" to currentLocation.value))
                    },
                    onOpenLabelPicker = {
                        labelController.show(
                            title = "选择品牌",
                            labelList = listOf(ModelDialogItem(label = currentInfo.value.brand, value = currentInfo.value.brand)),
                            contentHeight = 294.dp,
                            onConfirm = { index ->
                                currentInfo.value = currentInfo.value.copy(brand = index.label)
                            },
                        )
                    },
                    onOpenVin = {
                        vinDialogVisible.value = true
                    },
                    onOpenDatePicker = {
                        val rawDate = currentInfo.value.date
                        val parts = rawDate.split("-")
                        val afterYear = parts.getOrElse(1) { "01" }.toInt()
                        val beforeYear = parts.getOrElse(2) { "01" }.toInt()

                        val initialDate = Pair(
                            first = LocalDate(parts.getOrElse(0) { "1970" }.toInt(), afterYear, beforeYear),
                            second = LocalDate(parts.getOrElse(3) { "1970" }.toInt(), parts.getOrElse(4) { "01" }.toInt(), parts.getOrElse(5) { "01" }.toInt()),
                        )
                        dateController.show(
                            title = "选择有效日期",
                            initialDate = initialDate,
                            onConfirm = { newRange ->
                                val prettyDate = "${newRange.first} 至 ${newRange.second}"
                                currentInfo.value = currentInfo.value.copy(date = prettyDate)
                            },
                        )
                    },
                    onSubmit = {
                        val param = ExtractDrivingModel(
                            vin = currentInfo.value.vin,
                            plateId = currentInfo.value.carId,
                            keyword = currentInfo.value.carId,
                            carodno = currentInfo.value.plateNo,
                            filepath = currentImg.value
                        )

                        onNavigate("extractingDriving", mapOf("params" to param))
                    },
                    onConfirmVin = {
                        scope.launch {
                            // With a valid VIN, the fail flag is cleared and the page closes.
                            // Otherwise the page stays open, the action is reset and a toast is
                            // shown.
                            if (isVinValid) {
                                runCatching {
                                    getSystemService().setBusinessFailState("drivingLicense", false)
                                    getSystemService().closePage(true)
                                }.onFailure { onBack() }
                            } else {
                                // Clears the action so the success content no longer sees the
                                // previous one.
                                currentAction.value = ""
                                AppUtil.showToast("请录入有效车辆信息")
                            }
                        }
                    },
                    onCloseVin = {
                        scope.launch {
                            // Mirrors onConfirmVin but sets the fail flag to true. On an invalid
                            // VIN it also hides the Vin dialog.
                            if (isVinValid) {
                                runCatching {
                                    getSystemService().setBusinessFailState("drivingLicense", true)
                                    getSystemService().closePage(true)
                                }.onFailure { onBack() }
                            } else {
                                currentAction.value = ""
                                vinDialogVisible.value = false
                                AppUtil.showToast("请录入有效车辆信息")
                            }
                        }
                    },
                    modifier = Modifier.weight(1f),
                )
            }
        }

        // onChange writes every edit into currentInfo, which updates isVinValid. onResult writes
        // the final VIN and then hides the dialog.
        Vin(
            isShowVin = vinDialogVisible.value,
            vinCode = currentInfo.value.vin,
            confirmText = "确定",
            showScan = false,
            autoFocus = true,
            onShowChange = { visible ->
                vinDialogVisible.value = visible
            },
            onChange = { newValue ->
                currentInfo.value = currentInfo.value.copy(vin = newValue)
            },
            onResult = { result: VinResult ->
                currentInfo.value = currentInfo.value.copy(vin = result.vin)
                vinDialogVisible.value = false
            },
        )

        // Renders nothing until labelController.show() is called from onOpenLabelPicker.
        LabelPicker(controller = labelController)
        // Renders nothing until dateController.show() is called from onOpenDatePicker. Its confirm
        // callback stores the chosen range as "start 至 end".
        LabelDatePicker(controller = dateController)
    }
}
