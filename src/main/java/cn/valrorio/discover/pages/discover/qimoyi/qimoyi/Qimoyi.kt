/*
 * Renders a product page for one purchasable item: a title bar, an auto-rotating banner, a long
 * column of content images and a fixed bottom bar with customer-service and buy buttons. Buying
 * asks paymentService for an order off the main thread. It then navigates to the cashier route
 * with a fresh callback id and subscribes to EventUtil under that id, so a later event can update
 * the order and the trade status here. The event key and subscription id live in Compose state,
 * and any new registration drops the previous one first. After the first lifecycle resume, each
 * resume cancels an order still awaiting payment; leaving the composition unsubscribes unless such
 * an order is pending.
 */
package cn.valrorio.discover.pages.discover.qimoyi.qimoyi

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import cn.valrorio.discover.R
import cn.valrorio.discover.services.responseCode
import cn.valrorio.payment.models.CashierOrderInfo
import cn.valrorio.payment.models.QmyItem
import cn.valrorio.payment.services.paymentService

import coil.compose.AsyncImage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shared tag for every failure log written by the coroutines below.
 */
private val logger = Logger("DiscoverQimoyi")

/**
 * The size of this list sets the pager's page count, the number of indicator dots and the modulus
 * of the auto-scroll; auto-scroll runs only while it has more than one entry.
 */
internal val QimoyiBanners = listOf(
    "https://download.example/app/qimoyi/banner/1.jpg",
    "https://download.example/app/qimoyi/banner/22.jpg",
    "https://download.example/app/qimoyi/banner/33.jpg",
    "https://download.example/app/qimoyi/banner/44.jpg",
)

/**
 * Drawn full width one under another in list order inside the scrolling column; one entry repeats
 * a banner URL.
 */
private val QimoyiContentImages = listOf(
    "https://download.example/app/qimoyi/bg/1.jpg",
    "https://download.example/app/qimoyi/bg/2.jpg",
    "https://download.example/app/qimoyi/bg/3.jpg",
    "https://download.example/app/qimoyi/bg/4.jpg",
    "https://download.example/app/qimoyi/bg/5.jpg",
    "https://download.example/app/qimoyi/bg/6.jpg",
    "https://download.example/app/qimoyi/bg/7.jpg",
    "https://download.example/app/qimoyi/bg/99.jpg",
    "https://download.example/app/qimoyi/bg/8.jpg",
    "https://download.example/app/qimoyi/banner/22.jpg",
    "https://download.example/app/qimoyi/bg/10.jpg",
)

/**
 * Only index 1 is ever read: it is the starting item, and it replaces a service result that lacks
 * a second item or whose second item has a blank qmyId.
 */
private val FallbackQimoyiItems = listOf(
    QmyItem(0L, "NO.900000000903", "果欧4代专业版", "198", "198"),
    QmyItem(0L, "NO.900000000904", "果欧4代旗舰版", "298", "298"),
)

/**
 * Routes handed to onNavigate; the cashier route also receives the order map, a type tag and the
 * callback id.
 */
private const val CASHIER_ROUTE = "pages/payment/cashier/cashier"
private const val QIMOYI_RECORDS_ROUTE = "pages/discover/qimoyi/records/records"
private const val USER_SERVICE_ROUTE = "pages/user/services/services"

/**
 * Each of the three public entry points has the same signature and passes its arguments unchanged
 * to QimoyiScreen.
 */
@Composable
fun DiscoverQimoyiQimoyiQimoyiPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    QimoyiScreen(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun DiscoverQimoyiPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    QimoyiScreen(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun QimoyiPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    QimoyiScreen(params = params, onBack = onBack, onNavigate = onNavigate)
}

/**
 * Holds all page state, and the local functions below read and write that state directly, so their
 * call order matters: register before navigating to the cashier, and unregister on every path that
 * ends a purchase.
 */
@Composable
private fun QimoyiScreen(
    params: Map<String, Any?>,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit,
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val safeBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    val scrollState = rememberScrollState()
    val bannerState = rememberPagerState(pageCount = { QimoyiBanners.size })
    // Starts at the fallback item so that buying works even before initQimoyi finishes or if it
    // fails.
    var qmyItem by remember { mutableStateOf(FallbackQimoyiItems[1]) }
    // An empty order; cancelling and keeping the subscription both require id > 0, and cancelling
    // also requires orderNumber other than "0", so this default counts as no order.
    var order by remember { mutableStateOf(CashierOrderInfo()) }
    // "待付款" (awaiting payment) is the starting status and the only status under which an order is
    // cancelled or the subscription survives disposal.
    var tradeStatus by remember { mutableStateOf("待付款") }
    // Event name passed to EventUtil.on; blank means nothing is subscribed.
    var paymentCallbackKey by remember { mutableStateOf("") }
    // Value returned by EventUtil.on, passed back to EventUtil.off as null when blank.
    var paymentSubscriptionId by remember { mutableStateOf("") }
    // Kept in remembered state so the count survives the observer being re-created when the
    // lifecycle effect's keys change.
    var resumeCount by remember { mutableIntStateOf(0) }
    // Lets the Unit-keyed dispose block read the current order and status instead of the values
    // captured at first composition.
    val latestOrder by rememberUpdatedState(order)
    val latestTradeStatus by rememberUpdatedState(tradeStatus)

    // Calls EventUtil.off only when a key exists, but always blanks both fields, so repeated calls
    // are harmless.
    fun unregisterPaymentCallback() {
        if (paymentCallbackKey.isNotBlank()) {
            EventUtil.off(paymentCallbackKey, paymentSubscriptionId.ifBlank { null })
        }
        paymentCallbackKey = ""
        paymentSubscriptionId = ""
    }

    // Combines wall-clock millis with a random 0..9999 suffix, giving ids such as
    // "qimoyi-payment-<millis>-42".
    fun buildPaymentCallbackId(): String = "qimoyi-payment-${System.currentTimeMillis()}-${(0..9999).random()}"

    fun openRecords() {
        onNavigate(QIMOYI_RECORDS_ROUTE, emptyMap())
    }

    // Drops any earlier subscription first, so at most one handler is registered at a time.
    fun registerPaymentCallback(callbackId: String) {
        unregisterPaymentCallback()
        paymentCallbackKey = callbackId
        paymentSubscriptionId = EventUtil.on(callbackId) { payload ->
            val data = payload.asMap() ?: emptyMap()
            val status = data["tradeStatus"].asText()
            if (status.isNotBlank()) {
                tradeStatus = status
            }
            // Rebuilds the order from the event's map while carrying over the current order's pid.
            data["order"].asMap()?.let { order = CashierOrderInfo(it, order.pid) }
            // A false or missing success still counts as a purchase when the status is now "已完成"
            // (completed); otherwise the handler unsubscribes silently, with no toast and no
            // navigation.
            if (!data["success"].asBool() && tradeStatus != "已完成") {
                unregisterPaymentCallback()
                return@on
            }
            unregisterPaymentCallback()
            Uni.showSuccessToast("购买成功")
            // Waits 500 ms after the success toast before opening the records page.
            scope.launch {
                delay(500)
                onNavigate(QIMOYI_RECORDS_ROUTE, emptyMap())
            }
        }
    }

    // Acts only on a real order awaiting payment; in every other case it just unsubscribes.
    fun cancelOrderIfNeeded() {
        if (tradeStatus == "待付款" && order.id > 0L && order.orderNumber != "0") {
            scope.launch {
                runCatching {
                    withContext(Dispatchers.IO) {
                        // The qualified name resolves to the package-level function rather than
                        // this local function of the same name, and it receives a new state holder
                        // wrapping the current order.
                        cn.valrorio.discover.pages.discover.qimoyi.qimoyi.cancelOrderIfNeeded(mutableStateOf(order))
                    }
                }.onSuccess { response ->
                    if (responseCode(response) == 200 || responseCode(response) == 0) {
                        order = CashierOrderInfo()
                    }
                }.onFailure { logger.error("[Qimoyi] cancelOrder failed", it.message) }
                unregisterPaymentCallback()
            }
            return
        }
        unregisterPaymentCallback()
    }

    // Only the service list's second element is used; for example, a one-item list gives
    // getOrNull(1) == null, and the fallback is used instead.
    fun initQimoyi() {
        scope.launch {
            runCatching { paymentService.getQmyItems() }
                .onSuccess { items ->
                    qmyItem = items.getOrNull(1)?.takeIf { it.qmyId.isNotBlank() } ?: FallbackQimoyiItems[1]
                }
                .onFailure { logger.error("[Qimoyi] initQimoyi failed", it.message) }
        }
    }

    // A thrown error shows a modal, while a null or invalid order shows a toast; the loading
    // indicator is hidden on both paths.
    fun onBuy() {
        scope.launch {
            Uni.showLoading()
            runCatching {
                withContext(Dispatchers.IO) {
                    // A failed order comes back as null, and null is shown as "下单失败".
                    paymentService.unifiedQmyOrder(qmyItem)
                }
            }.onSuccess { info ->
                Uni.hideLoading()
                // Same validity test as cancelOrderIfNeeded: id above 0 and orderNumber not "0".
                if (info != null && info.id > 0L && info.orderNumber != "0") {
                    order = info
                    tradeStatus = "待付款"
                    // Subscribes before navigating, so the id passed to the cashier already has a
                    // handler registered under it.
                    val callbackId = buildPaymentCallbackId()
                    registerPaymentCallback(callbackId)
                    onNavigate(CASHIER_ROUTE, mapOf("order" to info.toRouteMap(), "type" to "QIMOYI", "callbackId" to callbackId))
                } else {
                    Uni.showToast("下单失败")
                }
            }.onFailure {
                Uni.hideLoading()
                logger.error("[Qimoyi] onBuy failed", it.message)
                Uni.showModal(content = "获取订单信息失败", showCancel = false, confirmText = "确定")
            }
        }
    }

    // Keyed on params, so the item is reloaded whenever the page receives a different params map.
    LaunchedEffect(params) {
        initQimoyi()
    }

    // Advances every 3 s to (currentPage + 1) % size; with four banners, page 3 wraps to page 0.
    LaunchedEffect(bannerState) {
        while (QimoyiBanners.size > 1) {
            delay(3000)
            val next = (bannerState.currentPage + 1) % QimoyiBanners.size
            bannerState.animateScrollToPage(next)
        }
    }

    // Any change to these keys disposes the effect and adds a fresh observer, so the handler
    // always sees current state.
    DisposableEffect(lifecycleOwner, paymentCallbackKey, paymentSubscriptionId, tradeStatus, order) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                resumeCount += 1
                // The first resume is the initial display of the page
                if (resumeCount > 1) {
                    cancelOrderIfNeeded()
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // On leaving, the subscription is kept only while a valid order is still awaiting payment;
    // otherwise it is removed.
    DisposableEffect(Unit) {
        onDispose {
            if (latestTradeStatus != "待付款" || latestOrder.id <= 0L) {
                unregisterPaymentCallback()
            }
        }
    }

    // The bottom bar is drawn over the content in this Box rather than placed in the column.
    Box(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_FFFFFF))) {
        Column(modifier = Modifier.fillMaxSize()) {
            NavBar(
                title = "漆膜仪",
                navBackgroundColor = colorResource(R.color.color_FFFFFF),
                titleColor = colorResource(R.color.color_333333),
                backIconColor = colorResource(R.color.color_333333),
                onBackClick = onBack,
                rightButton = {
                    Box(
                        modifier = Modifier
                            .height(44.dp)
                            .pressEffectClickable(
                                PressPosition.Right,
                                setOf(PressSide.Left),
                                15.dp,
                                onClick = ::openRecords,
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("购买记录", color = colorResource(R.color.color_333333), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    }
                },
            )

            Box(modifier = Modifier.weight(1f)) {
                // The bottom padding equals the bar's 54 dp plus the navigation inset, so the last
                // image can scroll clear of the overlaid bar.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(scrollState)
                        .padding(bottom = safeBottom + 54.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    QimoyiTitleBar()
                    HorizontalPager(state = bannerState, modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp)) { page ->
                        AsyncImage(
                            model = QimoyiBanners[page],
                            contentDescription = null,
                            modifier = Modifier.fillMaxWidth(),
                            contentScale = ContentScale.FillWidth,
                        )
                    }
                    // Reads the pager's currentPage, so the dots recompose as the banner moves.
                    QimoyiPagerIndicator(
                        currentPage = bannerState.currentPage,
                        pageCount = QimoyiBanners.size,
                        modifier = Modifier.align(Alignment.CenterHorizontally).padding(bottom = 8.dp),
                    )
                    QimoyiContentImages.forEach { image ->
                        AsyncImage(
                            model = image,
                            contentDescription = null,
                            modifier = Modifier.fillMaxWidth(),
                            contentScale = ContentScale.FillWidth,
                        )
                    }
                    // The title bar appears again after the last content image.
                    QimoyiTitleBar()
                }
            }
        }

        QimoyiBottomBar(
            bottomSafe = safeBottom,
            onCustomer = { onNavigate(USER_SERVICE_ROUTE, emptyMap()) },
            onBuy = { onBuy() },
            modifier = Modifier
                .align(Alignment.BottomCenter),
        )
    }
}

@Composable
private fun QimoyiTitleBar() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .background(colorResource(R.color.color_C40000)),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "示例平台&果欧官方合作 正品直购",
            color = Color.White,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * The current page's dot is widened to 14 dp; the others stay 6 dp squares, all with 6 dp rounded
 * corners.
 */
@Composable
private fun QimoyiPagerIndicator(currentPage: Int, pageCount: Int, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An index outside 0 until pageCount highlights no dot.
        repeat(pageCount) { index ->
            Box(
                modifier = Modifier
                    .size(if (index == currentPage) 14.dp else 6.dp, 6.dp)
                    .background(
                        if (index == currentPage) colorResource(R.color.color_C40000) else colorResource(R.color.color_C4C4C4),
                        RoundedCornerShape(6.dp),
                    ),
            )
        }
    }
}

/**
 * The height grows by the inset while the bottom padding keeps the buttons inside the top 54 dp,
 * above the navigation bar.
 */
@Composable
private fun QimoyiBottomBar(
    bottomSafe: Dp,
    onCustomer: () -> Unit,
    onBuy: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(54.dp + bottomSafe)
            .shadow(elevation = 5.dp, spotColor = colorResource(R.color.color_DCDCDC))
            .background(colorResource(R.color.color_FFFFFF))
            .padding(bottom = bottomSafe),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier
                .width(65.dp)
                .height(45.dp)
                .clickable { onCustomer() },
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Image(
                painter = painterResource(R.drawable.my_services),
                contentDescription = null,
                modifier = Modifier.size(25.dp),
                contentScale = ContentScale.Fit,
            )
            Text("客服", color = colorResource(R.color.color_8B8B8B), fontSize = 11.sp, lineHeight = 11.sp)
        }
        // Takes all width left after the 65 dp service column and the 15 dp trailing spacer.
        Row(
            modifier = Modifier
                .weight(1f)
                .height(45.dp)
                .background(colorResource(R.color.color_C40000), RoundedCornerShape(25.dp))
                .clickable { onBuy() },
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("立即购买", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(modifier = Modifier.width(15.dp))
    }
}

/**
 * Converts any map's keys to strings, so mapOf(1 to "a") becomes {"1"="a"}; anything that is not a
 * map gives null.
 */
private fun Any?.asMap(): Map<String, Any?>? = (this as? Map<*, *>)?.entries?.associate { "${it.key}" to it.value }

/**
 * Numbers and booleans become their toString text, for example 3 becomes "3"; null and other types
 * give the default.
 */
private fun Any?.asText(defaultValue: String = ""): String = when (this) {
    null -> defaultValue
    is String -> this
    is Number, is Boolean -> toString()
    else -> defaultValue
}

/**
 * A nonzero number is true after toInt, so 2 gives true and 0.4 gives false; only the strings
 * "true" and "1" are true, and null or other types give the default.
 */
private fun Any?.asBool(defaultValue: Boolean = false): Boolean = when (this) {
    is Boolean -> this
    is Number -> toInt() != 0
    is String -> this == "true" || this == "1"
    else -> defaultValue
}
