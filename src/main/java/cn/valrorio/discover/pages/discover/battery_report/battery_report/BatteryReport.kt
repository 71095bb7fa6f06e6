/*
 * Builds the new-energy battery report query screen in Jetpack Compose, together with the network
 * and parsing helpers behind it. The screen keeps its form, fee, package, order and
 * shake-animation values in remembered state holders. It hands the holders themselves, not their
 * values, to top-level helpers, which launch coroutines and write results back into them. On
 * entry, a route prefill fills the licence and VIN. A single launch then reloads config, pay
 * items, the fee and the query package, and each VIN edit is normalized and then verified. Server
 * replies are loose maps or JSON, so they are read through tolerant `Any?` converters at the end
 * of the file.
 */
package cn.valrorio.discover.pages.discover.battery_report.battery_report

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import cn.valrorio.common.utils.Logger
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PromptBlockEffect
import cn.valrorio.common.components.Vin
import cn.valrorio.common.components.rememberPromptBlockOwner
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.systemService
import cn.valrorio.discover.R
import kotlin.collections.emptyList
import kotlin.collections.emptyMap
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.getBookService
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.runtime.MutableIntState
import cn.valrorio.common.components.VinResult
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.rotate
import coil.compose.AsyncImage
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.width
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.components.GifResourceImage
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.ui.unit.Dp
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import cn.valrorio.common.services.getCarService
import cn.valrorio.common.services.getUserService
import cn.valrorio.core.services.getHttpManager
import kotlinx.coroutines.delay
import cn.valrorio.common.services.shopService
import cn.valrorio.core.services.configService
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * These are the navigation targets of the page. The navigation helpers further down pass the same
 * paths as string literals, so changing a route means editing both the constant here and the
 * literal there.
 */
private const val SETTING_ROUTE = "pages/payment/battery/battery"
private const val CASHIER_ROUTE = "pages/payment/cashier/cashier"
private const val PROTOCOL_ROUTE = "pages/common/protocol/protocol"
private const val RECORDS_ROUTE = "pages/discover/report_records/report_records"
private const val EXAMPLE_ROUTE = "pages/discover/battery_report/example/example"
private const val DETAILS_ROUTE = "pages/discover/battery_report/details/details"

/**
 * The colours are ARGB literals whose first byte is alpha. BatteryRed, BatteryOrange and
 * BatteryGreen are opaque, while OverlayBlack, with alpha 0x80, is roughly half-transparent black.
 */
private val BatteryRed = Color(0xFFC40000)
private val BatteryOrange = Color(0xFFF68B00)
private val BatteryGreen = Color(0xFF279F45)
private val BatteryWhite = Color.White
private val OverlayBlack = Color(0x80000000)


// Public page entry points; each one forwards to the shared battery report screen.
@Composable
fun DiscoverBatteryReportBatteryReportPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BatteryReportScreen(params, onBack, onNavigate)
}

/**
 * This second entry point has the same signature and defaults as the first. All three public names
 * render one shared screen, so any behaviour change belongs in BatteryReportScreen.
 */
@Composable
fun DiscoverBatteryReportBatteryReportBatteryReportPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BatteryReportScreen(params, onBack, onNavigate)
}

@Composable
fun BatteryReportPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BatteryReportScreen(params, onBack, onNavigate)
}


@Composable
private fun BatteryReportScreen(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    // The route may wrap its arguments under a "data" key, and asMap accepts a map, a JSONObject
    // or a JSON string there. In any other case the params themselves serve as the route. Because
    // it is keyed on params, new params recompute it, and that restarts the prefill effect below.
    val route = remember(params) { params["data"].asMap() ?: params }
    // This receives the value returned by systemService.visitPage(86) once the start-up effect has
    // launched the data reload.
    var pageVisitId by remember { mutableIntStateOf(0) }
    // This guards the behaviour log so it is sent at most once while this composition keeps its
    // remembered state.
    var hasReported by remember { mutableStateOf(false) }
    // This must be true before a query can start. Only the agreement row toggles it; the delete
    // action on the licence image leaves it as it is.
    var agreed by remember { mutableStateOf(false) }
    // The query, upload and payment helpers work on the state holders themselves, so the holders
    // are kept beside the delegated values the layout reads.
    val drivingLicenseState = remember { mutableStateOf("") }
    var drivingLicense by drivingLicenseState
    val vinState = remember { mutableStateOf("") }
    var vin by vinState
    val vinVerifyState = remember { mutableStateOf(true) }
    var vinVerify by vinVerifyState
    val vinDialogVisibleState = remember { mutableStateOf(false) }
    var vinDialogVisible by vinDialogVisibleState
    val vinConfirmedState = remember { mutableStateOf(false) }
    var vinConfirmed by vinConfirmedState
    // This is passed to LicenseImageBox as its rotation angle. Both the rotate button and the
    // delete action set it back to 0f.
    val licenseProgressState = remember { mutableFloatStateOf(0f) }
    var licenseProgress by licenseProgressState
    // This is the fee shown on the query button. It starts at 0.0 and is replaced during
    // reloadData by fetchBatteryPrice, which falls back to the chosen item's money, or to this
    // current value, when the price call fails.
    val priceState = remember { mutableStateOf(0.0) }
    // Starts from the current bookId; reloadData replaces it.
    val pkgState = remember { mutableStateOf(DiscoverBatteryPkg(bookService.bookId)) }
    val pkg by pkgState
    // This holds the pay items from fetchBatteryItems. Both reloadData and checkIfNeedPay take the
    // item at index 1 here as the scan product.
    val batteryPayListState = remember { mutableStateOf<List<BatteryPayItem>>(emptyList()) }
    val isPayingState = remember { mutableStateOf(false) }
    var isPaying by isPayingState
    val isQueryingState = remember { mutableStateOf(false) }
    val isQuerying by isQueryingState
    // This is the pending order created by the payment flow. An empty DiscoverBatteryOrder has no
    // positive id, which is what cancelPendingOrder treats as "nothing to cancel".
    val orderState = remember { mutableStateOf(DiscoverBatteryOrder()) }
    var order by orderState
    // The trade status starts as "待付款" and is set back to that same text whenever a new order is
    // created and when the screen is disposed.
    val orderStatusState = remember { mutableStateOf("待付款") }
    var orderStatus by orderStatusState
    val paymentCallbackId = remember { mutableStateOf("") }
    // This is a slot handed to checkDuplicateBeforeQuery along with the other holders. The screen
    // itself never reads it.
    val duplicateData = remember { mutableStateOf<Map<String, Any?>?>(null) }
    val sysConfigState = remember { mutableStateOf(BatterySystemConfig()) }
    // These hold the target offset and tween length of the agreement-row shake. runAgreeShake
    // receives both holders, and animateDpAsState below turns each new target into a smooth
    // offset.
    val agreeDpActionState = remember { mutableFloatStateOf(0f) }
    val agreeDpAction by agreeDpActionState
    val agreeDpTimeState = remember { mutableIntStateOf(100) }
    val agreeDpTime by agreeDpTimeState
    // This is the same pair for the VIN row. uploadLicense passes it to runVinShake after OCR has
    // produced a VIN.
    val vinDpActionState = remember { mutableFloatStateOf(0f) }
    val vinDpAction by vinDpActionState
    val vinDpTimeState = remember { mutableIntStateOf(100) }
    val vinDpTime by vinDpTimeState
    // This adapts onNavigate so the helpers can pass a nullable argument map; a null map reaches
    // onNavigate as an empty map.
    val navigate: (String, Map<String, Any?>?) -> Unit = { url, args -> onNavigate(url, args.orEmpty()) }

    PromptBlockEffect(rememberPromptBlockOwner("discover-battery-report"), true, "电池报告页面")

    // This animates the agreement row's horizontal offset toward agreeDpAction dp over agreeDpTime
    // ms. Each change of target restarts the tween from the current offset, so a series of
    // alternating targets shows as a shake.
    val agreeOffset by animateDpAsState(
        targetValue = agreeDpAction.dp,
        animationSpec = tween(durationMillis = agreeDpTime),
        label = "batteryReportAgreeShake"
    )
    val vinOffset by animateDpAsState(
        targetValue = vinDpAction.dp,
        animationSpec = tween(durationMillis = vinDpTime),
        label = "batteryReportVinShake"
    )
    val batteryPageBg = colorResource(R.color.color_F0F0F0)
    val rColorFfffff = colorResource(R.color.color_FFFFFF)
    val rColor000000 = colorResource(R.color.color_000000)
    val rColor8B8B8B = colorResource(R.color.color_8B8B8B)
    val rColorDcdcdc = colorResource(R.color.color_DCDCDC)
    val rColorF0f0f0 = colorResource(R.color.color_F0F0F0)
    val rColorC4c4c4 = colorResource(R.color.color_C4C4C4)
    val rColorDcdcdc2 = colorResource(R.color.color_DCDCDC)

    // This effect runs again whenever the route changes. When no route source carries a licence or
    // a VIN, the current field values are kept.
    LaunchedEffect(route) {
        val prefill = applyRoutePrefill(route)
        if (prefill != null) {
            drivingLicense = prefill.first
            vin = prefill.second
        }
    }
    // A typed VIN is first normalized; only the normalized value is verified.
    LaunchedEffect(vin) { 
        // For example, typing "lsv a12" gives "LSVA12". That assignment changes vin, which
        // restarts this effect; on the second pass the value is already normalized, so
        // verifyBatteryVin runs on it. Verification happens only on that pass.
        val normalized = normalizeVin(vin)
        if (normalized != vin) {
            vin = normalized
        } else {
            // A blank VIN counts as valid, so it is not shown in red. Any length other than 17
            // counts as invalid, and only a 17-character value reaches the car service.
            vinVerify = verifyBatteryVin(normalized)
        }
    }
    // This is the one-time start-up step. reloadData launches its own child coroutine and returns
    // at once, so the behaviour log and visitPage run without waiting for the network calls.
    LaunchedEffect(Unit) {
        reloadData(sysConfigState, batteryPayListState, priceState, pkgState)
        if (!hasReported) { hasReported = true; systemService.reportBehaviorLog("查看", "电池报告查询") }
        pageVisitId = systemService.visitPage(86)
    }

    DisposableEffect(Unit) {
        // When the screen leaves composition, only the local payment state is reset. No cancel
        // request is sent for an order held in orderState.
        onDispose {
            isPaying = false
            order = DiscoverBatteryOrder()
            orderStatus = "待付款"
        }
    }

    // The layout is the nav bar on top, then a box filling the remaining height that holds the
    // scrolling form with the Vin dialog layered over it.
    Column(modifier = Modifier.fillMaxSize().background(batteryPageBg)) {
        NavBar(
        title = "新能源车电池报告查询",
        navBackgroundColor = rColorFfffff,
        titleColor = rColor000000,
        backIconColor = rColor000000,
        rightText = "查询记录",
        rightTextColor = rColor000000,
        rightTextFontSize = 16,
            onBackClick = onBack,
            onRightClick = { openReportRecords(navigate) }
        )
        // weight(1f) gives the body all the height below the nav bar. Because it is a Box, the Vin
        // dialog declared last inside it draws over the scrolling content.
        Box(modifier = Modifier.fillMaxWidth().weight(1f).background(batteryPageBg)) {
            Column(modifier = Modifier.fillMaxSize().verticalScroll(scrollState).padding(start = 15.dp, top = 15.dp, end = 15.dp, bottom = 20.dp)) {
                // The shadow comes before the clip so that it is drawn outside the rounded card.
                // Clipping first would cut the shadow off, and the background after the clip fills
                // only the rounded shape.
                Column(modifier = Modifier.fillMaxWidth().shadow(8.dp, RoundedCornerShape(8.dp)).clip(RoundedCornerShape(8.dp)).background(rColorFfffff)) {
                    Column(modifier = Modifier.fillMaxWidth().padding(start = 25.dp, top = 18.dp, end = 25.dp, bottom = 8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        // Upload goes through the maintenance check and the action sheet. Rotate
                        // only sets the angle back to 0f. Delete clears the whole form state.
                        LicenseImageBox(
                            drivingLicense,
                            licenseProgress,
                            { onUploadClickAction(sysConfigState, drivingLicenseState, scope, vinState, vinDpTimeState, vinDpActionState) },
                            { licenseProgress = 0f },
                            {
                                // Clearing the licence here is what reopens uploading, because
                                // both onUploadClick and uploadLicense refuse while a licence is
                                // set. VIN, verification and dialog flags are cleared with it so
                                // no stale number stays behind.
                                vin = ""
                                drivingLicense = ""
                                licenseProgress = 0f
                                vinVerify = true
                                vinDialogVisible = false
                                vinConfirmed = false
                            }
                        )
                        // The VIN hint and the VIN row appear only once a licence image or path is
                        // set.
                        if (drivingLicense.isNotBlank()) {
                            Text(text = "请仔细核对以下车架号是否正确", modifier = Modifier.fillMaxWidth().padding(start = 0.dp, top = 12.dp, end = 0.dp, bottom = 8.dp), color = BatteryRed, fontSize = displayService.getFontSize(14f).sp, fontWeight = FontWeight.Bold)
                            // A tap hides the cursor flag and opens the Vin dialog. vinOffset
                            // moves the row sideways while the VIN shake runs.
                            VinConfirmRow(vin, vinVerify, vinConfirmed, rColor000000, rColorDcdcdc, rColorC4c4c4, rColorF0f0f0, Modifier.offset(x = vinOffset), { vinConfirmed = false; vinDialogVisible = true })
                        }
                        // Tapping the row toggles agreement, while the protocol link opens the
                        // protocol page. The vertical padding comes after the offset, so the shake
                        // moves the row together with its padding.
                        ProtocolAgreeRow(agreed, rColor8B8B8B, Modifier.offset(x = agreeOffset).padding(start = 0.dp, top = 8.dp, end = 0.dp, bottom = 8.dp), { agreed = !agreed }, { openProtocol(navigate) })
                    }
                    Box(modifier = Modifier.fillMaxWidth()) {
                        Row(modifier = Modifier.fillMaxWidth().padding(start = 25.dp, end = 25.dp, bottom = 12.dp)) {
                            // This button opens the battery payment page with the current
                            // package's bookId, the same target as the badge below.
                            BatteryActionButton(
                                "充值查询包/设置", BatteryOrange,
                                Modifier.weight(1f).height(42.dp).padding(end = 8.dp),
                                { openBatteryPayment(navigate, pkgState) }
                            )
                            // pkg.count decides how the button is labelled: with zero queries left
                            // it shows the fee text, and otherwise it shows the remaining count.
                            BatteryQueryButton(
                                pkg.count, buttonText(priceState),
                                Modifier.weight(1f).height(42.dp).padding(start = 8.dp),
                                {
                                    // isQuerying blocks repeated taps while a query runs; the query
                                    // sets and clears it. The agreement is checked first, then the
                                    // duplicate check leads on to payment or the query itself.
                                    if (!isQuerying) {
                                        if (!agreed) {
                                            // When the agreement is missing, the row shakes and a
                                            // toast appears instead of a query, and the agreement
                                            // state stays as it was.
                                            runAgreeShake(scope, agreeDpTimeState, agreeDpActionState)
                                            Uni.showToast("请阅读并同意服务协议")
                                        } else {
                                            // The duplicate check is launched rather than called
                                            // directly because it suspends. Every holder goes in
                                            // so it can reset the form, start a payment or record
                                            // a query, and the screen reads the results from the
                                            // same holders.
                                            scope.launch {
                                                checkDuplicateBeforeQuery(
                                                    vinState, pkgState, duplicateData, onNavigate, scope, drivingLicenseState,
                                                    licenseProgressState, vinVerifyState, vinDialogVisibleState, vinConfirmedState,
                                                    isQueryingState, batteryPayListState, priceState, orderState, isPayingState,
                                                    orderStatusState, paymentCallbackId
                                                )
                                            }
                                        }
                                    }
                                }
                            )
                        }
                        // When showShihui holds for the current package, a 40dp badge is drawn
                        // beside the buttons, and tapping it opens the same payment page as the
                        // recharge button.
                        if (showShihui(pkgState)) { Image(painter = painterResource(R.drawable.shihui), contentDescription = null, modifier = Modifier.padding(start = 10.dp, top = 0.dp, end = 0.dp, bottom = 0.dp).size(40.dp).clickable { openBatteryPayment(navigate, pkgState) }, contentScale = ContentScale.Fit) }
                    }
                }
                // The notice card sits below the form card with 18dp above it and 20dp below it,
                // and its sample link opens the example page.
                QueryNoticeCard(rColor000000, rColor8B8B8B, rColorDcdcdc2, Modifier.padding(start = 0.dp, top = 18.dp, end = 0.dp, bottom = 20.dp), { openBatteryExample(navigate) })
            }
            // Opening the dialog clears vinConfirmed, and a result closes the dialog and takes the
            // returned VIN. Every write to vin, including onChange while typing, reruns the
            // normalize-and-verify effect.
            Vin(
                visible = vinDialogVisible,
                value = vin,
                confirmText = "确定",
                showConfirm = true,
                onVisibleChange = {
                    vinDialogVisible = it
                    if (it) vinConfirmed = false
                },
                onChange = { vin = it },
                onResult = { result ->
                    vinDialogVisible = false
                    vin = result.vin
                    vinConfirmed = false
                },
            )
        }
    }
}

// Background work for reloading report data, cancelling a pending order, and checking
// whether a payment is needed before navigating on.
val logger = Logger("DiscoverBatteryReport")

/**
 * These thin readers and writers over the state holders let the coroutine helpers read each value
 * at the moment they run, rather than a value captured when the click lambda was built.
 */
private fun pkgOf(state: MutableState<DiscoverBatteryPkg>): DiscoverBatteryPkg = state.value

private fun setPkg(state: MutableState<DiscoverBatteryPkg>, pkg: DiscoverBatteryPkg) {
    state.value = pkg
}

private fun priceOf(state: MutableState<Double>): Double = state.value

private fun setPrice(state: MutableState<Double>, price: Double) {
    state.value = price
}

private fun batteryItemsOf(state: MutableState<List<BatteryPayItem>>): List<BatteryPayItem> = state.value

private fun setBatteryItems(state: MutableState<List<BatteryPayItem>>, items: List<BatteryPayItem>) {
    state.value = items
}

private fun orderOf(state: MutableState<DiscoverBatteryOrder>): DiscoverBatteryOrder = state.value

private fun setOrder(state: MutableState<DiscoverBatteryOrder>, order: DiscoverBatteryOrder) {
    state.value = order
}

private fun vinOf(state: MutableState<String>): String = state.value

private fun setVinValue(state: MutableState<String>, vin: String) {
    state.value = vin
}

private fun drivingLicenseOf(state: MutableState<String>): String = state.value

private fun drivingLicenseValue(state: MutableState<String>): String = state.value

private fun setDrivingLicenseValue(state: MutableState<String>, license: String) {
    state.value = license
}

private fun systemConfigOf(state: MutableState<BatterySystemConfig>): BatterySystemConfig = state.value

private fun setQuery(state: MutableState<Boolean>, querying: Boolean) {
    state.value = querying
}

private fun setToBuy(state: MutableState<Boolean>, toBuy: Boolean) {
    state.value = toBuy
}

private fun setTradeStatus(state: MutableState<String>, status: String) {
    state.value = status
}

/**
 * This launches one coroutine that refreshes and then reloads config, and after that fetches
 * items, fee and package in that order. Each fetch catches its own HTTP failures and returns a
 * fallback, so later steps still run after an earlier one fails.
 */
private fun CoroutineScope.reloadData(
    config: MutableState<BatterySystemConfig>,
    batteryItems: MutableState<List<BatteryPayItem>>,
    scanFee: MutableState<Double>,
    currentPkg: MutableState<DiscoverBatteryPkg>
) {
    launch {
        refreshConfig(config)
        try {
            // The reload runs on the IO dispatcher. A failure is only logged, so the items, fee
            // and package still load.
            withContext(Dispatchers.IO) { reloadConfig() }
        } catch (error: Exception) {
            logger.warn("[BatteryReport] initConfig error", error.message)
        }
        // The bookId is read after the config step, so the package is fetched for whichever book
        // is current at that moment, not for the bookId the state started with.
        val bookId = getBookService().bookId
        val items = fetchBatteryItems()
        setBatteryItems(batteryItems, items)
        // The item at index 1 is taken when it exists, then the first item, and with no items the
        // current fee is the fallback. For example, items [A(30.0), B(20.0)] pick B, so
        // fetchBatteryPrice(20.0) runs and returns 20.0 if the price call fails.
        val scanItem = items.getOrNull(1) ?: items.firstOrNull()
        setPrice(scanFee, fetchBatteryPrice(scanItem?.money ?: priceOf(scanFee)))
        setPkg(currentPkg, fetchBatteryPkg(bookId))
    }
}


/**
 * This launches one coroutine that asks the server through fetchIfBuy whether the current book may
 * query. If so, it runs the report query, which opens the details page. If not, it creates an
 * order for the scan item, stores it in the holders, registers a payment callback and opens the
 * cashier.
 */
fun CoroutineScope.checkIfNeedPay(
    currentPkg: MutableState<DiscoverBatteryPkg>,
    vin: MutableState<String>,
    drivingLicense: MutableState<String>,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    rotate: MutableFloatState,
    isVinVerify: MutableState<Boolean>,
    showVirtualDrawerKeyboard: MutableState<Boolean>,
    isHideDrawerCursor: MutableState<Boolean>,
    isQueryStatus: MutableState<Boolean>,
    batteryItems: MutableState<List<BatteryPayItem>>,
    scanFee: MutableState<Double>,
    payment: MutableState<DiscoverBatteryOrder>,
    isToBuy: MutableState<Boolean>,
    tradeStatus: MutableState<String>,
    paymentCallbackId: MutableState<String>
) {
    launch {
        try {
            Uni.showLoading()
            // A package with zero remaining queries sends bookId 0L, and otherwise activeBookId
            // supplies it. The query branch below repeats the same choice, so both requests name
            // the same book.
            val bookId = if (pkgOf(currentPkg).count == 0) 0L else activeBookId(currentPkg)
            val isBuy = fetchIfBuy(bookId)
            // Loading is hidden before branching. If fetchIfBuy throws, control jumps to the
            // catch, which hides loading again.
            Uni.hideLoading()

            if (isBuy) {
                queryBatteryReport(
                    vinOf(vin),
                    drivingLicenseOf(drivingLicense),
                    if (pkgOf(currentPkg).count == 0) 0L else activeBookId(currentPkg),
                    { payload -> openDetails(onNavigate, payload) },
                    { resetForm(vin, drivingLicense, rotate, isVinVerify, showVirtualDrawerKeyboard, isHideDrawerCursor) },
                    { setQuery(isQueryStatus, it) }
                )
            } else {
                val items = batteryItemsOf(batteryItems)
                // This uses the same item choice as reloadData: index 1, else the first item. With
                // an empty list, item is null and requestUnifiedBatteryOrder shows its own failure
                // toast.
                val item = items.getOrNull(1) ?: items.firstOrNull()
                val fallbackPrice = priceOf(scanFee)
                // The lambda runs only when an order was created. A signed-out user, a missing
                // item or a failed request leaves every holder unchanged.
                requestUnifiedBatteryOrder(item, fallbackPrice) { order, callbackId ->
                    setOrder(payment, order)
                    // Marking the purchase as in progress and setting the status back to pending
                    // happen before the cashier opens, so the callback finds a fresh pending
                    // state.
                    setToBuy(isToBuy, true)
                    setTradeStatus(tradeStatus, "待付款")
                    // The callback runs in the caller's scope, not in the launched coroutine.
                    registerPaymentCallback(
                        paymentCallbackId, this@checkIfNeedPay, tradeStatus, payment, isToBuy, vin,
                        drivingLicense, currentPkg, onNavigate, rotate, isVinVerify,
                        showVirtualDrawerKeyboard, isHideDrawerCursor, isQueryStatus, callbackId
                    )
                    // The cashier receives the order as a route map together with the same
                    // callbackId that was registered just above.
                    onNavigate("pages/payment/cashier/cashier", mapOf(
                        "type" to "BATTERY",
                        "order" to order.toRouteMap(),
                        "callbackId" to callbackId
                    ))
                }
            }
        } catch (e: Exception) {
            // Any exception from the ifBuy request, the query or the order creation ends here,
            // with loading hidden and the generic network toast shown.
            Uni.hideLoading()
            logger.error("[BatteryReport] checkIfNeedPay error", e.message)
            Uni.showToast("网络异常，请稍后再试")
        }
    }
}


/**
 * The held order is cancelled only when its id is positive. The local order resets once the cancel
 * call returns, even when that call failed, because cancelBatteryOrder only logs errors.
 */
fun CoroutineScope.cancelPendingOrder(payment: MutableState<DiscoverBatteryOrder>) {
    val order = orderOf(payment)
    if (order.id <= 0L) return
    launch {
        cancelBatteryOrder(order.id)
        setOrder(payment, DiscoverBatteryOrder())
    }
}


/**
 * 选择行驶证并调用 OCR 识别。
 */
private fun uploadLicense(
    scope: CoroutineScope,
    drivingLicense: MutableState<String>,
    vin: MutableState<String>,
    vinShakeDuration: MutableIntState,
    vinShakeX: MutableFloatState,
    onlyTake: Boolean
) {
    // Nothing happens while a licence is already set; the delete action must clear it first.
    if (drivingLicenseValue(drivingLicense).isNotBlank()) return

    scope.launch {
        try {
            // A blank path means nothing was picked, so neither loading nor a toast is shown.
            val filePaths = withContext(Dispatchers.IO) { pickLicenseImage(onlyTake) }
            if (filePaths.isBlank()) return@launch

            Uni.showLoading("识别中...")
            val result = withContext(Dispatchers.IO) { recognizeDrivingLicense(filePaths) }
            // Loading is hidden before the null check, so both outcomes leave the indicator
            // closed.
            Uni.hideLoading()

            if (result == null) {
                Uni.showToast("识别失败")
                return@launch
            }

            setDrivingLicenseValue(
                drivingLicense,
                result.drivingLicense.ifBlank { filePaths }
            )
            // Only a non-blank, normalized VIN overwrites the field and starts the VIN row shake.
            // An empty OCR VIN keeps whatever was typed before.
            val vinValue = normalizeVin(result.vin)
            if (vinValue.isNotBlank()) {
                setVinValue(vin, vinValue)
                runVinShake(scope, vinShakeDuration, vinShakeX)
            }
        } catch (e: Exception) {
            // Hiding loading again here covers failures thrown while the OCR call is in progress.
            Uni.hideLoading()
            logger.error("[BatteryReport] uploadLicense error", e.message)
            Uni.showToast("网络异常，请稍后再试")
        }
    }
}

/**
 * 系统维护状态提示。
 */
private fun MutableState<BatterySystemConfig>.isUploadBlockedByMaintenance(): Boolean {
    // Only the exact value "关闭" blocks uploading. Any other value, including the "开通" default from
    // readBatterySystemConfig, lets the upload go on.
    if (systemConfigOf(this).batteryBuy != "关闭") return false

    // A blank tip from config is replaced by a fixed maintenance message, so the alert never shows
    // empty text.
    val tipMessage = systemConfigOf(this).batteryTip.ifBlank { "系统正在维护中，请稍后再试" }
    val maintenanceDate = systemConfigOf(this).batteryDate
    // A blank end time means maintenance has no known end, so uploading is blocked.
    if (maintenanceDate.isBlank()) {
        openMessageAlert(tipMessage)
        return true
    }

    // 维护截止时间已过才放行；时间无法解析时仍按维护处理
    val maintenanceTime = parseDateMillis(maintenanceDate)
    // An end time one hour ahead blocks, and an end time already passed returns false. Text that
    // neither date pattern accepts parses to 0L and also blocks.
    if (maintenanceTime == 0L || maintenanceTime > System.currentTimeMillis()) {
        openMessageAlert(tipMessage)
        return true
    }

    return false
}

/**
 * 行驶证上传入口。
 */
private fun onUploadClick(
    systemConfig: MutableState<BatterySystemConfig>,
    drivingLicense: MutableState<String>,
    scope: CoroutineScope,
    vin: MutableState<String>,
    vinShakeDuration: MutableIntState,
    vinShakeX: MutableFloatState
) {
    // Maintenance is checked first, so its alert shows even when a licence is already set.
    if (systemConfig.isUploadBlockedByMaintenance() || drivingLicenseValue(drivingLicense).isNotBlank()) return
    Uni.showActionSheet(
        itemList = listOf("拍照", "从相册选择"),
        cancelText = "取消",
        success = { result ->
            when (result.tapIndex) {
                // Index 0 is the first sheet item and passes onlyTake = true; index 1 is the album
                // choice. Any other index, such as a cancel, does nothing.
                0 -> uploadLicense(scope, drivingLicense, vin, vinShakeDuration, vinShakeX, true)
                1 -> uploadLicense(scope, drivingLicense, vin, vinShakeDuration, vinShakeX, false)
            }
        }
    )
}

internal fun openReportRecords(navigate: (String, Map<String, Any?>?) -> Unit) {
    // This opens the records page with index 2 in the route arguments.
    navigate("pages/discover/report_records/report_records", mapOf("index" to 2))
}

internal fun onUploadClickAction(
    systemConfig: MutableState<BatterySystemConfig>,
    drivingLicense: MutableState<String>,
    scope: CoroutineScope,
    vin: MutableState<String>,
    vinShakeDuration: MutableIntState,
    vinShakeX: MutableFloatState
) {
    // This internal wrapper lets code outside this file reach the private upload entry point with
    // the same holders.
    onUploadClick(systemConfig, drivingLicense, scope, vin, vinShakeDuration, vinShakeX)
}

internal fun resetFormAction(
    vin: MutableState<String>,
    drivingLicense: MutableState<String>,
    rotation: MutableFloatState,
    vinConfirmed: MutableState<Boolean>,
    vinInputEnabled: MutableState<Boolean>,
    licenseInputEnabled: MutableState<Boolean>
) {
    // This forwards to resetForm with the holders in the same order. The screen's own delete
    // button resets its fields inline instead.
    resetForm(vin, drivingLicense, rotation, vinConfirmed, vinInputEnabled, licenseInputEnabled)
}

internal fun openProtocol(navigate: (String, Map<String, Any?>?) -> Unit) {
    // This opens the protocol page with index 14 in the route arguments.
    navigate("pages/common/protocol/protocol", mapOf("index" to 14))
}

internal fun openBatteryPayment(navigate: (String, Map<String, Any?>?) -> Unit, pkg: MutableState<DiscoverBatteryPkg>) {
    // This reads the bookId from the holder at click time, so it uses the package loaded by
    // reloadData rather than the initial one.
    navigate("pages/payment/battery/battery", mapOf("bookId" to pkgOf(pkg).bookId))
}

internal fun openBatteryPaymentFromOrder(navigate: (String, Map<String, Any?>?) -> Unit, pkg: MutableState<DiscoverBatteryPkg>) {
    navigate("pages/payment/battery/battery", mapOf("bookId" to pkgOf(pkg).bookId))
}

internal fun openBatteryExample(navigate: (String, Map<String, Any?>?) -> Unit) {
    navigate("pages/discover/battery_report/example/example", emptyMap())
}

internal fun onVinChanged(vin: MutableState<String>, value: String) {
    // Storing the value normalized keeps the field in the same form that the screen's VIN effect
    // produces.
    setVinValue(vin, normalizeVin(value))
}

// Semi-transparent black behind the circular icon buttons

/** 驾驶证图片区域 */
@Composable
private fun LicenseImageBox(
    drivingLicense: String,
    rotateAngle: Float,
    onUpload: () -> Unit,
    onRotate: () -> Unit,
    onDelete: () -> Unit
) {
    // The box is 0.787 of the available width and a fixed 221dp tall. Both images use Fit, so the
    // licence keeps its aspect inside that area.
    Box(
        modifier = Modifier
            .fillMaxWidth(0.787f)
            .height(221.dp),
        contentAlignment = Alignment.Center
    ) {
        // Only the empty state is clickable for uploading. Once a licence is set, the photo itself
        // ignores taps, and a new upload needs the delete button.
        if (drivingLicense.isBlank()) {
            Image(
                painter = painterResource(R.drawable.license_ext),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .clickable(onClick = onUpload),
                contentScale = ContentScale.Fit
            )
        } else {
            // The model is the stored licence string, either a remote value or a local file path.
            // Placeholder and error use the empty-state drawable, so a failed load looks empty but
            // still shows the rotate and delete buttons.
            AsyncImage(
                model = drivingLicense,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .rotate(rotateAngle)
                    .clip(RoundedCornerShape(4.dp)),
                placeholder = painterResource(R.drawable.license_ext),
                error = painterResource(R.drawable.license_ext),
                contentScale = ContentScale.Fit
            )
            // 旋转按钮
            CircleImageButton(
                iconRes = R.drawable.icon_rotate,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 10.dp, end = 10.dp),
                onClick = onRotate
            )
            // 删除按钮
            CircleImageButton(
                iconRes = R.drawable.delete_white,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(start = 10.dp, top = 10.dp),
                onClick = onDelete
            )
        }
    }
}

/** 圆形图标按钮 */
@Composable
private fun CircleImageButton(
    iconRes: Int,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The clip comes before the background and clickable, so the black fill and the touch area are
    // both circular. The icon is 17dp centred in a 30dp circle.
    Box(
        modifier = modifier
            .size(30.dp)
            .clip(CircleShape)
            .background(OverlayBlack)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(17.dp),
            contentScale = ContentScale.Fit
        )
    }
}

// Composable rows used on the battery report page: one for the VIN confirmation field
// and one for the protocol agreement.

@Composable
private fun ProtocolAgreeRow(
    checked: Boolean,
    textColor: Color,
    modifier: Modifier = Modifier,
    onToggle: () -> Unit,
    onProtocol: () -> Unit
) {
    // The whole row toggles agreement. The protocol text carries its own clickable, which as the
    // inner handler takes the tap, so opening the protocol does not also toggle the box.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(30.dp)
            .clickable { onToggle() },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The image is chosen from the checked flag alone; the row keeps no state of its own.
        Image(
            painter = painterResource(
                if (checked) R.drawable.toggle_check else R.drawable.toggle_bg
            ),
            contentDescription = null,
            modifier = Modifier
                .padding(end = 5.dp)
                .size(16.dp)
        )
        Text(
            text = "我已经阅读并同意",
            color = textColor,
            fontSize = getDisplayService().getFontSize(12f).sp,
        )
        Text(
            text = "《历史车况查询服务协议》",
            color = BatteryRed,
            fontSize = getDisplayService().getFontSize(12f).sp,
            textDecoration = TextDecoration.Underline,
            modifier = Modifier.clickable { onProtocol() }
        )
    }
}

@Composable
private fun VinConfirmRow(
    vin: String,
    isVinVerify: Boolean,
    showCursor: Boolean,
    textColor: Color,
    borderColor: Color,
    dividerColor: Color,
    backgroundColor: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The clip, border and background share one 6dp shape. clickable sits before padding, so the
    // touch area covers the full 44dp row including its padding.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(44.dp)
            .clip(RoundedCornerShape(6.dp))
            .border(0.5.dp, borderColor, RoundedCornerShape(6.dp))
            .background(backgroundColor)
            .clickable { onClick() }
            .padding(start = 12.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(R.drawable.vin_icon),
            contentDescription = null,
            modifier = Modifier
                .padding(end = 10.dp)
                .size(22.dp),
            contentScale = ContentScale.Fit
        )
        Box(
            modifier = Modifier
                .padding(end = 8.dp)
                .width(1.dp)
                .height(18.dp)
                .background(dividerColor)
        )
        // When the VIN is blank, the placeholder prompt is shown at 16 normal weight; an entered
        // VIN is shown at 18 bold, centred on one line with ellipsis.
        val displayText = vin.ifBlank { "输入车架号" }
        Text(
            text = displayText,
            modifier = Modifier.weight(1f),
            color = if (isVinVerify) textColor else BatteryRed,
            fontSize = getDisplayService().getFontSize(if (vin.isBlank()) 16f else 18f).sp,
            fontWeight = if (vin.isBlank()) FontWeight.Normal else FontWeight.Bold,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // The cursor GIF is driven by the vinConfirmed flag passed in as showCursor; opening the
        // dialog or tapping the row sets that flag to false.
        if (showCursor) {
            GifResourceImage(
                resId = R.drawable.cursor,
                modifier = Modifier
                    .padding(start = 8.dp)
                    .width(1.dp)
                    .height(24.dp),
            )
        }
    }
}


@Composable
private fun BatteryActionButton(
    text: String,
    background: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The rounded clip comes before the background, so PressableBox's pressed tint, drawn after
    // it, stays inside the pill shape.
    PressableBox(
        modifier = modifier
            .clip(RoundedCornerShape(22.dp))
            .background(background),
        onClick = onClick
    ) {
        Text(
            text = text,
            color = BatteryWhite,
            fontSize = getDisplayService().getFontSize(14f).sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable
private fun BatteryQueryButton(
    pkgCount: Int,
    priceText: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    PressableBox(
        modifier = modifier
            .clip(RoundedCornerShape(22.dp))
            .background(BatteryRed),
        onClick = onClick
    ) {
        // With no queries left, the fee text is appended in brackets. Otherwise a second smaller
        // line shows the remaining count, for example 3 gives two lines, the start text and then
        // the count.
        if (pkgCount == 0) {
            Text(
                text = "开始查询($priceText)",
                color = BatteryWhite,
                fontSize = getDisplayService().getFontSize(14f).sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        } else {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    text = "开始查询",
                    color = BatteryWhite,
                    fontSize = getDisplayService().getFontSize(14f).sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
                Text(
                    text = "剩余${pkgCount}次",
                    color = BatteryWhite,
                    fontSize = getDisplayService().getFontSize(11f).sp,
                    modifier = Modifier.padding(top = 2.dp),
                    maxLines = 1
                )
            }
        }
    }
}

// Centered box that darkens its background slightly while pressed.
@Composable
private fun PressableBox(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    content: @Composable BoxScope.() -> Unit
) {
    // The same interaction source is given to clickable, so pressed follows the real touch.
    // indication = null removes the ripple, leaving the tint as the only press feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    Box(
        modifier = modifier
            .background(if (pressed) Color.Black.copy(alpha = 0.08f) else Color.Transparent)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center,
        content = content
    )
}

// Query notice card: shows the query rules with a clickable link to a sample,
// followed by three numbered notice lines.

@Composable
private fun QueryNoticeCard(
    textColor: Color,
    secondaryTextColor: Color,
    background: Color,
    modifier: Modifier = Modifier,
    onExample: () -> Unit,
) {
    // The clip comes before the background so the card corners are rounded. All four sides use
    // 15dp padding.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(4.dp))
            .background(background)
            .padding(start = 15.dp, end = 15.dp, top = 15.dp, bottom = 15.dp)
    ) {
        // SpaceBetween pushes the title to the left edge and the sample link to the right edge.
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "* 查询须知：",
                color = textColor,
                fontSize = displayService.getFontSize(14f).sp
            )
            Row(
                modifier = Modifier.clickable { onExample() },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "查看样例",
                    color = BatteryGreen,
                    fontSize = displayService.getFontSize(14f).sp,
                    textDecoration = TextDecoration.Underline
                )
                Text(
                    text = "›",
                    color = BatteryGreen,
                    fontSize = displayService.getFontSize(18f).sp
                )
            }
        }
        NoticeLine(
            index = "1、",
            text = "优途通为您提供新能源车电池报告查询服务，皆在帮助您提高工作效率，请合法合理使用，查询结果请参考样例。",
            color = secondaryTextColor
        )
        NoticeLine(
            index = "2、",
            text = "查询结果仅作为交易参考资料之一，请您结合实车勘验结果和试乘试驾体验，做出审慎决策。",
            color = secondaryTextColor
        )
        // Only this last line passes bottom = 0.dp; the two lines above use NoticeLine's default
        // spacing.
        NoticeLine(index = "3、", text = "如有其他疑问请联系优途通客服咨询。", color = secondaryTextColor, bottom = 0.dp)
    }
}


@Composable
private fun NoticeLine(
    index: String,
    text: String,
    color: Color,
    bottom: Dp = 6.dp
) {
    // The index column is a fixed 20dp and the text takes the remaining weight, so wrapped lines
    // stay aligned under the first line rather than under the number.
    Row(
        modifier = Modifier
            .padding(bottom = bottom),
        verticalAlignment = Alignment.Top
    ) {

        Text(
            text = index,
            color = color,
            fontSize = displayService.getFontSize(12f).sp,
            lineHeight = 20.sp,
            modifier = Modifier.width(20.dp)
        )

        Text(
            text = text,
            color = color,
            fontSize = displayService.getFontSize(12f).sp,
            lineHeight = 20.sp,
            modifier = Modifier.weight(1f)
        )
    }
}

/**
 * This returns an empty list for a signed-out user (id 0 or below), a thrown request, a non-200
 * code or an unreadable body. Entries whose batteryId is blank are dropped.
 */
private suspend fun fetchBatteryItems(): List<BatteryPayItem> {
    val userId = userService.getUser().userId
    if (userId <= 0L) return emptyList()

    val res = try {
        httpManager.post(
            url = "batteryBuy/get/items",
            data = mapOf("userId" to userId)
        )
    } catch (e: Exception) {
        logger.warn("[BatteryReport] fetchBatteryItems error", e.message)
        return emptyList()
    }

    try {
        // The cast is unchecked. If the body is not a Map, the read that follows throws, and the
        // catch returns the empty list.
        val result = res as Map<String, Any?>
        if (responseCode(result) != 200) return emptyList()

        return asMapList(result["data"])
            .map { BatteryPayItem(data = it) }
            .filter { it.batteryId.isNotBlank() }
    } catch (e: Exception) {
        logger.warn("[BatteryReport] fetchBatteryItems error", e.message)
        return emptyList()
    }
}

/**
 * Every failure path returns currentPrice unchanged, so the fee shown never drops to 0 because of
 * a bad reply. For example, data "19.9" parses as 19.9, and data null keeps currentPrice.
 */
private suspend fun fetchBatteryPrice(
    currentPrice: Double
): Double {
    val userId = userService.getUser().userId
    if (userId <= 0L) return currentPrice

    val res = try {
        httpManager.post(
            url = "batteryReport/pay/getPrice",
            data = mapOf("userId" to userId)
        )
    } catch (e: Exception) {
        logger.warn("[BatteryReport] fetchBatteryPrice error", e.message)
        return currentPrice
    }

    return try {
        val result = res as Map<String, Any?>
        if (responseCode(result) == 200) {
            // asDouble accepts a number, a numeric string or a boolean. Anything else falls back
            // to currentPrice.
            asDouble(result["data"], currentPrice)
        } else {
            currentPrice
        }
    } catch (e: Exception) {
        logger.warn("[BatteryReport] fetchBatteryPrice error", e.message)
        currentPrice
    }
}

/**
 * A signed-out user, a bookId of 0 or below, a failure or a bad reply all give a package with the
 * requested bookId and the constructor's default count.
 */
private suspend fun fetchBatteryPkg(bookId: Long): DiscoverBatteryPkg {
    val userId = userService.getUser().userId
    if (userId <= 0L || bookId <= 0L) return DiscoverBatteryPkg(bookId = bookId)

    val res = try {
        httpManager.post(
            url = "batteryReport/pay/getBookPkg",
            data = mapOf(
                "userId" to userId,
                "bookId" to bookId
            )
        )
    } catch (e: Exception) {
        logger.warn("[BatteryReport] fetchBatteryPkg error", e.message)
        return DiscoverBatteryPkg(bookId = bookId)
    }

    return try {
        val result = res as Map<String, Any?>
        val data = asMap(result["data"])

        if (responseCode(result) == 200 && data != null) {
            DiscoverBatteryPkg(
                bookId = asLong(data["bookId"], bookId),
                count = asInt(data["count"])
            )
        } else {
            DiscoverBatteryPkg(bookId = bookId)
        }
    } catch (e: Exception) {
        logger.warn("[BatteryReport] fetchBatteryPkg error", e.message)
        DiscoverBatteryPkg(bookId = bookId)
    }
}

/**
 * Nothing here catches errors, so a failed request throws to the caller. It returns the report map
 * for this VIN and book, or null for a signed-out user, a blank VIN, a non-200 code or a missing
 * data field.
 */
internal suspend fun fetchDuplicatedBatteryReport(
    vin: String,
    bookId: Long
): Map<String, Any?>? {
    val userId = userService.getUser().userId
    if (userId <= 0L || vin.isBlank()) return null

    val res = httpManager.post<Map<String, Any?>>(
        url = "batteryReport/getReport/byVin",
        data = mapOf(
            "userId" to userId,
            "bookId" to bookId,
            "vin" to vin
        )
    )

    if (responseCode(res) != 200) {
        // A missing msg falls back to the network message. A msg that is present but blank gives a
        // blank string, and then no toast appears.
        asText(res["msg"], "网络异常，请稍后再试")
            .takeIf { it.isNotBlank() }
            ?.let { Uni.showToast(it) }
        return null
    }

    return asMap(res["data"])
}

/**
 * This is true only for a 200 code with truthy data, which asBoolean reads from true, a nonzero
 * number, or "true", "1" or "yes". A signed-out user gets false without a request, and errors
 * propagate to checkIfNeedPay.
 */
private suspend fun fetchIfBuy(bookId: Long): Boolean {
    val userId = userService.getUser().userId
    if (userId <= 0L) return false

    val res = httpManager.post<Map<String, Any?>>(
        url = "batteryReport/pay/ifBuy",
        data = mapOf(
            "userId" to userId,
            "bookId" to bookId
        )
    )
    return responseCode(res) == 200 && asBoolean(res["data"])
}


/**
 * This creates an order for one pay item and hands it to onOrder with a fresh callback id. A
 * signed-out user returns silently, and a missing item or blank batteryId shows a toast without
 * any request.
 */
private suspend fun requestUnifiedBatteryOrder(
    target: BatteryPayItem?,
    fallbackPrice: Double,
    onOrder: (DiscoverBatteryOrder, String) -> Unit
) {
    val userId = getUserService().user.userId
    if (userId <= 0L) {
        return
    }
    val bid = target?.batteryId?.takeIf { it.isNotBlank() }
    if (target == null || bid == null) {
        Uni.showToast("获取订单信息失败")
        return
    }
    try {
        Uni.showLoading()
        val response = getHttpManager().post<Map<String, Any?>>(
            "batteryReport/pay/unifiedOrder",
            mapOf(
                "userId" to userId,
                "productId" to target.batteryId,
                "price" to (target.money.takeIf { it > 0.0 } ?: fallbackPrice),
                "version" to "V2"
            )
        )
        Uni.hideLoading()
        val data = asMap(response["data"])
        if (responseCode(response) == 200 && data != null) {
            // A new callback id is made for every order, so each cashier visit gets its own id.
            onOrder(DiscoverBatteryOrder(data, target.money.takeIf { it > 0.0 } ?: fallbackPrice), buildPaymentCallbackId())
        } else {
            Uni.showModal(title = "温馨提示", content = "获取订单信息失败", showCancel = false, confirmText = "确定")
        }
    } catch (error: Exception) {
        Uni.hideLoading()
        logger.error("[BatteryReport] requestUnifiedBatteryOrder error", error.message)
        Uni.showModal(title = "温馨提示", content = "获取订单信息失败", showCancel = false, confirmText = "确定")
    }
}

/**
 * This runs the paid report query for one VIN and book. setQuery reports the busy state to the
 * caller, openDetails receives the result map, and onReset clears the form after success or after
 * code 600.
 */
suspend fun queryBatteryReport(
    vin: String,
    drivingLicense: String,
    bookId: Long,
    openDetails: (Map<String, Any?>) -> Unit,
    onReset: () -> Unit,
    setQuery: (Boolean) -> Unit
) {
    // The VIN must be exactly 17 characters. Anything else asks for a clearer licence photo and
    // returns before the querying flag is set.
    if (vin.isBlank() || vin.length != 17) {
        Uni.showToast("请重新使用正确的行驶证照片且勿遮挡")
        return
    }
    // The flag is raised before the request and lowered on both the normal path and the exception
    // path, so repeated taps are blocked only while the request is in flight.
    setQuery(true)
    try {
        Uni.showLoading("正在查询...")
        val response = getHttpManager().post<Map<String, Any?>>(
            "batteryReport/unifiedOrder",
            mapOf(
                "userId" to getUserService().user.userId,
                "bookId" to bookId,
                "vin" to vin,
                "drivingLicense" to drivingLicense
            )
        )
        Uni.hideLoading()
        setQuery(false)
        val code = responseCode(response)
        if (code == 200) {
            val data = asMap(response["data"])
            if (data == null) {
                Uni.showModal(title = "温馨提示", content = "查询结果异常，请稍后重试", showCancel = false, confirmText = "确定")
                return
            }
            // Details open first, and the form resets one second later, after the navigation has
            // started.
            openDetails(data)
            delay(1000)
            onReset()
            return
        }
        // Code 600 resets the form after one second and then shows the server message in a modal;
        // any other non-200 code only shows a toast.
        if (code == 600) {
            delay(1000)
            onReset()
            Uni.showModal(title = "温馨提示", content = asText(response["msg"], "查询失败"), showCancel = false, confirmText = "确定")
            return
        }
        Uni.showToast(asText(response["msg"], "网络异常，请稍后再试"))
    } catch (error: Exception) {
        Uni.hideLoading()
        setQuery(false)
        logger.error("[BatteryReport] queryBatteryReport error", error.message)
        Uni.showToast("网络异常，请稍后再试")
    }
}

/**
 * This returns without a request for a signed-out user or an order id of 0 or below. Request
 * errors are only logged, so callers continue either way.
 */
private suspend fun cancelBatteryOrder(orderId: Long) {
    val userId = getUserService().user.userId
    if (userId <= 0L || orderId <= 0L) {
        return
    }
    try {
        getHttpManager().post<Map<String, Any?>>(
            "batteryReport/pay/cancelOrder",
            mapOf("userId" to userId, "orderId" to orderId)
        )
    } catch (error: Exception) {
        logger.warn("[BatteryReport] cancelBatteryOrder error", error.message)
    }
}

/**
 * This returns true for a blank VIN, false for any length other than 17, and otherwise the car
 * service's verdict from the IO dispatcher. An exception there counts as invalid.
 */
private suspend fun verifyBatteryVin(vin: String): Boolean {
    if (vin.isBlank()) {
        return true
    }
    if (vin.length != 17) {
        return false
    }
    return try {
        withContext(Dispatchers.IO) {
            getCarService().vinVerify(vin)
        }
    } catch (error: Exception) {
        logger.warn("[BatteryReport] verifyBatteryVin error", error.message)
        false
    }
}

// Route prefill, VIP checks, parsing and value conversion helpers for the battery report page.

// Takes driving licence and VIN from the first route source that carries either of them.
private fun applyRoutePrefill(route: Map<String, Any?>): Pair<String, String>? {
    // For example, route {"currentItem": {"info": {"vin": "abc 123"}}} uses the nested info map
    // and yields ("", "ABC123"). A source holding neither value is skipped, and the route itself
    // is the last source tried.
    for (candidate in listOf(route["currentItem"], route["info"], route)) {
        var source = candidate.asMap() ?: continue
        source["info"].asMap()?.let { source = it }
        val drivingLicense = source["drivingLicense"].asText().trim()
        val vin = normalizeVin(source["vin"].asText().trim())
        if (drivingLicense.isBlank() && vin.isBlank()) continue
        return drivingLicense to vin
    }
    return null
}

/**
 * A book counts as VIP when its vip map's status, or book.vipStatus when that map or status is
 * missing, equals the opened text. Any exception while reading the books gives false.
 */
internal fun hasVipDiscount(): Boolean {
    try {
        return bookService.getBooks().any { book ->
            val vip = book.vip.asMap()
            vip?.get("status").asText(book.vipStatus) == "已开通"
        }
    } catch (e: Exception) {
    }
    return false
}

/**
 * This reads the shop list instead of books. A null vip or any exception means no discount.
 */
private suspend fun hasShopVipDiscount(): Boolean {
    try {
        return shopService.getShopList().any { shop -> shop.vip?.status == "已开通" }
    } catch (e: Exception) {
    }
    return false
}

/**
 * A missing batteryBuy defaults to "开通", which the maintenance check treats as not blocked.
 * Missing date and tip values become empty strings.
 */
internal fun readBatterySystemConfig(): BatterySystemConfig {
    val config = configService.getConfig().toCacheObject()
    return BatterySystemConfig(
        config["batteryBuy"].asText("开通"),
        config["batteryDate"].asText(),
        config["batteryTip"].asText()
    )
}

private fun normalizeVin(value: String): String {
    // This removes all whitespace, including inside the string, and uppercases. Kotlin's
    // uppercase() does not depend on the device locale, so the same input always gives the same
    // VIN.
    return value.replace(Regex("\\s+"), "").uppercase()
}

private fun buildPaymentCallbackId(): String {
    // The id combines the current time in milliseconds with a random number from 0 to 9999
    // inclusive, in the form "battery-report-payment-<millis>-<n>".
    return "battery-report-payment-${System.currentTimeMillis()}-${(0..9999).random()}"
}

// Placeholder values such as "0", "null" or "undefined" count as no product id.
internal fun parseProductId(value: String): String {
    val text = value.trim()
    // The comparison runs after trimming and ignores case for the words. For example, " 0 " and
    // "NULL" both give "", while " 123 " gives "123".
    if (text.isNotBlank() && text != "0" && !text.equals("null", true) && !text.equals("undefined", true)) {
        return text
    }
    return ""
}

/**
 * A whole value drops its decimals and a fractional value keeps them. For example, 20.0 gives
 * "20元" and 19.9 gives "19.9元".
 */
internal fun formatPrice(value: Double): String {
    val whole = value.toLong()
    if (value == whole.toDouble()) {
        return "${whole}元"
    }
    return "${value}元"
}

// Accepts a full timestamp or a plain date; anything else yields 0.
private fun parseDateMillis(value: String): Long {
    // Both patterns use the device's default locale. SimpleDateFormat.parse(String) stops after a
    // match and ignores any trailing text, so a date-only string fails the full pattern and is
    // read by the second one.
    return runCatching {
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(value)?.time ?: 0L
    }.getOrElse {
        runCatching {
            SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(value)?.time ?: 0L
        }.getOrDefault(0L)
    }
}

// Call forms of the readers below, for the requests above that pass the value as an argument.
@JvmName("responseCodeOf") private fun responseCode(response: Map<String, Any?>): Int = response.responseCode()
/**
 * Each of these needs JvmName because a plain function such as asMap(value: Any?) and the
 * extension Any?.asMap() compile to the same static JVM signature, which would clash without a
 * distinct name.
 */
@JvmName("asMapOf") private fun asMap(value: Any?): Map<String, Any?>? = value.asMap()
@JvmName("asMapListOf") private fun asMapList(value: Any?): List<Map<String, Any?>> = value.asMapList()
@JvmName("asTextOf") private fun asText(value: Any?, defaultValue: String = ""): String = value.asText(defaultValue)
@JvmName("asLongOf") private fun asLong(value: Any?, defaultValue: Long = 0L): Long = value.asLong(defaultValue)
@JvmName("asIntOf") private fun asInt(value: Any?, defaultValue: Int = 0): Int = value.asInt(defaultValue)
@JvmName("asDoubleOf") private fun asDouble(value: Any?, defaultValue: Double = 0.0): Double = value.asDouble(defaultValue)
@JvmName("asBooleanOf") private fun asBoolean(value: Any?, defaultValue: Boolean = false): Boolean = value.asBoolean(defaultValue)

private fun Map<String, Any?>.responseCode(): Int {
    // "code" is read first, with "status" as its fallback. For example, {"status": 200} gives 200,
    // {"code": "600"} gives 600, and a map with neither gives 0.
    return this["code"].asInt(this["status"].asInt())
}

@Suppress("UNCHECKED_CAST")
internal fun Any?.asMap(): Map<String, Any?>? {
    // A Map is cast without checking its key types, and a JSONObject is copied into a plain map. A
    // string is parsed as a JSON object, and text that is not one gives null.
    return when (this) {
        is Map<*, *> -> this as Map<String, Any?>
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * Elements that do not convert to a map are dropped, not kept as null. A string is parsed as a
 * JSON array and gives an empty list on failure.
 */
private fun Any?.asMapList(): List<Map<String, Any?>> {
    return when (this) {
        is List<*> -> mapNotNull { it.asMap() }
        is JSONArray -> {
            val list = ArrayList<Map<String, Any?>>()
            for (i in 0 until length()) {
                opt(i).asMap()?.let { list.add(it) }
            }
            list
        }
        is String -> runCatching { JSONArray(this).asMapList() }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

/**
 * Strings come back as they are, while numbers and booleans become text. JSON null, null, maps,
 * lists and any other type return the default.
 */
internal fun Any?.asText(defaultValue: String = ""): String {
    if (this != null && this != JSONObject.NULL) {
        if (this is String) return this
        if (this is Number || this is Boolean) return toString()
    }
    return defaultValue
}

/**
 * A number is truncated, so 3.9 gives 3. The string " 42 " gives 42, but "4.5" is not a valid long
 * and falls to the default.
 */
internal fun Any?.asLong(defaultValue: Long = 0L): Long {
    when (this) {
        is Number -> return toLong()
        is String -> trim().toLongOrNull()?.let { return it }
        is Boolean -> return if (this) 1L else 0L
    }
    return defaultValue
}

/**
 * A Long outside the Int range wraps through toInt(). Strings are trimmed first, and a boolean
 * gives 1 or 0.
 */
internal fun Any?.asInt(defaultValue: Int = 0): Int {
    when (this) {
        is Number -> return toInt()
        is String -> trim().toIntOrNull()?.let { return it }
        is Boolean -> return if (this) 1 else 0
    }
    return defaultValue
}

/**
 * A numeric string such as " 19.9 " is trimmed and parsed. Text that does not parse, and any
 * non-number type, returns the default.
 */
internal fun Any?.asDouble(defaultValue: Double = 0.0): Double {
    when (this) {
        is Number -> return toDouble()
        is String -> trim().toDoubleOrNull()?.let { return it }
        is Boolean -> return if (this) 1.0 else 0.0
    }
    return defaultValue
}

/**
 * The default applies only to null and unsupported types. Any other string, such as "Y", is false
 * rather than the default.
 */
internal fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> {
            val text = trim().lowercase()
            text == "true" || text == "1" || text == "yes"
        }
        else -> defaultValue
    }
}

/**
 * A LinkedHashMap keeps the JSON key order, and every value passes through normalizeJsonValue, so
 * nested objects and arrays become plain maps and lists.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val map = LinkedHashMap<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        map[key] = normalizeJsonValue(opt(key))
    }
    return map
}

// Converts nested JSON objects and arrays into plain maps and lists; JSON null becomes null.
private fun normalizeJsonValue(value: Any?): Any? {
    if (value == null || value == JSONObject.NULL) return null
    if (value is JSONObject) return value.toMap()
    if (value is JSONArray) {
        val list = ArrayList<Any?>()
        for (i in 0 until value.length()) {
            list.add(normalizeJsonValue(value.opt(i)))
        }
        return list
    }
    return value
}
