/*
 * Shows a screen that lists the current user's shops from the "market/get/shops" endpoint, lets
 * the user toggle each row, and reports the chosen shops back before closing. The four public
 * entry composables forward their arguments unchanged to BookCommonMarketsMarketsPage. That
 * composable reads the route params in a LaunchedEffect, keeps the title, event name, shop id and
 * preselected markets in remembered state, and then calls loadShops to fill shopList. The confirm
 * bar and the nav button both end in emitResult, which fires the event when a name is set and then
 * calls back. Loose converters such as asString, asLong, asMap and extractRecordArray turn maps,
 * lists, JSON values and JSON text into typed values with defaults.
 */
package cn.valrorio.book.pages.book.common.markets

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger

import coil.compose.AsyncImage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Used when the params carry no title, or only whitespace.
 */
private const val DEFAULT_TITLE = "选择店铺"

/**
 * Fill colour of the rounded confirm button in BottomConfirmBar.
 */
private val ConfirmRed = Color(0xFFC40000)

/**
 * Markets, MarketsPage, CommonMarketsPageBuilder and CommonMarketsPage all render the same screen,
 * so a change to the page needs to be made only in BookCommonMarketsMarketsPage.
 */
@Composable
fun Markets(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {}
) {
    BookCommonMarketsMarketsPage(params = params, modifier = modifier, onBack = onBack)
}

@Composable
fun MarketsPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {}
) {
    BookCommonMarketsMarketsPage(params = params, modifier = modifier, onBack = onBack)
}

@Composable
fun CommonMarketsPageBuilder(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {}
) {
    BookCommonMarketsMarketsPage(params = params, modifier = modifier, onBack = onBack)
}

@Composable
fun CommonMarketsPage(params: Map<String, Any?> = emptyMap(), modifier: Modifier = Modifier, onBack: () -> Unit = {}) {
    BookCommonMarketsMarketsPage(params = params, modifier = modifier, onBack = onBack)
}

@Composable
fun BookCommonMarketsMarketsPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {}
) {
    val scope = rememberCoroutineScope()
    val logger = remember { Logger("BookCommonMarketsMarketsPage") }
    // The effect and the click lambdas read backState.value when they run, so they call the latest
    // onBack even if recomposition passes in a new lambda.
    val backState = rememberUpdatedState(onBack)

    val density = LocalDensity.current
    // Converts the navigation bar's bottom inset from pixels to dp using the current density.
    val bottomInset = with(density) { WindowInsets.navigationBars.getBottom(this).toDp() }
    val rawBottomPadding = bottomInset
    // With no navigation bar inset, the button still keeps 10dp below it. Otherwise it keeps the
    // full inset, so it stays above the system bar.
    val safeBottomPadding = if (rawBottomPadding <= 0.dp) 10.dp else rawBottomPadding
    // Bar height is 54dp plus the inset, or plus 20dp when there is none. For example, a 24dp
    // inset gives 78dp and a zero inset gives 74dp.
    val confirmHeight = 54.dp + (if (rawBottomPadding > 0.dp) rawBottomPadding else 20.dp)

    val title = remember { mutableStateOf(DEFAULT_TITLE) }
    val event = remember { mutableStateOf("") }
    // Stays 0 when neither shopId nor marketId gives a number; loadShops still sends it as
    // marketId.
    val shopId = remember { mutableStateOf(0L) }
    val selectedMarkets = remember { mutableStateOf<List<MarketChoice>>(emptyList()) }
    val shopList = remember { mutableStateOf<List<MarketShopItem>>(emptyList()) }

    // Keyed on params, so a new params value restarts the effect. That cancels any loadShops still
    // running and parses the params again.
    LaunchedEffect(params) {
        val unwrappedParams = unwrapMarketsParams(params)
        // unwrapMarketsParams returns the same instance only when there is no usable nested
        // "params" map. So an empty outer map fails here, but a nested map passes even when it is
        // empty.
        if (unwrappedParams === params && params.isEmpty()) {
            Uni.showFailToast("参数错误")
            backState.value()
            return@LaunchedEffect
        }

        // The title is trimmed before the blank check, so a value such as "  " falls back to
        // DEFAULT_TITLE.
        title.value = asString(unwrappedParams["title"]).trim().ifBlank { DEFAULT_TITLE }
        // "callbackId" is the fallback key for the event name. If both are blank, emitResult only
        // navigates back and fires nothing.
        event.value = asString(unwrappedParams["event"]).ifBlank { asString(unwrappedParams["callbackId"]) }
        // A shopId of 0 or less, or one that is missing or unparsable, falls back to marketId. For
        // example, shopId "0" with marketId 7 gives 7.
        shopId.value = asLong(unwrappedParams["shopId"]).takeIf { it > 0 } ?: asLong(unwrappedParams["marketId"])
        // These are only the preselected ids. parseShopList uses them to set each fetched row's
        // selected flag.
        selectedMarkets.value = parseMarketChoiceList(unwrappedParams["markets"])
        loadShops(logger, shopList, shopId, selectedMarkets)
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0))
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.color_F0F0F0))
        ) {
            // The right button reports an empty selection and closes the screen, whatever rows are
            // toggled.
            NavBar(
                title = title.value,
                onBackClick = backState.value,
                rightButton = {
                    MarketsNavClearButton(
                        onClick = {
                            emitResult(event, backState, emptyList())
                        }
                    )
                }
            )

            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(top = 5.dp)
                    .background(colorResource(R.color.color_F0F0F0))
            ) {
                // The same placeholder shows while loading, after a failed or non-200 response,
                // and when the account id is not positive.
                if (shopList.value.isEmpty()) {
                    item {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(40.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = "暂无数据",
                                color = colorResource(R.color.color_999999),
                                fontSize = displayService.getFontSize(12f).sp
                            )
                        }
                    }
                } else {
                    // The key joins storeId with the position, so repeated storeIds in a response
                    // still give unique keys. For example, storeId 12 at index 3 gives "12-3".
                    itemsIndexed(shopList.value, key = { index, item -> shopKey(index, item) }) { index, item ->
                        MarketShopRow(
                            item = item,
                            showDivider = index != shopList.value.lastIndex,
                            onClick = {
                                shopList.value = shopList.value.toMutableList().apply {
                                    // Builds a new list with a toggled copy of one row and assigns
                                    // it. MutableState only notices a new value, so changing the
                                    // item in place would not redraw the row.
                                    this[index] = this[index].copy(selected = !this[index].selected)
                                }
                            }
                        )
                    }
                }

                // The hint footer is always the last list item, after either the rows or the
                // placeholder.
                item {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 16.dp)
                            .background(colorResource(R.color.color_F0F0F0)),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = "以上展示的是近期交易的店铺，输入更多店铺关键词才能获取更完整的店铺列表",
                            color = colorResource(R.color.color_999999),
                            fontSize = displayService.getFontSize(12f).sp,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.padding(horizontal = 20.dp)
                        )
                    }
                }
            }
        }

        // Declared after the Column inside the Box, so it is drawn over the lower edge of the
        // screen content.
        BottomConfirmBar(
            modifier = Modifier.align(Alignment.BottomCenter),
            height = confirmHeight,
            bottomPadding = safeBottomPadding,
            onClick = {
                confirmSelected(scope, shopList, event, backState)
            }
        )
    }
}

/**
 * Fixed 80 by 44dp touch target in the nav bar's right slot; the caller decides what a click does.
 */
@Composable
private fun MarketsNavClearButton(onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .padding(end = 10.dp)
            .width(80.dp)
            .height(44.dp)
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "全部店铺",
            color = colorResource(R.color.color_333333),
            fontSize = displayService.getFontSize(16f).sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }
}

/**
 * A 60dp white row with the shop portrait, the name and owner line, and a toggle icon. The divider
 * sits inside the text column, so it starts after the portrait.
 */
@Composable
internal fun MarketShopRow(
    item: MarketShopItem,
    showDivider: Boolean,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .padding(start = 20.dp)
                .size(40.dp)
                .clip(RoundedCornerShape(5.dp))
                .border(0.5.dp, colorResource(R.color.color_DCDCDC), RoundedCornerShape(5.dp))
                .background(colorResource(R.color.color_F0F0F0)),
            contentAlignment = Alignment.Center
        ) {
            // A blank portrait becomes a null model, so Coil shows the fallback painter. Loading
            // and failure show the same portrait drawable.
            AsyncImage(
                model = item.storePortrait.ifBlank { null },
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                placeholder = painterResource(R.drawable.portrait),
                error = painterResource(R.drawable.portrait),
                fallback = painterResource(R.drawable.portrait),
                contentScale = ContentScale.Crop
            )
        }

        Column(
            modifier = Modifier
                .padding(start = 15.dp)
                .height(60.dp)
                .weight(1f)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = item.storeName,
                        color = colorResource(R.color.color_000000),
                        fontSize = displayService.getFontSize(16f).sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 17.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.fillMaxWidth(0.4667f)
                    )
                    Text(
                        text = "店铺创建人${item.ownerNickname}",
                        color = colorResource(R.color.color_A9A9A9),
                        fontSize = displayService.getFontSize(12f).sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(top = 2.5.dp)
                    )
                }
                // Only the drawable changes with item.selected; the click handler is on the whole
                // row.
                Image(
                    painter = painterResource(if (item.selected) R.drawable.toggle_check else R.drawable.toggle_bg),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(end = 25.dp)
                        .size(20.dp)
                )
            }
            // The caller passes false for the last row, so no line is drawn under it.
            if (showDivider) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(0.5.dp)
                        .background(colorResource(R.color.color_DCDCDC))
                )
            }
        }
    }
}

/**
 * The caller supplies height, which already includes the inset. bottomPadding keeps the 42dp
 * button above the navigation bar inside that height.
 */
@Composable
private fun BottomConfirmBar(
    modifier: Modifier = Modifier,
    height: Dp,
    bottomPadding: Dp,
    onClick: () -> Unit
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(0.5.dp)
                .background(colorResource(R.color.color_DCDCDC))
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp, bottom = bottomPadding),
            contentAlignment = Alignment.TopCenter
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.87f)
                    .height(42.dp)
                    .background(ConfirmRed, RoundedCornerShape(21.dp))
                    .clickable { onClick() },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "确定",
                    color = Color.White,
                    fontSize = displayService.getFontSize(18f).sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/**
 * Runs in the composition's scope, so leaving the screen within the 100ms delay cancels the job
 * and nothing is emitted. The list is read after the delay, so it reflects the state at that
 * moment, not at the click.
 */
private fun confirmSelected(
    scope: CoroutineScope,
    shopList: MutableState<List<MarketShopItem>>,
    event: MutableState<String>,
    onBack: State<() -> Unit>
) {
    scope.launch {
        delay(100)
        // Only storeId and storeName of the toggled rows go into the result, in list order.
        val selected = shopList.value
            .filter { it.selected }
            .map { MarketChoice(it.storeId, it.storeName) }
        emitResult(event, onBack, selected)
    }
}

/**
 * Shared by the confirm bar and the nav button. Each choice is converted with toRouteMap before
 * firing, and onBack runs whether or not an event was fired.
 */
private fun emitResult(
    event: MutableState<String>,
    onBack: State<() -> Unit>,
    selectedMarkets: List<MarketChoice>
) {
    if (event.value.isNotBlank()) {
        EventUtil.fire(event.value, selectedMarkets.map { it.toRouteMap() })
    }
    onBack.value()
}

private suspend fun loadShops(
    logger: Logger,
    shopList: MutableState<List<MarketShopItem>>,
    shopId: MutableState<Long>,
    selectedMarkets: MutableState<List<MarketChoice>>
) {
    // A missing user, or one whose lookup threw, gives an id of 0 or less. The list is then
    // cleared with no request and no message.
    val accountId = resolveUserId()
    if (accountId <= 0) {
        shopList.value = emptyList()
        return
    }
    try {
        // The loading indicator is hidden on both the success path and the exception path, so it
        // is never left showing.
        Uni.showLoading("加载中...")
        // The post runs on the IO dispatcher, and the result comes back to the caller's context,
        // where shopList is assigned.
        val res = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "market/get/shops",
                mapOf(
                    "userId" to accountId,
                    "marketId" to shopId.value
                )
            )
        }
        Uni.hideLoading()
        // Any code other than 200 leaves the current list untouched and shows nothing.
        if (responseCode(res) == 200) {
            // Rows whose storeId is among the preselected markets start out selected.
            shopList.value = parseShopList(res["data"], selectedMarkets.value)
        }
    } catch (e: Exception) {
        Uni.hideLoading()
        logger.error("[Markets] loadShops failed", e.message.orEmpty())
        Uni.showFailToast("网络异常，请稍后再试")
    }
}

/**
 * Any Throwable from the user lookup maps to 0, which loadShops treats as no user.
 */
private fun resolveUserId(): Long {
    return try {
        asLong(userService.getUser().userId)
    } catch (_: Throwable) {
        0L
    }
}

private fun shopKey(index: Int, item: MarketShopItem): Any {
    return "${item.storeId}-$index"
}

private fun parseShopList(source: Any?, selectedMarkets: List<MarketChoice>): List<MarketShopItem> {
    // Accepts any shape that extractRecordArray understands. Records with a storeId that is
    // missing, unparsable or not positive are dropped.
    return extractRecordArray(source).mapNotNull fn@{ item ->
        val storeId = asLong(item["storeId"])
        if (storeId <= 0) return@fn null
        val storeName = asString(item["storeName"])
        val storePortrait = asString(item["storePortrait"])
        val owner = asMap(item["owner"])

        val shop = MarketShopItem(
            storeId = storeId,
            storeName = storeName,
            storePortrait = storePortrait,
            ownerNickname = owner?.get("nickname")?.let(::asString).orEmpty()
                .ifBlank { asString(item["nickname"]) },
            selected = selectedMarkets.any { it.storeId == storeId }
        )
        shop
    }
}

/**
 * Same id rule as parseShopList. Duplicates are kept, since membership is checked later with any.
 */
private fun parseMarketChoiceList(source: Any?): List<MarketChoice> {
    val list = mutableListOf<MarketChoice>()
    for (item in extractRecordArray(source)) {
        val storeId = asLong(item["storeId"])
        if (storeId <= 0) continue
        list += MarketChoice(
            storeId = storeId,
            storeName = asString(item["storeName"])
        )
    }
    return list
}

// Route params may arrive wrapped in a nested "params" entry.
private fun unwrapMarketsParams(params: Map<String, Any?>): Map<String, Any?> {
    // The nested entry may be a Map, a JSONObject or JSON object text. Otherwise the original
    // instance is returned, which the caller compares by identity.
    return asMap(params["params"]) ?: params
}

private fun responseCode(res: Map<String, Any?>): Int {
    // "code" is used when it parses. Otherwise "status" serves as the default, and if neither
    // parses the result is 0. For example, {"status":"200"} gives 200, while code 500 with status
    // 200 gives 500.
    return asInt(res["code"], asInt(res["status"]))
}

private fun extractRecordArray(source: Any?): List<Map<String, Any?>> {
    // A map is unwrapped through its "data" entry recursively, so {"data":{"data":[...]}} yields
    // the inner list. A map without "data" yields nothing.
    return when (source) {
        null -> emptyList()
        is Map<*, *> -> {
            val map = asMap(source) ?: emptyMap()
            if (map.containsKey("data")) {
                extractRecordArray(map["data"])
            } else {
                emptyList()
            }
        }
        is List<*> -> source.mapNotNull { asMap(it) }
        is Array<*> -> source.mapNotNull { asMap(it) }
        is org.json.JSONArray -> {
            val result = mutableListOf<Map<String, Any?>>()
            // JSONArray is read by index with opt, and non-object elements are skipped.
            for (i in 0 until source.length()) {
                val item = asMap(source.opt(i))
                if (item != null) result += item
            }
            result
        }
        is org.json.JSONObject -> extractRecordArray(asMap(source))
        is String -> {
            val text = source.trim()
            if (text.isBlank()) return emptyList()
            when {
                // Only text starting with "[" or "{" is parsed. A parse failure gives an empty
                // list rather than an exception.
                text.startsWith("[") -> runCatching { extractRecordArray(org.json.JSONArray(text)) }.getOrElse { emptyList() }
                text.startsWith("{") -> runCatching { extractRecordArray(org.json.JSONObject(text)) }.getOrElse { emptyList() }
                else -> emptyList()
            }
        }
        else -> emptyList()
    }
}

private fun asString(value: Any?, default: String = ""): String {
    // JSONObject.NULL counts as null. Maps, lists and other objects return the default instead of
    // their toString.
    if (value == null || value == org.json.JSONObject.NULL) return default
    return when (value) {
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> default
    }
}

/**
 * Numbers are truncated, so 1.9 gives 1. "12" gives 12, "1.5" gives the default, and true gives 1.
 */
private fun asLong(value: Any?, default: Long = 0L): Long {
    if (value == null || value == org.json.JSONObject.NULL) return default
    return when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: default
        is Boolean -> if (value) 1L else 0L
        else -> default
    }
}

/**
 * Same rules as asLong, but Number.toInt keeps only the low 32 bits of a larger Long.
 */
private fun asInt(value: Any?, default: Int = 0): Int {
    if (value == null || value == org.json.JSONObject.NULL) return default
    return when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: default
        is Boolean -> if (value) 1 else 0
        else -> default
    }
}

/**
 * Keys are turned into strings. JSONObject values are taken as opt returns them, so nested JSON
 * stays unconverted. A string must start with "{", and a failed parse gives null.
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> value.entries.associate { "${it.key}" to it.value }
        is org.json.JSONObject -> value.keys().asSequence().associateWith { value.opt(it) }
        is String -> {
            val text = value.trim()
            if (!text.startsWith("{")) return null
            runCatching { asMap(org.json.JSONObject(text)) }.getOrNull()
        }
        else -> null
    }
}
