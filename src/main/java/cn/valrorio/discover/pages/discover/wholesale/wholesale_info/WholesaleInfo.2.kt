package cn.valrorio.discover.pages.discover.wholesale.wholesale_info

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Keyboard
import cn.valrorio.common.components.KeyboardController
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.PageReturnStateStore
import cn.valrorio.common.utils.Uni
import cn.valrorio.discover.R
import cn.valrorio.discover.pages.discover.wholesale.wholesale.components.item.WholesaleItemComponent

/**
 * Wholesale info page. In publish mode it sets up and publishes a wholesale listing; otherwise it
 * edits, saves or cancels an existing one. Its state survives child pages through
 * PageReturnStateStore.
 */
@Composable
private fun WholesaleInfoScreen(
    params: Map<String, Any>,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any>) -> Unit
) {
    val coroutineScope = rememberCoroutineScope()
    val keyboardController = remember { KeyboardController() }
    val datePickerController = remember { LabelPickerController() }

    // Parsed once for each params map, so recomposition keeps the same route state and the same
    // key.
    val routeState = remember(params) { params.toRouteState() }
    val isPublishMode = routeState.isPublishMode()

    // Key under which the page state is kept while another page is open on top of it
    val returnStateKey = remember(routeState) {
        // Joins the user, bill, record id, entry source and type with "|", so each user/car/mode
        // pair gets its own snapshot. For example, bill 12 opened with id 0 never reuses the state
        // saved for bill 13 or for another user.
        listOf(
            "discover-wholesale-info",
            userService.runtimeUserId,
            routeState.car.long("billId"),
            routeState.id,
            routeState.from,
            routeState.type
        ).joinToString("|")
    }
    // A stored snapshot, if one exists, seeds every keyed state below and the scroll position. It
    // is null when nothing was stored under this key.
    val restoredSnapshot = remember(returnStateKey) {
        PageReturnStateStore.take(returnStateKey) as WholesaleInfoReturnSnapshot?
    }
    // Starts at the restored scroll offset, or at the top on a first visit.
    val scrollState = rememberScrollState(restoredSnapshot?.scrollPosition ?: 0)

    val density = LocalDensity.current
    val navBarBottom = with(density) {
        WindowInsets.navigationBars.getBottom(density).toDp()
    }
    // With no navigation bar inset, 20dp is reserved instead. bottomPadding is 54dp plus the
    // inset: 74dp with no bar, or 102dp with a 48dp bar.
    val bottomInset = if (navBarBottom <= 0.dp) 20.dp else navBarBottom
    val bottomPadding = 54.dp + bottomInset
    val colorC40000 = colorResource(R.color.color_C40000)
    // True for real-name verified users or users whose trading is hidden
    val funcAuth = userService.user.identity.status == "已实名" || userService.user.hideTrade

    // The snapshot wins over route data. Route values are only the fallback for a first visit.
    val carState = remember(returnStateKey) { mutableStateOf(restoredSnapshot?.car ?: routeState.car) }
    val wholesalePriceState =
        remember(returnStateKey) { mutableStateOf(restoredSnapshot?.wholesalePrice ?: routeState.car.text("wholesalePrice")) }
    val wholesaleRemarksState =
        remember(returnStateKey) { mutableStateOf(restoredSnapshot?.wholesaleRemarks ?: routeState.car.text("wholesaleRemarks")) }
    val wholesaleDateState =
        remember(returnStateKey) { mutableStateOf(restoredSnapshot?.wholesaleDate ?: routeState.car.text("wholesaleDate").ifBlank { "30天" }) }
    val showWholesaleDateState =
        remember(returnStateKey) { mutableStateOf(restoredSnapshot?.showWholesaleMaintenance ?: routeState.car.boolean("showWholesaleMaintenance", true)) }

    // Not keyed and never saved in the snapshot, so cursor and loading always start false.
    val isCursorState = remember { mutableStateOf(false) }
    val loadingState = remember { mutableStateOf(false) }
    // Starts true when restored, because no load runs in that case. Otherwise it turns true only
    // at the end of the effect below.
    val didInitState = remember(returnStateKey) { mutableStateOf(restoredSnapshot != null) }

    // A restored page skips loading entirely; fetching again would overwrite the edits carried in
    // the snapshot.
    LaunchedEffect(returnStateKey) {
        if (restoredSnapshot != null) {
            didInitState.value = true
            return@LaunchedEffect
        }

        // With no record id, the page can only work from the car passed in the route, and that
        // needs a positive billId. Without one it shows an error and leaves.
        if (routeState.id <= 0L) {
            if (routeState.car.long("billId") <= 0L) {
                Uni.showFailToast("参数错误")
                leavePage(returnStateKey, onBack)
            } else {
                syncLocalFields(
                    carState,
                    wholesalePriceState,
                    wholesaleRemarksState,
                    isPublishMode,
                    wholesaleDateState,
                    showWholesaleDateState,
                    routeState.car
                )
            }
        } else {
            // A positive id loads the car from the server. The loading flag is on only while the
            // fetch runs, and the fetched details replace the local fields.
            fetchAndSyncCarDetails(
                routeState.id,
                routeState.from,
                { loadingState.value = true },
                { loadingState.value = false }
            ) { details ->
                syncLocalFields(
                    carState,
                    wholesalePriceState,
                    wholesaleRemarksState,
                    isPublishMode,
                    wholesaleDateState,
                    showWholesaleDateState,
                    details
                )
            }
        }
        // Reached after both the local and the fetched path, marking the initial values as settled
        // for the unsaved-changes check.
        didInitState.value = true
    }

    // Keyed on Unit, so the snapshot is written once, when the page leaves composition. It stores
    // the current values and the scroll offset, so coming back from a child page restores unsaved
    // edits instead of reloading.
    DisposableEffect(Unit) {
        onDispose {
            PageReturnStateStore.put(
                returnStateKey,
                WholesaleInfoReturnSnapshot(
                    car = carState.value,
                    wholesalePrice = wholesalePriceState.value,
                    wholesaleRemarks = wholesaleRemarksState.value,
                    wholesaleDate = wholesaleDateState.value,
                    showWholesaleMaintenance = showWholesaleDateState.value,
                    scrollPosition = scrollState.value
                )
            )
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0))
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .customKeyboardPan()
                .background(colorResource(R.color.color_F0F0F0))
        ) {
            // Publish mode has no back arrow and uses the "立即发布" text, which publishes. Other
            // modes show an "编辑" action and save instead.
            NavBar(
                title = if (isPublishMode) "全国批发设置" else "全国批发",
                showBack = !isPublishMode,
                backgroundColor = colorResource(R.color.color_FFFFFF),
                titleColor = colorResource(R.color.color_333333),
                backColor = colorResource(R.color.color_333333),
                hasUnsavedChanges = rememberHasUnsavedChanges(
                    listOf(
                        wholesalePriceState.value,
                        wholesaleRemarksState.value,
                        wholesaleDateState.value,
                        showWholesaleDateState.value
                    ),
                    didInitState.value,
                    routeState
                ),
                onSave = if (isPublishMode) {
                    {
                        publishInfo(
                            coroutineScope, routeState, funcAuth, carState, wholesalePriceState,
                            keyboardController, datePickerController, onNavigate, returnStateKey, scrollState,
                            wholesaleRemarksState, wholesaleDateState, showWholesaleDateState, onBack
                        )
                    }
                } else {
                    {
                        saveInfo(
                            coroutineScope, carState, wholesalePriceState, showWholesaleDateState,
                            wholesaleRemarksState, wholesaleDateState, returnStateKey, onBack
                        )
                    }
                },
                rightText = if (isPublishMode) "立即发布" else "",
                rightTextColor = colorResource(R.color.color_333333),
                onRightClick = if (isPublishMode) {
                    {
                        publishInfo(
                            coroutineScope, routeState, funcAuth, carState, wholesalePriceState,
                            keyboardController, datePickerController, onNavigate, returnStateKey, scrollState,
                            wholesaleRemarksState, wholesaleDateState, showWholesaleDateState, onBack
                        )
                    }
                } else {
                    // Without a right click handler, the empty rightText does nothing in this
                    // mode.
                    null
                },
                rightContent = if (isPublishMode) {
                    // Publish mode shows rightText, so no custom right content is given.
                    null
                } else {
                    {
                        Text(
                            text = "编辑",
                            color = colorResource(R.color.color_333333),
                            fontSize = displayService.getFontSize(15f).sp,
                            modifier = Modifier.clickable {
                                openCarEdit(
                                    carState, keyboardController, datePickerController, returnStateKey,
                                    wholesalePriceState, wholesaleRemarksState, wholesaleDateState,
                                    showWholesaleDateState, scrollState, onNavigate
                                )
                            }
                        )
                    }
                },
                onBack = { leavePage(returnStateKey, onBack) }
            )

            // Takes the height left under the nav bar. The bottom bar is aligned over the end of
            // this box, so the scroll column's bottom padding keeps the last rows out from under
            // it.
            Box(modifier = Modifier.weight(1f)) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(scrollState)
                        .padding(bottom = bottomPadding)
                        .background(colorResource(R.color.color_F0F0F0))
                ) {
                    if (isPublishMode) {
                        val tip = carState.value.carTip()
                        // The tip is kept to one ellipsized line and is hidden when blank.
                        if (tip.isNotBlank()) {
                            Text(
                                text = tip,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(colorResource(R.color.color_F0F0F0))
                                    .padding(start = 5.dp, end = 5.dp, top = 4.dp, bottom = 4.dp),
                                color = colorC40000,
                                fontSize = displayService.getFontSize(14f).sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center,
                                lineHeight = displayService.getFontSize(19f).sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        }
                    } else {
                        // Both the card and the item component open the detection report, so a tap
                        // anywhere on the card leads there.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(colorResource(R.color.color_FFFFFF))
                                .clickable {
                                    openDetectionReport(
                                        routeState, carState, keyboardController, datePickerController,
                                        onNavigate, returnStateKey, scrollState, wholesalePriceState,
                                        wholesaleRemarksState, wholesaleDateState, showWholesaleDateState
                                    )
                                }
                        ) {
                            WholesaleItemComponent(
                                car = carState.value,
                                isWholesaleInfo = true,
                                funcAuth = funcAuth,
                                modifier = Modifier.fillMaxWidth(),
                                onClick = {
                                    openDetectionReport(
                                        routeState, carState, keyboardController, datePickerController,
                                        onNavigate, returnStateKey, scrollState, wholesalePriceState,
                                        wholesaleRemarksState, wholesaleDateState, showWholesaleDateState
                                    )
                                }
                            )
                            // The 5dp gap uses the page background colour to separate the card
                            // from the panel below.
                            Spacer(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(5.dp)
                                    .background(colorResource(R.color.color_F0F0F0))
                            )
                        }
                    }

                    // Maintenance uses maintenanceUrl and falls back to the maintenance field when
                    // the URL is blank.
                    PriceAndRemarksPanel(
                        wholesalePriceState.value,
                        wholesaleRemarksState.value,
                        isCursorState.value,
                        {
                            openWholesalePriceKeyboard(
                                keyboardController, colorC40000, wholesalePriceState, carState, isCursorState
                            )
                        },
                        { value -> onRemarksInput(wholesaleRemarksState, carState, value) },
                        isPublishMode,
                        wholesaleDateState.value,
                        carState.value.text("days"),
                        carState.value.long("detectionReportId"),
                        showWholesaleDateState.value,
                        carState.value.text("maintenanceUrl").ifBlank { carState.value.text("maintenance") },
                        carState.value.text("claimSettlement"),
                        carState.value.text("batteryReport"),
                        isNewEnergy(carState.value),
                        {
                            openWholesaleDatePicker(
                                keyboardController, datePickerController, wholesaleDateState, carState
                            )
                        },
                        {
                            openDetectionReport(
                                routeState, carState, keyboardController, datePickerController,
                                onNavigate, returnStateKey, scrollState, wholesalePriceState,
                                wholesaleRemarksState, wholesaleDateState, showWholesaleDateState
                            )
                        },
                        {
                            // Flips the switch, then writes the new value into the car map as
                            // well, so anything sent from carState carries the same flag.
                            showWholesaleDateState.value = !showWholesaleDateState.value
                            carState.value = carState.value + ("showWholesaleMaintenance" to showWholesaleDateState.value)
                        },
                        {
                            openMaintenance(
                                routeState, carState, returnStateKey, scrollState, wholesalePriceState,
                                wholesaleRemarksState, wholesaleDateState, showWholesaleDateState,
                                keyboardController, datePickerController, onNavigate
                            )
                        },
                        {
                            openClaimSettlement(
                                routeState, carState, returnStateKey, scrollState, wholesalePriceState,
                                wholesaleRemarksState, wholesaleDateState, showWholesaleDateState,
                                keyboardController, datePickerController, onNavigate
                            )
                        },
                        {
                            openBatteryReport(
                                routeState, carState, returnStateKey, scrollState, wholesalePriceState,
                                wholesaleRemarksState, wholesaleDateState, showWholesaleDateState,
                                keyboardController, datePickerController, onNavigate
                            )
                        }
                    )

                    // Taking the car off wholesale is offered only outside publish mode and only
                    // for a car with a non-zero billId.
                    if (!isPublishMode && carState.value.long("billId") != 0L) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 20.dp)
                                .height(50.dp)
                                .background(colorResource(R.color.color_FFFFFF))
                                .clickable {
                                    cancelWholesale(
                                        coroutineScope, carState, wholesalePriceState, wholesaleRemarksState,
                                        wholesaleDateState, showWholesaleDateState, returnStateKey, onBack
                                    )
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = "下架批发",
                                color = colorResource(R.color.color_000000),
                                fontSize = displayService.getFontSize(15f).sp
                            )
                        }
                    }

                    // Extra trailing space at the end of the scroll content: 50dp in publish mode,
                    // 100dp otherwise.
                    Spacer(modifier = Modifier.height(if (isPublishMode) 50.dp else 100.dp))
                }

                if (isPublishMode) {
                    SingleBottomButton(
                        bottomInset,
                        "立即发布",
                        {
                            publishInfo(
                                coroutineScope, routeState, funcAuth, carState, wholesalePriceState,
                                keyboardController, datePickerController, onNavigate, returnStateKey, scrollState,
                                wholesaleRemarksState, wholesaleDateState, showWholesaleDateState, onBack
                            )
                        },
                        Modifier.align(Alignment.BottomCenter)
                    )
                } else {
                    BottomActionBar(
                        bottomInset,
                        {
                            refreshCar(
                                coroutineScope, routeState, carState, wholesalePriceState, wholesaleRemarksState,
                                wholesaleDateState, showWholesaleDateState, loadingState, isPublishMode
                            )
                        },
                        {
                            saveInfo(
                                coroutineScope, carState, wholesalePriceState, showWholesaleDateState,
                                wholesaleRemarksState, wholesaleDateState, returnStateKey, onBack
                            )
                        },
                        Modifier.align(Alignment.BottomCenter)
                    )
                }
            }
        }

        // The loading text appears only while the car map is still empty. A refresh over cars that
        // are already shown does not cover them.
        if (loadingState.value && carState.value.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "加载中...",
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = displayService.getFontSize(14f).sp
                )
            }
        }

        // Drawn last inside the outer Box so the keyboard and picker layer above the page content.
        Keyboard(keyboardController)
        LabelPicker(datePickerController)
    }
}
