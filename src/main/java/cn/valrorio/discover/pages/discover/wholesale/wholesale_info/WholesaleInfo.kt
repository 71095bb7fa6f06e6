/*
 * Renders a wholesale car page in two modes, a publish form or an edit view of a listed car,
 * chosen by the route state's isPublishMode flag. The editable fields (price, remarks, term,
 * maintenance switch) and the car map live in MutableState objects owned by the screen composable,
 * and every handler receives them as explicit arguments. Route parameters are first normalised
 * into a route state. The car then comes from a saved snapshot, the route map or a details
 * request, and the fields are copied out of that car map. Before any child page opens, the form is
 * written to PageReturnStateStore under a key built from user and car ids, and leaving the page
 * drops that snapshot and any pending result listeners.
 */
package cn.valrorio.discover.pages.discover.wholesale.wholesale_info

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import cn.valrorio.core.utils.Logger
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
import cn.valrorio.discover.pages.discover.wholesale.published.components.item.WholesaleItem
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.discover.services.asMap
import cn.valrorio.discover.services.asString
import cn.valrorio.common.services.getUserService
import cn.valrorio.discover.services.responseCode
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import cn.valrorio.common.components.Icon
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.foundation.border
import androidx.compose.ui.unit.Dp
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.httpManager
import cn.valrorio.discover.services.asBoolean
import cn.valrorio.discover.services.asLong
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Text colour for the "已绑定" value in binding rows; the unbound state uses the red colour resource
 * instead.
 */
private val BoundGreen = Color(0xFF279F45)
private val logger = Logger("WholesaleInfoPage")

private const val DEFAULT_FROM = "全国批发"
private const val PUBLISH_MODE = "发布"
private const val WHOLESALE_INFO_UPDATED_EVENT = "wholesale.info.updated"
private const val EDIT_CAR_ROUTE = "pages/book/car/create/create"
private const val DETAILS_ROUTE = "pages/discover/wholesale/details/details"
private const val MAINTENANCE_ROUTE = "pages/book/car/maintenance/maintenance"
private const val DETECTION_REPORT_ROUTE = "pages/book/car/detection/detection_report/detection_report"
private const val BATTERY_REPORT_ROUTE = "pages/book/car/battery_report/battery_report"
private const val CLAIM_SETTLEMENT_ROUTE = "pages/book/car/claim_settlement/claim_settlement"

/** 批发车辆信息 — 入口函数 */
@Composable
fun DiscoverWholesaleWholesaleInfoPage(
  params: Map<String, Any?> = emptyMap(),
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
  // The public entry point; it forwards its arguments unchanged to the private screen composable,
  // which holds all page state.
  WholesaleInfoScreen(params, onBack, onNavigate)
}

/**
 * An alternate entry name; this one and the two below all forward to
 * DiscoverWholesaleWholesaleInfoPage with the same arguments, so each name opens the identical
 * screen.
 */
@Composable
fun DiscoverWholesaleWholesaleInfoWholesaleInfoPage(
  params: Map<String, Any?> = emptyMap(),
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
  DiscoverWholesaleWholesaleInfoPage(params, onBack, onNavigate)
}

@Composable
fun WholesaleInfoPage(
  params: Map<String, Any?> = emptyMap(),
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
  DiscoverWholesaleWholesaleInfoPage(params, onBack, onNavigate)
}

@Composable
fun WholesaleInfo(
  params: Map<String, Any?> = emptyMap(),
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
  DiscoverWholesaleWholesaleInfoPage(params, onBack, onNavigate)
}

/**
 * Owns every piece of page state. Click handlers are top-level functions that take the states they
 * read or write, so the same handler can run from a button, from the NavBar unsaved-changes
 * prompt, or after a dialog inside a coroutine.
 */
@Composable
private fun WholesaleInfoScreen(
    params: Map<String, Any?>,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    // Publish, save and refresh coroutines launch in this scope, so they are cancelled when the
    // screen leaves composition.
    val coroutineScope = rememberCoroutineScope()
    // Both controllers are remembered so the overlays drawn at the end of the Box keep their open
    // state across recompositions; navigateToChild closes both before leaving.
    val keyboardController = remember { KeyboardController() }
    val datePickerController = remember { LabelPickerController() }

    // Recomputed only when a different params map arrives, so isPublishMode and the route car stay
    // fixed for one route.
    val routeState = remember(params) { params.toRouteState() }
    val isPublishMode = routeState.isPublishMode

    // Key under which the page state is kept while another page is open on top of it
    val returnStateKey = remember(routeState) {
        // Example: runtime user 7, billId 12, id 34, from "全国批发" and an empty type join to
        // "discover-wholesale-info|7|12|34|全国批发|", so a different user or car yields a different
        // key and cannot pick up this form's snapshot.
        listOf(
            "discover-wholesale-info",
            userService.runtimeUserId,
            routeState.car.long("billId"),
            routeState.id,
            routeState.from,
            routeState.type
        ).joinToString("|")
    }
    // A non-null snapshot means the page is being recreated after a child page; it then takes
    // precedence over route data for every field below and for the scroll offset.
    val restoredSnapshot = remember(returnStateKey) {
        PageReturnStateStore.take(returnStateKey) as WholesaleInfoReturnSnapshot?
    }
    // Starts at the saved offset when restoring, otherwise at the top.
    val scrollState = rememberScrollState(restoredSnapshot?.scrollPosition ?: 0)

    val density = LocalDensity.current
    val navBarBottom = with(density) {
        WindowInsets.navigationBars.getBottom(density).toDp()
    }
    // When there is no navigation bar inset, 20dp is used instead. Example: inset 0 gives
    // bottomPadding 54 + 20 = 74dp, and an inset of 24dp gives 78dp.
    val bottomInset = if (navBarBottom <= 0.dp) 20.dp else navBarBottom
    val bottomPadding = 54.dp + bottomInset
    // Resolved here because colorResource is composable and the price keyboard handler it is
    // passed to runs from a plain click lambda.
    val colorC40000 = colorResource(R.color.color_C40000)
    // True for real-name verified users or users whose trading is hidden
    val funcAuth = userService.user.identity.status == "已实名" || userService.user.hideTrade

    // Each field is keyed on returnStateKey and prefers the snapshot value, falling back to the
    // route car.
    val carState = remember(returnStateKey) { mutableStateOf(restoredSnapshot?.car ?: routeState.car) }
    val wholesalePriceState =
        remember(returnStateKey) { mutableStateOf(restoredSnapshot?.wholesalePrice ?: routeState.car.text("wholesalePrice")) }
    val wholesaleRemarksState =
        remember(returnStateKey) { mutableStateOf(restoredSnapshot?.wholesaleRemarks ?: routeState.car.text("wholesaleRemarks")) }
    val wholesaleDateState =
        remember(returnStateKey) { mutableStateOf(restoredSnapshot?.wholesaleDate ?: routeState.car.text("wholesaleDate").ifBlank { "30天" }) }
    val showWholesaleDateState =
        remember(returnStateKey) { mutableStateOf(restoredSnapshot?.showWholesaleMaintenance ?: routeState.car.boolean("showWholesaleMaintenance", true)) }

    // Not keyed on returnStateKey. It draws the red cursor bar in the price row while the price
    // keyboard handler has it set.
    val isCursorState = remember { mutableStateOf(false) }
    // Set and cleared around the details request; the full-screen loading text only appears while
    // it is set and the car map is still empty.
    val loadingState = remember { mutableStateOf(false) }
    // Starts true for a restored snapshot, so the unsaved-changes check treats the restored values
    // as the baseline. Otherwise it stays false until the effect below has loaded the initial
    // values.
    val didInitState = remember(returnStateKey) { mutableStateOf(restoredSnapshot != null) }

    // Runs once per returnStateKey. A restored snapshot skips loading entirely, so a child page's
    // return never triggers a reload that would overwrite edits.
    LaunchedEffect(returnStateKey) {
        if (restoredSnapshot != null) {
            didInitState.value = true
            return@LaunchedEffect
        }

        // Example: id 0 and billId 0 shows "参数错误" and leaves; id 0 with billId 9 fills the form
        // from the route car only; id 34 requests details from the server.
        if (routeState.id <= 0L) {
            if (routeState.car.long("billId") <= 0L) {
                Uni.showFailToast("参数错误")
                leavePage(returnStateKey, onBack)
            } else {
                // isPublishMode is passed as useDefaultDate, so a blank saved date becomes "30天"
                // only in publish mode and stays blank in edit mode.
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
            // Runs inside the effect's coroutine, so leaving the page cancels the request. A
            // failed or empty response keeps the values taken from the route car.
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
        // Reached on every path, including a failed request and the early leave, so the
        // unsaved-changes check starts from whatever values the fields hold at this point.
        didInitState.value = true
    }

    // Keyed on Unit, so this runs once, when the page leaves composition. While a snapshot is kept
    // for a child page, it is refreshed with the current values and the scroll offset, so coming
    // back from a child page restores unsaved edits instead of reloading.
    DisposableEffect(Unit) {
        onDispose {
            if (PageReturnStateStore.take<WholesaleInfoReturnSnapshot>(returnStateKey) != null) {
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
    }

    // Children of this Box are stacked in order. The loading text, the custom keyboard and the
    // label picker come after the content, so they draw above it.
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
            // Publish mode hides the back arrow and shows "立即发布" as right text. Edit mode keeps
            // the back arrow and shows an "编辑" button instead. The unsaved-changes check is given
            // the four form values, the init flag and the route state.
            NavBar(
                title = if (isPublishMode) "全国批发设置" else "全国批发",
                showBack = !isPublishMode,
                navBackgroundColor = colorResource(R.color.color_FFFFFF),
                titleColor = colorResource(R.color.color_333333),
                backIconColor = colorResource(R.color.color_333333),
                confirmUnsavedChanges = rememberHasUnsavedChanges(
                    listOf(
                        wholesalePriceState.value,
                        wholesaleRemarksState.value,
                        wholesaleDateState.value,
                        showWholesaleDateState.value
                    ),
                    didInitState.value,
                    routeState
                ),
                onSaveUnsavedChanges = if (isPublishMode) {
                    {
                        // In publish mode the save action of the unsaved-changes prompt runs the
                        // full publish flow with all its checks, not a local save.
                        WholesaleInfoScreenPublishInfo(
                            coroutineScope, routeState, funcAuth, carState, wholesalePriceState,
                            keyboardController, datePickerController, onNavigate, returnStateKey, scrollState,
                            wholesaleRemarksState, wholesaleDateState, showWholesaleDateState, onBack
                        )
                    }
                } else {
                    {
                        // In edit mode the prompt's save and the bottom save button call the same
                        // saveInfo with the same states.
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
                        WholesaleInfoScreenPublishInfo(
                            coroutineScope, routeState, funcAuth, carState, wholesalePriceState,
                            keyboardController, datePickerController, onNavigate, returnStateKey, scrollState,
                            wholesaleRemarksState, wholesaleDateState, showWholesaleDateState, onBack
                        )
                    }
                } else {
                    null
                },
                rightButton = if (isPublishMode) {
                    null
                } else {
                    {
                        Text(
                            text = "编辑",
                            color = colorResource(R.color.color_333333),
                            fontSize = displayService.getFontSize(15f).sp,
                            modifier = Modifier.clickable {
                                // Opens the car form with the current car map; navigateToChild
                                // stores the form snapshot before navigating, so edits survive the
                                // trip.
                                openEditCar(
                                    carState, keyboardController, datePickerController, onNavigate, returnStateKey,
                                    scrollState, wholesalePriceState, wholesaleRemarksState, wholesaleDateState,
                                    showWholesaleDateState
                                )
                            }
                        )
                    }
                },
                onBackClick = { leavePage(returnStateKey, onBack) }
            )

            // Takes all height left below the NavBar. The bottom bar is aligned inside this Box
            // over the scrolling column, which is why the column carries bottomPadding.
            Box(modifier = Modifier.weight(1f)) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(scrollState)
                        .padding(bottom = bottomPadding)
                        .background(colorResource(R.color.color_F0F0F0))
                ) {
                    // Publish mode shows a one-line red car summary only when carTip is not blank;
                    // edit mode shows the listing card instead.
                    if (isPublishMode) {
                        val tip = carState.value.carTip()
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
                        // Both the column's click and the card's own onClick open the detection
                        // report with the same arguments.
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
                            WholesaleItem(
                                item = carState.value,
                                modifier = Modifier.fillMaxWidth(),
                                onClick = {
                                    openDetectionReport(
                                        routeState, carState, keyboardController, datePickerController,
                                        onNavigate, returnStateKey, scrollState, wholesalePriceState,
                                        wholesaleRemarksState, wholesaleDateState, showWholesaleDateState
                                    )
                                }
                            )
                            Spacer(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(5.dp)
                                    .background(colorResource(R.color.color_F0F0F0))
                            )
                        }
                    }

                    // Arguments are positional and must match PriceAndRemarksPanel's parameter
                    // order; isPublishMode becomes showPublishRows, and the maintenance link falls
                    // back from maintenanceUrl to maintenance.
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
                        carState.value.isNewEnergy(),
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
                            // Flips the form state and copies the new value into the car map, so
                            // the snapshot and the maps sent to child pages and events carry the
                            // same setting.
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

                    // Only an edit view of a car with a non-zero billId offers the delist row.
                    if (!isPublishMode && carState.value.long("billId") != 0L) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 20.dp)
                                .height(50.dp)
                                .background(colorResource(R.color.color_FFFFFF))
                                .clickable {
                                    deleteCar(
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

                    // Extra blank space after the last row, 50dp in publish mode and 100dp in edit
                    // mode.
                    Spacer(modifier = Modifier.height(if (isPublishMode) 50.dp else 100.dp))
                }

                // Publish mode gets one full-width publish button; edit mode gets the refresh and
                // save pair.
                if (isPublishMode) {
                    SingleBottomButton(
                        bottomInset,
                        "立即发布",
                        {
                            WholesaleInfoScreenPublishInfo(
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
                            WholesaleInfoScreenRefreshCar(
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

        // With a non-empty route car the page shows that data during loading instead of this text.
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

        // Drawn last in the Box so the custom keyboard and the picker cover the page content.
        Keyboard(keyboardController)
        LabelPicker(datePickerController)
    }
}

// Copies the car map into the editable fields; a blank date becomes "30天" only when useDefaultDate is set.
internal fun syncLocalFields(
  carInfo: MutableState<Map<String, Any?>>,
  wholesalePrice: MutableState<String>,
  wholesaleRemarks: MutableState<String>,
  useDefaultDate: Boolean,
  wholesaleDate: MutableState<String>,
  showWholesaleMaintenance: MutableState<Boolean>,
  map: Map<String, Any?>
) {
  // The car map is replaced first, then each field is re-read from it. Example: a map with an
  // empty wholesaleDate gives "30天" when useDefaultDate is true and "" when it is false.
  carInfo.value = map
  wholesalePrice.value = map.text("wholesalePrice")
  wholesaleRemarks.value = map.text("wholesaleRemarks")
  val saved = map.text("wholesaleDate")
  wholesaleDate.value = saved.ifBlank { if (useDefaultDate) "30天" else "" }
  // A missing key yields true, matching the screen's initial default.
  showWholesaleMaintenance.value = map.boolean("showWholesaleMaintenance", true)
}

/**
 * Copies the map and assigns the copy, so the state receives a new value and readers recompose;
 * the previous map object is not modified.
 */
internal fun MutableState<Map<String, Any?>>.setCarField(key: String, value: Any?) {
  this.value = this.value.toMutableMap().apply { put(key, value) }
}

/**
 * Same as setCarField; only the parameter type narrows the value to a String.
 */
internal fun MutableState<Map<String, Any?>>.setCarTextField(key: String, value: String) {
  setCarField(key, value)
}

private fun MutableState<Map<String, Any?>>.setCarBooleanField(key: String, value: Boolean) {
  setCarField(key, value)
}

// Stores the current form so it can be restored when returning from a child page.
internal fun saveReturnState(
  returnIntentId: String,
  scrollState: ScrollState,
  carInfo: MutableState<Map<String, Any?>>,
  wholesalePrice: MutableState<String>,
  wholesaleRemarks: MutableState<String>,
  wholesaleDate: MutableState<String>,
  showWholesaleMaintenance: MutableState<Boolean>
) {
  // Positional arguments follow the snapshot's order: car, price, remarks, date, switch, then
  // scroll offset.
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

/**
 * Closes both overlays, stores the snapshot, then navigates. The snapshot must be stored before
 * navigate runs so the recreated page finds it under the same key.
 */
internal fun navigateToChild(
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
  keyboardController.close()
  datePicker.close()
  saveReturnState(
    returnIntentId, scrollState, carInfo, wholesalePrice, wholesaleRemarks, wholesaleDate, showWholesaleMaintenance
  )
  navigate(route, params)
}

/**
 * Drops the snapshot so a later visit starts fresh, unregisters listeners still waiting on child
 * results for this key, and only then calls onBack.
 */
internal fun leavePage(returnIntentId: String, onBack: () -> Unit) {
  PageReturnStateStore.remove(returnIntentId)
  releaseResultListeners(returnIntentId)
  onBack()
}

/**
 * File-level map from a slot such as "<returnStateKey>|maintenance" to the event name and listener
 * id registered for it. It outlives the composition, and each slot holds at most one pending
 * listener.
 */
private val resultListeners = mutableMapOf<String, Pair<String, String>>()

private fun trackResultListener(slot: String, callbackId: String, listenerId: String) {
  // put returns the pair previously stored under the slot, and that older listener is removed.
  // Example: opening the maintenance page twice before any result arrives leaves only the second
  // listener registered.
  resultListeners.put(slot, callbackId to listenerId)?.let { (event, id) -> EventUtil.off(event, id) }
}

private fun releaseResultListeners(returnIntentId: String) {
  // Matches on the key plus a trailing "|", so the slots "<key>|maintenance" and "<key>|claim" of
  // this page are both released.
  resultListeners.keys.filter { it.startsWith("$returnIntentId|") }.forEach { slot ->
    resultListeners.remove(slot)?.let { (event, id) -> EventUtil.off(event, id) }
  }
}

internal fun notifyWholesaleInfoUpdated(
  carInfo: MutableState<Map<String, Any?>>,
  wholesalePrice: MutableState<String>,
  wholesaleRemarks: MutableState<String>,
  wholesaleDate: MutableState<String>,
  showWholesaleMaintenance: MutableState<Boolean>
) {
  // Publishes the current form and report fields under this event name. Missing ids are sent as 0
  // through long's default.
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

/**
 * An empty car map is rejected with a toast. Otherwise the whole map goes to the car form as
 * "bill" with the title "修改车辆".
 */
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
  // Hides the system keyboard and closes the custom keyboard first, so only the picker is open.
  Uni.hideKeyboard()
  keyboardController.close()
  // Labels run from "30天" at index 0 down to "1天" at index 29, each with its number as value.
  val options = (30 downTo 1).map { PickerItem("${it}天", "$it") }
  // Example: "7天" selects index 23. A value with no matching label, such as "" or "45天", gives -1,
  // which coerceAtLeast turns into index 0, "30天".
  val selected = options.indexOfFirst { it.label == wholesaleDate.value }.coerceAtLeast(0)
  datePicker.open(
    LabelPickerOptions(options, listOf(selected), onConfirm = { picked ->
      val value = picked.label.trim()
      if (value.isNotBlank()) {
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
  // A car without a positive billId cannot open the report and only gets a toast. Unlike the
  // maintenance and claim pages, no result listener is registered here.
  Uni.hideKeyboard()
  val billId = carInfo.value.long("billId")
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
  // The millisecond timestamp makes each open use its own event name, so a result from an earlier
  // open cannot reach this listener.
  val callbackId = "wholesale_update_maintenance_${System.currentTimeMillis()}"
  var listenerId = ""
  // listenerId is declared before registration so the callback can pass it to EventUtil.off and
  // unregister itself after the first result.
  listenerId = EventUtil.on(callbackId) { data ->
    val payload = asMap(data) ?: emptyMap()
    // The URL is read from maintenanceUrl, then maintenance, then value, and finally the raw
    // payload as a string. Example: a payload with only "value" set uses that value.
    val url = asString(payload["maintenanceUrl"]).ifBlank { asString(payload["maintenance"]) }
      .ifBlank { asString(payload["value"]) }
      .ifBlank { asString(data) }
    carInfo.setCarTextField("maintenanceUrl", url)
    // The callback can fire while this page is not composed, so the snapshot is rewritten as well;
    // the recreated page then shows the new URL.
    saveReturnState(
      returnIntentId, scrollState, carInfo, wholesalePrice, wholesaleRemarks, wholesaleDate, showWholesaleMaintenance
    )
    EventUtil.off(callbackId, listenerId)
  }
  // Recorded before navigating, so leavePage or a later open can remove the listener if no result
  // ever arrives.
  trackResultListener("$returnIntentId|maintenance", callbackId, listenerId)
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
  // Same one-shot listener pattern as openMaintenance, under its own "|claim" slot and event
  // prefix.
  val callbackId = "wholesale_update_claim_${System.currentTimeMillis()}"
  var listenerId = ""
  listenerId = EventUtil.on(callbackId) { data ->
    val payload = asMap(data) ?: emptyMap()
    // The claim text is read from claimSettlement, then value, then the raw payload as a string.
    val claim = asString(payload["claimSettlement"]).ifBlank { asString(payload["value"]) }
      .ifBlank { asString(data) }
    carInfo.setCarTextField("claimSettlement", claim)
    saveReturnState(
      returnIntentId, scrollState, carInfo, wholesalePrice, wholesaleRemarks, wholesaleDate, showWholesaleMaintenance
    )
    EventUtil.off(callbackId, listenerId)
  }
  trackResultListener("$returnIntentId|claim", callbackId, listenerId)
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


private const val WholesaleInfoAuthDialogMessage = "您暂未实名认证！无法使用该功能"

private const val WholesaleInfoRealNameOnlyMessage = "仅实名用户可以发布批发"

/**
 * Prefixed to the server message when the check answers 600, giving a two-line dialog text.
 */
private const val WholesaleInfoCompleteFieldsPrefix = "请补全以下信息之后再批发\n"

private const val WholesaleInfoCancelText = "取消"

private const val WholesaleInfoGoAuthText = "去认证"

private const val WholesaleInfoGoRealNameText = "去实名"

private const val WholesaleInfoGoFillText = "去填写"

private const val WholesaleInfoKnowText = "知道了"

private const val WholesaleInfoPublishFailText = "发布失败"

/**
 * 检查车辆数据、参数与实名状态后，先校验车辆信息，再提交批发信息；发布成功后离开页面。
 */
private fun WholesaleInfoScreenPublishInfo(
    scope: CoroutineScope,
    routeState: WholesaleInfoRouteState,
    funcAuth: Boolean,
    carState: MutableState<Map<String, Any?>>,
    wholesalePriceState: MutableState<String>,
    keyboardController: KeyboardController,
    datePickerController: LabelPickerController,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    returnStateKey: String,
    scrollState: ScrollState,
    wholesaleRemarksState: MutableState<String>,
    wholesaleDateState: MutableState<String>,
    showWholesaleMaintenanceState: MutableState<Boolean>,
    onBack: () -> Unit
) {
    // All checks run in order inside one coroutine, and the first failing check ends the flow.
    scope.launch {
        if (carState.value.isEmpty()) {
            Uni.showFailToast("暂无车辆数据")
            return@launch
        }
        // A non-positive user, billId or bookId stops the flow before any dialog or request.
        // Example: a car with billId 5 but no bookId in either map shows "参数异常".
        val user = getUserService().runtimeUserId
        val billId = carState.value.long("billId")
        val bookId = resolveBookId(carState.value, routeState.book)
        if (user <= 0L || billId <= 0L || bookId <= 0L) {
            Uni.showFailToast("参数异常")
            return@launch
        }
        // The price check comes before the identity checks; when it returns false the flow stops
        // here.
        if (!validateWholesalePrice(wholesalePriceState)) {
            return@launch
        }
        // funcAuth is also true for users with hideTrade set. Such a user passes this check but
        // still hits the real-name check below unless the status is "已实名".
        if (!funcAuth) {
            val confirm = showModalAwait(
                content = WholesaleInfoAuthDialogMessage,
                cancelText = WholesaleInfoCancelText,
                confirmText = WholesaleInfoGoAuthText
            )
            if (confirm.confirm) {
                // Confirming opens the ID page through navigateToChild, so the filled-in form is
                // restored on return; cancelling just ends the flow.
                navigateToChild(
                    keyboardController = keyboardController,
                    datePicker = datePickerController,
                    navigate = onNavigate,
                    returnIntentId = returnStateKey,
                    scrollState = scrollState,
                    carInfo = carState,
                    wholesalePrice = wholesalePriceState,
                    wholesaleRemarks = wholesaleRemarksState,
                    wholesaleDate = wholesaleDateState,
                    showWholesaleMaintenance = showWholesaleMaintenanceState,
                    route = "pages/payment/idcard/idcard",
                    params = emptyMap()
                )
            }
            return@launch
        }

        // Publishing requires the status "已实名" itself. The dialog differs from the one above only
        // in its message and button text.
        if (getUserService().user.identity.status != "已实名") {
            val confirm = showModalAwait(
                content = WholesaleInfoRealNameOnlyMessage,
                cancelText = WholesaleInfoCancelText,
                confirmText = WholesaleInfoGoRealNameText
            )
            if (confirm.confirm) {
                navigateToChild(
                    keyboardController = keyboardController,
                    datePicker = datePickerController,
                    navigate = onNavigate,
                    returnIntentId = returnStateKey,
                    scrollState = scrollState,
                    carInfo = carState,
                    wholesalePrice = wholesalePriceState,
                    wholesaleRemarks = wholesaleRemarksState,
                    wholesaleDate = wholesaleDateState,
                    showWholesaleMaintenance = showWholesaleMaintenanceState,
                    route = "pages/payment/idcard/idcard",
                    params = emptyMap()
                )
            }
            return@launch
        }
        try {
            // Every exit below hides this loading indicator: the failed check, the publish
            // response and the catch block each call hideLoading.
            Uni.showLoading("正在发布")
            val checkRes = withContext(Dispatchers.IO) {
                publishInfoCheck(user, billId)
            }
            // The check runs on the IO dispatcher, and only code 200 continues. The response
            // message, or "车辆信息校验失败" when it is blank, is shown on failure.
            if (responseCode(checkRes) != 200) {
                Uni.hideLoading()
                val msg = asString(checkRes["msg"]).ifBlank { "车辆信息校验失败" }
                // Code 600 offers "去填写", which opens the car edit form. Any other non-200 code
                // shows a one-button "知道了" dialog and stops.
                if (responseCode(checkRes) == 600) {
                    val content = WholesaleInfoCompleteFieldsPrefix + msg
                    val confirm = showModalAwait(
                        content = content,
                        cancelText = WholesaleInfoCancelText,
                        confirmText = WholesaleInfoGoFillText
                    )
                    if (confirm.confirm) {
                        openEditCar(
                            carInfo = carState,
                            keyboardController = keyboardController,
                            datePicker = datePickerController,
                            navigate = onNavigate,
                            returnIntentId = returnStateKey,
                            scrollState = scrollState,
                            wholesalePrice = wholesalePriceState,
                            wholesaleRemarks = wholesaleRemarksState,
                            wholesaleDate = wholesaleDateState,
                            showWholesaleMaintenance = showWholesaleMaintenanceState
                        )
                    }
                    return@launch
                }
                showModalAwait(
                    content = msg,
                    showCancel = false,
                    confirmText = WholesaleInfoKnowText
                )
                return@launch
            }
            // Receives the state objects themselves and reads their current values on the IO
            // thread.
            val publishRes = withContext(Dispatchers.IO) {
                publishInfoResponse(
                    billId, bookId, user, wholesalePriceState, carState, showWholesaleMaintenanceState,
                    wholesaleRemarksState, wholesaleDateState
                )
            }
            Uni.hideLoading()
            // A non-200 publish shows the server message, or "发布失败" when it is blank, and the page
            // stays open.
            if (responseCode(publishRes) != 200) {
                val err = asString(publishRes["msg"]).ifBlank { WholesaleInfoPublishFailText }
                Uni.showFailToast(err)
                return@launch
            }
            Uni.showSuccessToast("发布成功")
            // After a successful publish, listeners of "loadWholesaleData" and the info-updated
            // event are told before the page closes.
            EventUtil.fire("loadWholesaleData", null)
            notifyWholesaleInfoUpdated(
                carInfo = carState,
                wholesalePrice = wholesalePriceState,
                wholesaleRemarks = wholesaleRemarksState,
                wholesaleDate = wholesaleDateState,
                showWholesaleMaintenance = showWholesaleMaintenanceState
            )
            // Leaves the page 1200ms after the success toast. leavePage also removes the snapshot,
            // so a later visit loads fresh data.
            delay(1200)
            leavePage(returnStateKey, onBack)
        } catch (e: Exception) {
            // Any exception from either request lands here, and the user sees a generic network
            // toast.
            logger.error("[WholesaleInfoPage] publish failed", e.message)
            Uni.hideLoading()
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

// Price and remarks panel: lays out the wholesale price row, the date,
// binding and maintenance sections, and the remarks input.
@Composable
private fun PriceAndRemarksPanel(
    wholesalePrice: String,
    wholesaleRemarks: String,
    isCursor: Boolean,
    onPriceClick: () -> Unit,
    onRemarksChange: (String) -> Unit,
    showPublishRows: Boolean = false,
    wholesaleDate: String = "",
    days: String = "",
    detectionReportId: Long = 0,
    showWholesaleMaintenance: Boolean = true,
    maintenanceUrl: String = "",
    claimSettlement: String = "",
    batteryReport: String = "",
    isXny: Boolean = false,
    onDateClick: () -> Unit = {},
    onDetectionClick: () -> Unit = {},
    onToggleMaintenance: () -> Unit = {},
    onMaintenanceClick: () -> Unit = {},
    onClaimSettlementClick: () -> Unit = {},
    onBatteryReportClick: () -> Unit = {},
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(color = colorResource(id = R.color.color_FFFFFF))
            .padding(start = 15.dp, top = 0.dp, end = 15.dp, bottom = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        //批发价
        WholesalePriceRow(wholesalePrice, isCursor, onPriceClick)
        PanelDivider()
        // Date, detection binding and maintenance rows appear only in publish mode; price and
        // remarks show in both modes.
        if (showPublishRows) {
            //批发日期
            WholesaleDateRow(wholesaleDate, days, onDateClick)
            PanelDivider()
            //绑定检测报告
            WholesaleBindingRow(
                title = "绑定检测报告",
                bound = detectionReportId > 0L,
                onClick = onDetectionClick,
            )
            PanelDivider()
            //是否维保
            WholesaleMaintenanceSection(
                showWholesaleMaintenance = showWholesaleMaintenance,
                maintenanceUrl = maintenanceUrl,
                claimSettlement = claimSettlement,
                batteryReport = batteryReport,
                isXny = isXny,
                onToggle = onToggleMaintenance,
                onMaintenanceClick = onMaintenanceClick,
                onClaimSettlementClick = onClaimSettlementClick,
                onBatteryReportClick = onBatteryReportClick,
            )
            PanelDivider()
        }
        //备注
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(41.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                text = "备注说明",
                color = colorResource(id = R.color.color_000000),
                fontSize = getDisplayService().getFontSize(14f).sp,
            )
        }

        //备注输入
        WholesaleRemarksInput(wholesaleRemarks, onRemarksChange)

    }
}

// A clickable wholesale price row; when isCursor is set, a red bar is drawn before the unit label.
@Composable
private fun WholesalePriceRow(
    wholesalePrice: String,
    isCursor: Boolean,
    onClick: () -> Unit,
) {

    var myPrice = wholesalePrice

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clickable {
                onClick()
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {

        Row(
            modifier = Modifier
                .weight(1.0f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {

            Text(
                text = "批发一口价",
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(14.0f).sp
            )

            // Whitespace-only input counts as empty, so the grey "必填项" hint also shows for "  ".
            if (myPrice.trim().isEmpty()) {
                Text(
                    text = "必填项",
                    modifier = Modifier
                        .padding(start = 7.dp),
                    color = colorResource(R.color.color_A9A9A9),
                    fontSize = getDisplayService().getFontSize(10.0f).sp
                )
            }

        }

        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {

            // An empty price shows a grey "请输入" placeholder. Otherwise the trimmed price is bold
            // and cut with an ellipsis beyond 170dp.
            Text(
                text = if (myPrice.trim().isEmpty()) "请输入" else myPrice.trim(),
                modifier = Modifier
                    .widthIn(max = 170.dp)
                    .padding(end = 8.dp),
                color = colorResource(if (myPrice.trim().isEmpty()) R.color.color_A9A9A9 else R.color.color_000000),
                fontSize = getDisplayService().getFontSize(16.5f).sp,
                fontWeight = if (myPrice.trim().isEmpty()) FontWeight.Normal else FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )

            // The 1dp red bar sits between the number and the "万元" unit, where the typed digits
            // appear.
            if (isCursor) {
                Box(
                    modifier = Modifier
                        .padding(end = 3.dp)
                        .width(1.dp)
                        .height(25.dp)
                        .background(colorResource(R.color.color_C40000))
                )
            }

            Text(
                text = "万元",
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(16.5f).sp,
                fontWeight = FontWeight.Bold
            )

        }

    }

}

// Rows for the wholesale info screen: a date row, a binding row and a generic
// label/value row with an arrow, plus the colour used for the bound state.


@Composable
private fun WholesaleDateRow(
    wholesaleDate: String,
    days: String,
    onClick: () -> Unit
) {
    // The remaining-days tip comes from buildDaysTip. A blank date shows a grey "请选择" placeholder.
    val tip = buildDaysTip(days)
    ValueArrowRow(
        title = "批发期限",
        tip = tip,
        value = wholesaleDate.ifBlank { "请选择" },
        valuePlaceholder = wholesaleDate.isBlank(),
        arrowSymbol = "\uEAC3",
        onClick = onClick
    )
}

@Composable
private fun WholesaleBindingRow(
    title: String,
    bound: Boolean,
    onClick: () -> Unit
) {
    // Chooses the value text and colour together: green "已绑定" or red "未绑定"; it never shows as a
    // placeholder.
    val value = if (bound) "已绑定" else "未绑定"
    val color = if (bound) BoundGreen else colorResource(id = R.color.color_C40000)
    ValueArrowRow(
        title = title,
        value = value,
        valueColor = color,
        valuePlaceholder = false,
        onClick = onClick
    )
}

/**
 * A generic clickable row: title and optional grey tip on the left, a right-aligned value capped
 * at 150dp, then an arrow icon.
 */
@Composable
private fun ValueArrowRow(
    title: String,
    tip: String = "",
    value: String,
    valueColor: Color? = null,
    valuePlaceholder: Boolean = false,
    arrowSymbol: String = "\uEAC3",
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clickable { onClick() },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = title,
                color = colorResource(id = R.color.color_000000),
                fontSize = displayService.getFontSize(14f).sp
            )
            if (tip.isNotBlank()) {
                Text(
                    text = tip,
                    modifier = Modifier.padding(start = 4.dp),
                    color = colorResource(id = R.color.color_A9A9A9),
                    fontSize = displayService.getFontSize(12f).sp
                )
            }
        }
        Text(
            text = value,
            modifier = Modifier.widthIn(max = 150.dp),
            color = if (valuePlaceholder) {
                colorResource(id = R.color.color_A9A9A9)
            } else {
                valueColor ?: colorResource(id = R.color.color_000000)
            },
            fontSize = displayService.getFontSize(14f).sp,
            fontWeight = if (valuePlaceholder) FontWeight.Normal else FontWeight.Bold,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Icon(
            symbol = arrowSymbol,
            modifier = Modifier.padding(start = 8.dp),
            iconSize = if (arrowSymbol == "\uEAB5") 12f else 14f,
            iconColor = colorResource(id = R.color.color_A9A9A9)
        )
    }
}

@Composable
private fun WholesaleMaintenanceSection(
    showWholesaleMaintenance: Boolean,
    maintenanceUrl: String,
    claimSettlement: String,
    batteryReport: String,
    isXny: Boolean,
    onToggle: () -> Unit,
    onMaintenanceClick: () -> Unit,
    onClaimSettlementClick: () -> Unit,
    onBatteryReportClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // For new-energy cars the label adds "/电池报告", and it is cut to one line with an ellipsis.
        Text(
            text = "允许查看出险/维保记录" + (if (isXny) "/电池报告" else ""),
            modifier = Modifier.weight(1f),
            color = colorResource(id = cn.valrorio.discover.R.color.color_000000),
            fontSize = getDisplayService().getFontSize(14f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )

        WholesaleSwitch(
            checked = showWholesaleMaintenance,
            onClick = onToggle
        )
    }

    // Sub report rows are only listed while the switch is on
    if (showWholesaleMaintenance) {
        PanelDivider()
        SubReportRow(
            "出险记录",
            isReportBound(claimSettlement),
            onClaimSettlementClick
        )
        PanelDivider()
        SubReportRow(
            "维保记录",
            isReportBound(maintenanceUrl),
            onMaintenanceClick
        )
        // The battery report row is added only for new-energy cars, as decided by isNewEnergy.
        if (isXny) {
            PanelDivider()
            SubReportRow(
                "电池报告",
                isReportBound(batteryReport),
                onBatteryReportClick
            )
        }
    }
}

@Composable
private fun WholesaleSwitch(
    checked: Boolean,
    onClick: () -> Unit
) {
    // The track is red when checked and grey otherwise, and the white thumb moves to the end edge
    // when checked.
    val trackColor = if (checked) {
        cn.valrorio.discover.R.color.color_C40000
    } else {
        cn.valrorio.discover.R.color.color_DCDCDC
    }
    Box(
        modifier = Modifier
            .width(42.dp)
            .height(24.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(colorResource(id = trackColor))
            .clickable { onClick() }
            .padding(2.dp),
        contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart
    ) {
        Box(
            modifier = Modifier
                .size(20.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(colorResource(id = cn.valrorio.discover.R.color.color_static_FFFFFF))
        )
    }
}

@Composable private fun SubReportRow(title: String, bound: Boolean, onClick: () -> Unit) {
    // A grey sub-row with its content pushed to the right edge by the weighted spacer, with the
    // bound status shown before the title.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .background(colorResource(cn.valrorio.discover.R.color.color_F0F0F0))
            .clickable { onClick() }
            .padding(start = 15.dp, end = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Spacer(Modifier.weight(1f))

        // “（已绑定）/（未绑定）”
        Text(
            text = if (bound) "（已绑定）" else "（未绑定）",
            color = colorResource(cn.valrorio.discover.R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(10f).sp
        )
        Text(
            text = title,
            color = colorResource(cn.valrorio.discover.R.color.color_000000),
            fontSize = getDisplayService().getFontSize(13f).sp,
            fontWeight = FontWeight.Normal,
            modifier = Modifier.padding(start = 2.dp)
        )

        Icon(
            symbol = "\ueac3",
            iconSize = 14f,
            iconColor = colorResource(cn.valrorio.discover.R.color.color_A9A9A9),
            modifier = Modifier.padding(start = 8.dp)
        )
    }
}

@Composable private fun PanelDivider() {
    // Half-dp grey line used between every row of the panel.
    HorizontalDivider(
        thickness = 0.5f.dp,
        color = colorResource(cn.valrorio.discover.R.color.color_DCDCDC)
    )
}

@Composable private fun WholesaleRemarksInput(value: String, onValueChange: (String) -> Unit) {
    // The placeholder is drawn in the same Box beneath the text field while the value is blank.
    // Every edit is handed up unchanged, and the field keeps at least four lines and 70dp height.
    val textStyle = TextStyle(
        color = colorResource(cn.valrorio.discover.R.color.color_000000),
        fontSize = getDisplayService().getFontSize(13f).sp,
        lineHeight = 19.sp
    )

    BasicTextField(
        value = value,
        onValueChange = { nextValue -> onValueChange(nextValue) },
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 70.dp)
            .background(
                color = colorResource(cn.valrorio.discover.R.color.color_F0F0F0),
                shape = RoundedCornerShape(2.5f.dp)
            )
            .padding(start = 8.dp, top = 6.dp, end = 8.dp, bottom = 6.dp),
        textStyle = textStyle,
        minLines = 4,
        cursorBrush = SolidColor(colorResource(cn.valrorio.discover.R.color.color_C40000)),
        decorationBox = { innerTextField ->
            Box(contentAlignment = Alignment.TopStart) {
                if (value.isBlank()) {
                    Text(
                        text = "车况说明请填写5字以上",
                        color = colorResource(cn.valrorio.discover.R.color.color_B7B7B7),
                        fontSize = getDisplayService().getFontSize(13f).sp,
                        lineHeight = 19.sp
                    )
                }
                innerTextField()
            }
        }
    )
}

@Composable
private fun wholesaleRemarksInputContent(remarkText: String, innerTextField: @Composable () -> Unit) {
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        if (remarkText.isEmpty()) {
            Text(
                "备注说明",
                color = colorResource(R.color.color_A9A9A9),
                fontSize = getDisplayService().getFontSize(13.0f).sp
            )
        }
        innerTextField()
    }
}

@Composable
private fun SingleBottomButton(bottomSafe: Dp, text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Remembered per onClick, so the clickable keeps the same lambda instance across
    // recompositions until onClick changes.
    val singleBottomButtonOnClickCopy1Action = remember(onClick) { { onClick() } }
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(54.dp + bottomSafe)
            .background(colorResource(R.color.color_FFFFFF))
            .border(0.5.dp, colorResource(R.color.color_DCDCDC))
            .padding(
                start = 15.dp,
                top = 6.dp,
                end = 15.dp,
                bottom = if (bottomSafe > 0.dp) bottomSafe else 10.dp,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(42.dp)
                .clip(RoundedCornerShape(21.dp))
                .background(colorResource(R.color.color_C40000))
                .clickable(onClick = singleBottomButtonOnClickCopy1Action),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text,
                color = colorResource(R.color.color_static_FFFFFF),
                fontSize = getDisplayService().getFontSize(16.0f).sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

// Bottom action bar of the wholesale info screen with its refresh and save buttons.
@Composable
private fun BottomActionBar(
    bottomSafe: Dp,
    onRefresh: () -> Unit,
    onSave: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Example: bottomSafe 20dp gives a 74dp bar. Each button has 15dp on its outer side and 7.5dp
    // on its inner side, leaving 15dp between the two equal-width buttons.
    val barHeight = 54.dp + bottomSafe
    val sideMargin = 15.dp
    val gap = 15.dp
    val btnItemHeight = 42.dp

    val itemShape = RoundedCornerShape(21.dp)

    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(barHeight)
            .background(colorResource(R.color.color_FFFFFF))
            .border(0.5.dp, colorResource(R.color.color_DCDCDC))
            .padding(
                top = 6.dp,
                bottom = when (bottomSafe > 0.dp) {
                    true -> bottomSafe
                    false -> 10.dp
                }
            ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = sideMargin, end = gap / 2f)
                .height(btnItemHeight)
                .clip(itemShape)
                .background(colorResource(R.color.color_F68B00))
                .clickable { onRefresh() },
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "每天仅限刷新1次",
                color = colorResource(R.color.color_static_FFFFFF),
                fontSize = displayService.getFontSize(9f).sp,
                fontWeight = FontWeight.Bold,
                lineHeight = displayService.getFontSize(9f).sp
            )
            Text(
                text = "刷新",
                color = colorResource(R.color.color_static_FFFFFF),
                fontSize = displayService.getFontSize(16f).sp,
                fontWeight = FontWeight.Bold,
                lineHeight = displayService.getFontSize(16f).sp
            )
        }

        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = gap / 2f, end = sideMargin)
                .height(btnItemHeight)
                .clip(itemShape)
                .background(colorResource(R.color.color_C40000))
                .clickable { onSave() },
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "保存",
                color = colorResource(R.color.color_static_FFFFFF),
                fontSize = displayService.getFontSize(16f).sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}


/**
 * Posts user id, car id and source to the details endpoint.
 */
internal suspend fun fetchWholesaleCarDetails(userId: Long, carId: Long, from: String): Map<String, Any?> {
    val params = mapOf(
        "userId" to userId,
        "id" to carId,
        "from" to from
    )
    val res = httpManager.post<Map<String, Any?>>("wholesale/get/carDetails", params)
    // Returns the "data" map of the response, or an empty map when data is absent or not a map.
    return asMap(res["data"]) ?: emptyMap()
}

internal suspend fun fetchAndSyncCarDetails(
    carId: Long,
    from: String,
    onStart: () -> Unit,
    onFinish: () -> Unit,
    onSuccess: (Map<String, Any?>) -> Unit
) {
    val userId = userService.getRuntimeUserId()
    // Invalid ids return before onStart, so neither loading callback runs and onSuccess is never
    // called.
    if (userId <= 0L || carId <= 0L) return
    onStart()
    try {
        val latest = withContext(Dispatchers.IO) {
            fetchWholesaleCarDetails(userId, carId, from)
        }
        // An empty result is ignored, leaving the fields as they were.
        if (latest.isNotEmpty()) {
            onSuccess(latest)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        logger.error("[WholesaleInfoPage] loadCarDetails failed", e.message)
        Uni.showFailToast("网络异常，请稍后再试")
    } finally {
        // Runs on success, failure and cancellation, so the loading flag is always cleared after
        // onStart.
        onFinish()
    }
}

/**
 * Turns the callback-based modal into a suspend call that resumes with the user's choice.
 */
internal suspend fun showModalAwait(
    content: String,
    showCancel: Boolean = true,
    cancelText: String = "取消",
    confirmText: String = "确定"
): UniShowModalResult = suspendCancellableCoroutine { cont ->
    Uni.showModal(
        content = content,
        showCancel = showCancel,
        cancelText = cancelText,
        confirmText = confirmText
    ) {
        // Skips resuming a continuation that is no longer active, such as one cancelled while the
        // dialog was still open.
        if (cont.isActive) cont.resume(it)
    }
}

// Route arguments may arrive nested under "data" or "params", or at the top level.
private fun Map<String, Any?>.toRouteState(): WholesaleInfoRouteState {
    // A "data" map wins over a "params" map, and otherwise the params map itself is used. Example:
    // {"params": {"id": 3}} reads id 3 from the nested map.
    val payload = asMap(this["data"]) ?: asMap(this["params"]) ?: this
    // The car may come under "car", "bill" or "wholesaleCar", checked in that order; none gives an
    // empty map.
    val car = asMap(payload["car"])
        ?: asMap(payload["bill"])
        ?: asMap(payload["wholesaleCar"])
        ?: emptyMap()
    return WholesaleInfoRouteState(
        car = car,
        id = asLong(payload["id"], car.long("id")),
        from = asString(payload["from"]).trim().ifBlank { "全国批发" },
        type = asString(payload["type"]),
        book = asMap(payload["book"]) ?: emptyMap(),
        backLevel = asLong(payload["backLevel"], 1L).toInt().coerceAtLeast(1),
        canModifyBasicInfo = if (payload.containsKey("canModifyBasicInfo")) asBoolean(payload["canModifyBasicInfo"], true) else true,
        canModifyInfo = if (payload.containsKey("canModifyInfo")) asBoolean(payload["canModifyInfo"], true) else true,
        modifyMaintenance = if (payload.containsKey("modifyMaintenance")) asBoolean(payload["modifyMaintenance"], true) else true
    )
}

/**
 * These three helpers route every car-map read on this page through the same asString, asLong and
 * asBoolean conversions.
 */
internal fun Map<String, Any?>.text(key: String): String = asString(this[key])

internal fun Map<String, Any?>.long(key: String, defaultValue: Long = 0L): Long = asLong(this[key], defaultValue)

internal fun Map<String, Any?>.boolean(key: String, defaultValue: Boolean): Boolean = asBoolean(this[key], defaultValue)

internal fun resolveBookId(car: Map<String, Any?>, book: Map<String, Any?>): Long {
    // Example: a car bookId of 0 with book {"bookId": 5} gives 5. If neither map has a positive
    // bookId, book's "id" is returned as-is, which may be 0.
    return car.long("bookId").takeIf { it > 0 }
        ?: book.long("bookId").takeIf { it > 0 }
        ?: book.long("id")
}

internal fun Map<String, Any?>.carTip(): String {
    val licence = when {
        // A non-新车 with a first licence date puts that date first; a 新车 with a departure date puts
        // "<date>出厂" first. Both keep a trailing space before the model.
        text("billType") != "新车" && text("firstLicenceDate").isNotBlank() -> "${text("firstLicenceDate")} "
        text("billType") == "新车" && text("departureDate").isNotBlank() -> "${text("departureDate")}出厂 "
        else -> ""
    }
    // Private cars and motorcycles use the car system alone. Other types join truckType and
    // carSystem, skipping blanks; for example a blank carSystem with truckType "牵引车" gives "牵引车".
    val model = when (text("carType")) {
        "私家车", "摩托车" -> text("carSystem")
        else -> listOf(text("truckType"), text("carSystem")).filter { it.isNotBlank() }.joinToString(" ")
    }.ifBlank {
        // When the model is still blank, brand and system are joined after removing blanks and
        // duplicates.
        listOf(text("carBrand"), text("carSystem")).filter { it.isNotBlank() }.distinct().joinToString(" ")
    }
    // The trim removes the licence part's trailing space when no model follows.
    return "$licence$model".trim()
}

private fun Map<String, Any?>.isNewEnergy(): Boolean {
    // Motor, energy type and info type are joined with spaces, and any listed substring in the
    // result marks the car as new energy. Example: "插电混动" matches through "混", while "汽油" matches
    // nothing.
    val energy = listOf(text("carMotor"), text("energyType"), text("carInfoType")).joinToString(" ")
    return energy.contains("纯电动") ||
        energy.contains("增程式") ||
        energy.contains("氢燃料") ||
        energy.contains("混") ||
        energy.contains("电")
}

private fun isReportBound(value: String): Boolean {
    val trimmed = value.trim()
    // A trimmed value of "{}", "[]", "null" or "0" counts as unbound, as does a blank one; any
    // other text counts as bound.
    return trimmed.isNotBlank() && trimmed != "{}" && trimmed != "[]" && trimmed != "null" && trimmed != "0"
}

/**
 * 剩余天数提示，例如 "（剩余3天）"；缺少 "天" 时自动补上，空白或为 "0" 时返回空串。
 */
private fun buildDaysTip(daysText: String): String {
    val trimmed = daysText.trim()
    // Example: "5天" is kept as "（剩余5天）", " 3 " becomes "（剩余3天）", and "0" or blank gives an empty
    // tip.
    if (trimmed.isNotBlank() && trimmed != "0") {
        return "（剩余" + (if (!trimmed.endsWith("天")) trimmed + "天" else trimmed) + "）"
    }
    return ""
}
