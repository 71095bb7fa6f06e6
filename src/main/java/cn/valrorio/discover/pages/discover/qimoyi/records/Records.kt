/*
 * Renders a purchase-record screen that loads the current user's records over HTTP and shows a
 * spinner, an empty message or one card per record, opening an order route when a card is tapped.
 * Three public page composables delegate to QimoyiRecordsScreen, which owns the list, loading,
 * finished and retry state and passes it to loadData. loadData runs fetchQimoyiRecords in the
 * screen's coroutine scope and, after a failure, calls itself again after a delay until the retry
 * limit is reached. A tap stores a request id and keeps its card highlighted until a
 * route-transition-finished event carrying that same id arrives.
 */
package cn.valrorio.discover.pages.discover.qimoyi.records

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.discover.R
import cn.valrorio.discover.services.asLong
import cn.valrorio.discover.services.asMap
import cn.valrorio.discover.services.asRecordList
import cn.valrorio.discover.services.asString
import cn.valrorio.discover.services.responseCode

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.util.concurrent.CancellationException

private val logger = Logger("DiscoverQimoyiRecords")

/**
 * Counts retries after the first attempt, so up to 21 requests are made; after the last failure
 * the screen is marked finished and, with no records, shows the empty message.
 */
private const val QIMOYI_RECORD_MAX_RETRY_COUNT = 20
/**
 * Pause between a failed attempt and the next, so the full run of 20 retries adds at least 10
 * seconds before giving up.
 */
private const val QIMOYI_RECORD_RETRY_DELAY_MS = 500L
private const val QIMOYI_RECORD_ORDER_ROUTE = "pages/discover/qimoyi/records/order"

/**
 * Each of the three public page composables passes its arguments unchanged to QimoyiRecordsScreen,
 * so they all render the same screen.
 */
@Composable
fun DiscoverQimoyiRecordsPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    QimoyiRecordsScreen(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

@Composable
fun QimoyiRecordsPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    QimoyiRecordsScreen(params, onBack, onNavigate)
}

@Composable
fun RecordsPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    QimoyiRecordsScreen(params, onBack, onNavigate)
}

@Composable
private fun QimoyiRecordsScreen(
    params: Map<String, Any>,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any>) -> Unit,
) {
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // The navigation-bar inset is read in pixels and converted to dp, then used as bottom content
    // padding so the last card can scroll clear of the system bar.
    val footerHeight = with(density) { WindowInsets.navigationBars.getBottom(density).toDp() }

    val recordList = remember { mutableStateOf<List<QimoyiRecordItem>>(emptyList()) }
    val isLoading = remember { mutableStateOf(false) }
    val isFinished = remember { mutableStateOf(false) }
    val retryCount = remember { mutableIntStateOf(0) }
    // Holds the stableKey of the card whose tap started navigation; an empty string means no card
    // is held highlighted.
    val pendingNavigationKey = remember { mutableStateOf("") }
    // Holds the id sent with the pending navigation; 0 means nothing is pending, and the listener
    // below ignores events whose id is 0.
    val pendingRouteRequestId = remember { mutableLongStateOf(0L) }

    // Runs on first composition and whenever params changes, though loading never reads params.
    // The work is launched in the remembered scope, so it is cancelled when the screen leaves
    // composition, not when this effect restarts.
    LaunchedEffect(params) {
        loadData(scope, isLoading, retryCount, recordList, isFinished)
    }

    // Clears the pressed highlight once the route transition we started has finished.
    DisposableEffect(Unit) {
        val subId = EventUtil.on("main.routeTransition.finished") { payload ->
            val event = payload.asMap()
            val requestId = event?.get("__routeTransitionRequestId").asLong()
            if (requestId != 0L && requestId == pendingRouteRequestId.longValue) {
                pendingNavigationKey.value = ""
                pendingRouteRequestId.longValue = 0L
            }
        }
        // Unsubscribing with the id returned by on stops the handler from writing this screen's
        // state after it leaves composition.
        onDispose { EventUtil.off(subId) }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
    ) {
        NavBar(
            title = "购买记录",
            navBackgroundColor = colorResource(R.color.color_FFFFFF),
            titleColor = colorResource(R.color.color_333333),
            backIconColor = colorResource(R.color.color_333333),
            onBackClick = onBack,
        )

        // Order matters: finished and empty shows the message, empty while loading shows the
        // spinner, and everything else shows the list. For example, during the delay before a
        // retry the list is empty, loading is false and finished is false, so the list branch
        // renders with only the footer spacer.
        when {
            isFinished.value && recordList.value.isEmpty() -> QimoyiRecordsEmpty(modifier = Modifier.weight(1f))
            recordList.value.isEmpty() && isLoading.value -> QimoyiRecordsLoading(modifier = Modifier.weight(1f))
            else -> LazyColumn(
                state = listState,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentPadding = PaddingValues(bottom = footerHeight),
            ) {
                items(
                    recordList.value,
                    key = { item -> item.stableKey },
                ) { record ->
                    QimoyiRecordCard(
                        item = record,
                        navigationPressed = pendingNavigationKey.value == record.stableKey,
                        onClick = {
                            val requestId = System.currentTimeMillis()
                            pendingNavigationKey.value = record.stableKey
                            pendingRouteRequestId.longValue = requestId
                            onNavigate(QIMOYI_RECORD_ORDER_ROUTE, record.rawData + mapOf("__routeTransitionRequestId" to requestId))
                        },
                    )
                }
                // Adds a fixed 15dp gap after the last card, on top of the inset padding.
                item(key = "records_footer") {
                    Spacer(modifier = Modifier.height(15.dp))
                }
            }
        }
    }
}

@Composable
private fun QimoyiRecordsEmpty(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_F0F0F0)),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "暂无购买记录",
            modifier = Modifier.padding(top = 100.dp),
            color = colorResource(R.color.color_606060),
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun QimoyiRecordsLoading(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_F0F0F0))
            .padding(top = 100.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.width(28.dp),
            color = colorResource(R.color.color_C40000),
            strokeWidth = 2.dp,
        )
    }
}

@Composable
internal fun QimoyiRecordCard(
    item: QimoyiRecordItem,
    navigationPressed: Boolean,
    onClick: () -> Unit,
) {
    // A status of "已签收" greys out the fee and turns the status text green.
    val isSigned = item.logistics.status == "已签收"
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()

    // Modifier order matters here. The first padding forms a margin outside the background,
    // clickable comes after the background so the inner padding area also responds to taps, and
    // indication is null because the background colour shows the pressed state instead.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 15.dp, top = 15.dp, end = 15.dp)
            .background(if (pressed || navigationPressed) colorResource(R.color.color_pressed) else colorResource(R.color.color_FFFFFF), RoundedCornerShape(3.dp))
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(horizontal = 15.dp, vertical = 10.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 5.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = item.body,
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 12.dp),
                color = colorResource(R.color.color_000000),
                fontSize = 17.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = "${item.totalFee}元",
                color = if (isSigned) colorResource(R.color.color_A9A9A9) else colorResource(R.color.color_C40000),
                fontSize = 17.sp,
                maxLines = 1,
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = item.payTime,
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 12.dp),
                color = colorResource(R.color.color_A9A9A9),
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // For "待发货" the card shows a fixed label with an icon instead of the raw status text.
            if (item.logistics.status == "待发货") {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "等待发货",
                        modifier = Modifier.padding(end = 2.dp),
                        color = colorResource(R.color.color_000000),
                        fontSize = 13.sp,
                    )
                    Icon("\uEAC3", iconSize = 14f, iconColor = colorResource(R.color.color_000000))
                }
            } else {
                Text(
                    text = item.logistics.status,
                    color = if (isSigned) colorResource(R.color.color_008000) else colorResource(R.color.color_000000),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Starts one fetch attempt unless another is already running. On success it stores the records and
 * marks the screen finished. On failure it either schedules another call to itself or, once
 * retries run out, marks the screen finished while keeping whatever list was already held.
 */
private fun loadData(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    retryCount: MutableIntState,
    recordList: MutableState<List<QimoyiRecordItem>>,
    isFinished: MutableState<Boolean>,
) {
    // This guard drops calls while an attempt is in flight, so repeated triggers never run two
    // requests at the same time.
    if (isLoading.value) return
    isLoading.value = true
    scope.launch {
        // The global loading overlay is shown only on the first attempt; retries run without
        // showing it again, while every attempt still hides it.
        if (retryCount.intValue == 0) Uni.showLoading()
        var shouldRetry = false
        // runCatching also catches coroutine cancellation, which is why the failure branch checks
        // for it and rethrows.
        runCatching {
            fetchQimoyiRecords()
        }.onSuccess { list ->
            recordList.value = list
            isFinished.value = true
            retryCount.intValue = 0
        }.onFailure { error ->
            if (error is CancellationException) {
                Uni.hideLoading()
                throw error
            }
            logger.error("[QimoyiRecords] load failed", error.message)
            // Worked example: the first failure moves retryCount from 0 to 1. The failure seen
            // with retryCount at 20 takes the else branch and finishes the screen.
            if (retryCount.intValue < QIMOYI_RECORD_MAX_RETRY_COUNT) {
                retryCount.intValue += 1
                shouldRetry = true
            } else {
                isFinished.value = true
            }
        }
        // Cleared before the delay so the recursive call gets past the guard at the top.
        isLoading.value = false
        Uni.hideLoading()
        if (shouldRetry) {
            delay(QIMOYI_RECORD_RETRY_DELAY_MS)
            // The retry reuses the same scope, so leaving the screen cancels both the delay and
            // any pending chain of retries.
            loadData(scope, isLoading, retryCount, recordList, isFinished)
        }
    }
}

/**
 * Returns an empty list without any request when the runtime user id is 0 or negative; loadData
 * treats this as success and shows the empty message. The network call runs on the IO dispatcher,
 * and the parsing after it runs on the caller's dispatcher.
 */
private suspend fun fetchQimoyiRecords(): List<QimoyiRecordItem> {
    val userId = userService.runtimeUserId
    if (userId <= 0) return emptyList()
    val response = withContext(Dispatchers.IO) {
        httpManager.post<Map<String, Any?>>(
            url = "qimoyiBuy/get/buyRecords",
            data = mapOf("userId" to userId),
        )
    }
    val code = response.responseCode()
    // Codes 200 and 0 are both accepted. Any other code throws with the server's msg, or a
    // fallback text when that is blank, and loadData counts it as a failed attempt.
    if (code != 200 && code != 0) {
        throw IllegalStateException(response["msg"].asString().ifBlank { "加载失败" })
    }
    return response["data"].asRecordList().map { it.toQimoyiRecordItem() }
}

@Suppress("UNCHECKED_CAST")
private fun Map<String, Any?>.toQimoyiRecordItem(): QimoyiRecordItem {
    val logistics = this["logistics"].asMap().orEmpty()
    return QimoyiRecordItem(
        id = (this["id"] ?: this["orderId"]).asString(),
        body = this["body"].asString(),
        totalFee = (this["totalFee"] ?: this["totalAmount"] ?: this["price"]).asString().ifBlank { "0" },
        payTime = (this["payTime"] ?: this["createTime"]).asString(),
        logistics = QimoyiRecordsLogistics(
            status = logistics["status"].asString(),
            rawData = logistics,
        ),
        rawData = this as Map<String, Any>,
    )
}
