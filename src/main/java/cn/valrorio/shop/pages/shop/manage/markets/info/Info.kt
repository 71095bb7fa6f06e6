/*
 * Shows the details of one shop inside a market and lets a market admin remove that shop from the
 * market. Page state starts from the navigation params, which the loose parsers at the end of the
 * file convert; when no market id arrives, the current shop from shopService is used instead. The
 * rows show the owner's name, the owner's phone and the stock count, and tapping a row copies its
 * value or dials the owner. Deletion runs confirmDelete, then deleteShop, and both share the del
 * flag, which blocks a second request and disables the delete button while one is running.
 */
package cn.valrorio.shop.pages.shop.manage.markets.info

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.R

import coil.compose.AsyncImage

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject

@Composable
fun ShopManageMarketsInfoPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val logger = remember { Logger("ShopManageMarketsInfoPage") }
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()

    // Holds the shop being shown. It starts as an empty default and is replaced once by
    // loadPageData when the params carry an "info" entry.
    val info = remember { mutableStateOf(MarketShopInfo()) }
    // Holds the market's id and the viewer's role. isAdmin is read from it on every recomposition,
    // so the delete button appears after loadPageData fills this state.
    val marketShop = remember { mutableStateOf(CurrentMarketInfo()) }
    val del = remember { mutableStateOf(false) }
    val role = marketShop.value.storeRole
    val isAdmin = role == "管理员" || role == "管理者"

    // Keyed on params, so new params reload the state. Stale values are not cleared first: a key
    // missing from the new params leaves the previous value in place.
    LaunchedEffect(params) {
        loadPageData(params, info, marketShop)
    }

    DisposableEffect(Unit) {
        onDispose { }
    }

    val pageBg = colorResource(R.color.color_F0F0F0)
    Box(modifier = Modifier.fillMaxSize().background(pageBg)) {
        // The scroll column is drawn first and the back button Box is drawn after it, so the
        // button stays above the content while it scrolls underneath.
        Column(modifier = Modifier.fillMaxSize().verticalScroll(scrollState).background(pageBg)) {
            HeaderArea(info = info.value, borderColor = colorResource(R.color.color_DCDCDC))

            Column(
                modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF))
            ) {
                MarketInfoRow(
                    label = "店铺创建人",
                    value = info.value.owner.nickname,
                    textColor = colorResource(R.color.color_000000),
                    borderColor = colorResource(R.color.color_F0F0F0),
                    onClick = { copyText(logger, info.value.owner.nickname) }
                )
                // The row copies the phone number when tapped. The trailing image has its own
                // clickable, so a tap on the image dials the owner instead of copying.
                MarketInfoRow(
                    label = "店铺创建人电话",
                    value = info.value.owner.phone,
                    textColor = colorResource(R.color.color_000000),
                    borderColor = colorResource(R.color.color_F0F0F0),
                    onClick = { copyText(logger, info.value.owner.phone) },
                    trailing = {
                        Image(
                            painter = painterResource(id = R.drawable.call_phone),
                            contentDescription = null,
                            modifier = Modifier
                                .padding(start = 15.dp)
                                .size(width = 60.dp, height = 20.dp)
                                .clickable  { callOwner(info, logger) },
                            contentScale = ContentScale.Fit
                        )
                    }
                )
                MarketInfoRow(
                    label = "店铺在售车辆",
                    value = "${info.value.stockCount}辆",
                    textColor = colorResource(R.color.color_000000),
                    borderColor = colorResource(R.color.color_F0F0F0)
                )
            }

            if (isAdmin) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 40.dp)
                        .height(50.dp)
                        .background(colorResource(R.color.color_FFFFFF))
                        .clickable(enabled = !del.value) {
                            // The click is disabled while del is true, and confirmDelete checks
                            // del again itself.
                            confirmDelete(del, info, scope, marketShop, onBack, logger)
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "删除店铺",
                        color = colorResource(R.color.color_333333),
                        fontSize = displayService.getFontSize(15f).sp
                    )
                }
            }
        }

        // Back Button
        Box(
            modifier = Modifier
                .align(Alignment.TopStart)
                .fillMaxWidth()
                .statusBarsPadding()
                .height(44.dp)
        ) {
            Box(
                modifier = Modifier.size(44.dp).clickable  { onBack() },
                contentAlignment = Alignment.Center
            ) {
                Icon(symbol = "\ueab4", iconSize = 20f, iconColor = Color.White)
            }
        }
    }
}

@Composable
private fun HeaderArea(
    info: MarketShopInfo,
    borderColor: Color
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(162.5.dp)
    ) {
        // The background image fills the top 125dp of a 162.5dp box. The grey background shows
        // wherever no image is drawn.
        AsyncImage(
            model = info.storeBg,
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .height(125.dp)
                .background(colorResource(R.color.color_C4C4C4)),
            contentScale = ContentScale.Crop
        )
        // The portrait sits at top 108dp and is 55dp tall, so it ends at 163dp. It overlaps the
        // bottom 17dp of the background image and runs into the white strip below it, up to the
        // box edge.
        AsyncImage(
            model = info.storePortrait,
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 108.dp, end = 20.dp)
                .size(55.dp)
                .clip(RoundedCornerShape(5.dp))
                .border(width = 0.5.dp, color = borderColor, shape = RoundedCornerShape(5.dp))
                .background(colorResource(R.color.color_F0F0F0)),
            contentScale = ContentScale.Crop
        )
    }
}

@Composable
private fun MarketInfoRow(
    label: String,
    value: String,
    textColor: Color,
    borderColor: Color,
    onClick: (() -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(35.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .let { base ->
                if (onClick != null) base.clickable  { onClick() } else base
            }
            .border(width = 0.5.dp, color = borderColor),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label and value each have a fixed width of 100dp and are cut to one line with an
        // ellipsis, so long values are cut off visually even though the copy action uses the full
        // text.
        Text(
            text = label,
            modifier = Modifier
                .padding(start = 15.dp)
                .width(100.dp),
            color = textColor,
            fontSize = displayService.getFontSize(14f).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Text(
            text = value,
            modifier = Modifier
                .padding(start = 20.dp)
                .width(100.dp),
            color = textColor,
            fontSize = displayService.getFontSize(14f).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        trailing?.invoke()
    }
}

/**
 * Params are applied first. The shop service is queried only when the market id is still not
 * positive after that, so a valid "shop" param always takes priority.
 */
private suspend fun loadPageData(
    params: Map<String, Any?>,
    info: MutableState<MarketShopInfo>,
    marketShop: MutableState<CurrentMarketInfo>
) {
    params.asMarketShopInfoOrNull("info")?.let { info.value = it }
    params.asCurrentMarketInfoOrNull("shop")?.let { marketShop.value = it }

    if (marketShop.value.storeId > 0L) return

    val shop = shopService.getCurrentShop()
    // If there is no current shop, marketShop keeps its default id of 0. deleteShop then rejects
    // any delete as invalid data.
    if (shop != null) {
        marketShop.value = CurrentMarketInfo(storeId = shop.storeId.toLong(), storeRole = shop.storeRole)
    }
}

/**
 * The text is trimmed before both the blank check and the copy, so the toast and the clipboard
 * hold the same value. For example, " 138 " is copied as "138".
 */
private fun copyText(logger: Logger, text: String) {
    val value = text.trim()
    if (value.isBlank()) {
        Uni.showToast("暂无内容")
        return
    }

    // A failure in either the clipboard call or the success toast is logged and reported as a copy
    // failure.
    runCatching {
        Uni.setClipboardData(value)
        Uni.showSuccessToast("$value 已复制")
    }.onFailure { error ->
        logger.error("[MarketInfo] copy text error", error.message ?: "")
        Uni.showFailToast("复制失败")
    }
}

private fun callOwner(info: MutableState<MarketShopInfo>, logger: Logger) {
    // The phone number is read from state when the image is tapped, not when the row is composed,
    // so the latest loaded value is dialed.
    val phone = info.value.owner.phone.trim()
    if (phone.isBlank()) {
        Uni.showToast("暂无电话号码")
        return
    }

    runCatching {
        Uni.makePhoneCall(phone)
    }.onFailure { error ->
        logger.error("[MarketInfo] make call error", error.message ?: "")
        Uni.showFailToast("拨打失败，请稍后再试")
    }
}

private fun confirmDelete(
    del: MutableState<Boolean>,
    info: MutableState<MarketShopInfo>,
    scope: CoroutineScope,
    marketShop: MutableState<CurrentMarketInfo>,
    onBack: () -> Unit,
    logger: Logger
) {
    // This guard returns before the modal opens, so no second dialog appears while a deletion is
    // still in flight.
    if (del.value) return
    Uni.showModal(
        title = "提示",
        content = "确定删除${info.value.storeName}吗？\n注：删除后此店铺将被系统强制移出此市场。",
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定"
    ) { result ->
        if (result.confirm) {
            // Runs only on confirm. A cancel, or a dismissal without confirm, does nothing.
            deleteShop(
                scope = scope,
                del = del,
                info = info,
                marketShop = marketShop,
                onBack = onBack,
                logger = logger
            )
        }
    }
}

private fun deleteShop(
    scope: CoroutineScope,
    del: MutableState<Boolean>,
    info: MutableState<MarketShopInfo>,
    marketShop: MutableState<CurrentMarketInfo>,
    onBack: () -> Unit,
    logger: Logger
) {
    // The modal callback can run after a deletion has already started, so del is checked again
    // here.
    if (del.value) return
    // All three ids must be positive. Zero is the default when a value is missing or cannot be
    // parsed, so this catches params that never loaded as well as a market that could not be
    // resolved.
    if (userService.user.userId <= 0L || info.value.storeId <= 0L || marketShop.value.storeId <= 0L) {
        Uni.showFailToast("数据异常，请稍后再试")
        return
    }

    // del is set before the coroutine launches, so a second tap in the same frame is already
    // blocked and the button is disabled right away.
    del.value = true
    Uni.showLoading("正在删除")
    scope.launch {
        try {
            // The ids are read from state when the request is built inside the coroutine.
            val response = httpManager.post<Map<String, Any?>>("market/del/shop", mapOf(
                "userId" to userService.user.userId,
                "shopId" to info.value.storeId,
                "marketId" to marketShop.value.storeId
            ))
            // responseCode reads "code", or "status" if "code" is absent. A body with neither
            // gives 0 and is treated as a failure. The return still runs the finally block, which
            // hides the loading indicator and resets del.
            if (response.responseCode() != 200) {
                Uni.showFailToast(response.responseMsg("删除失败"))
                return@launch
            }

            // Fires "markets.init" with a refresh flag before leaving this page. This runs only
            // after a 200 response.
            EventUtil.fire("markets.init", mapOf("refresh" to true))
            Uni.showSuccessToast("删除成功")
            // Waits one second after the success toast, then calls onBack. If the scope is
            // cancelled during this wait, onBack is skipped.
            delay(1000)
            onBack()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving the page is not reported as a network
            // error. The finally block still runs.
            throw e
        } catch (e: Exception) {
            logger.error("[MarketInfo] delete shop error", e.message ?: "")
            Uni.showFailToast("网络异常，请稍后再试")
        } finally {
            // Runs on every path (success, failure code, exception or cancellation), so the
            // loading indicator and the del flag are always reset.
            Uni.hideLoading()
            del.value = false
        }
    }
}

private fun Map<String, Any?>.asMarketShopInfoOrNull(key: String): MarketShopInfo? {
    // Returns null when the key is missing or cannot be turned into a map, so the caller keeps its
    // current state. Fields inside the map that are missing or unparsable fall back to 0, an empty
    // string or a default owner.
    val map = this[key].asMap() ?: return null
    return MarketShopInfo(
        storeId = map["storeId"].asLong(),
        storeName = map["storeName"].asString(),
        storeBg = map["storeBg"].asString(),
        storePortrait = map["storePortrait"].asString(),
        stockCount = map["stockCount"].asInt(),
        owner = map["owner"].asMarketShopOwnerInfoOrNull() ?: MarketShopOwnerInfo()
    )
}

private fun Map<String, Any?>.asCurrentMarketInfoOrNull(key: String): CurrentMarketInfo? {
    val map = this[key].asMap() ?: return null
    return CurrentMarketInfo(
        storeId = map["storeId"].asLong(),
        storeRole = map["storeRole"].asString()
    )
}

private fun Any?.asMarketShopOwnerInfoOrNull(): MarketShopOwnerInfo? {
    val map = asMap() ?: return null
    return MarketShopOwnerInfo(
        userId = map["userId"].asLong(),
        nickname = map["nickname"].asString(),
        phone = map["phone"].asString()
    )
}

/**
 * Accepts three shapes. A Map has its keys turned into strings. A JSONObject is copied key by key
 * using opt, so nested objects stay JSONObjects and are parsed later by their own asMap call. A
 * String is parsed as JSON, and text that is blank or not valid JSON gives null.
 */
private fun Any?.asMap(): Map<String, Any?>? = when (this) {
    is Map<*, *> -> entries.associate { (key, value) -> key.toString() to value }
    is JSONObject -> buildMap {
        val keys = keys()
        while (keys.hasNext()) {
            val key = keys.next()
            put(key, opt(key))
        }
    }
    is String -> {
        val text = this.trim()
        if (text.isBlank()) null else runCatching { JSONObject(text).asMap() }.getOrNull()
    }
    else -> null
}

/**
 * A string code also works. For example, {"status":"200"} gives 200, but {"code":0,"status":200}
 * gives 0, because a present "code" is used first.
 */
private fun Map<String, Any?>.responseCode(): Int = (get("code") ?: get("status")).asLong().toInt()

private fun Map<String, Any?>.responseMsg(defaultValue: String): String {
    val msg = get("msg").asString(defaultValue)
    // A "msg" that is missing, null, an object or blank falls back to defaultValue, and a numeric
    // msg is turned into its text.
    return msg.ifBlank { defaultValue }
}

/**
 * Numbers are truncated, so 1.9 gives 1. Strings must be whole integers after trimming, so "1.5"
 * gives the default. A Boolean gives 1 or 0, and anything else, including JSONObject.NULL, gives
 * the default.
 */
private fun Any?.asInt(default: Int = 0): Int = when (this) {
    is Number -> toInt()
    is String -> trim().toIntOrNull() ?: default
    is Boolean -> if (this) 1 else 0
    else -> default
}

/**
 * Works the same way as asInt but for Long. A string such as "abc" or "3.0" gives the default,
 * which is 0 unless one is passed, so the id checks in deleteShop reject it.
 */
private fun Any?.asLong(default: Long = 0L): Long = when (this) {
    is Number -> toLong()
    is String -> trim().toLongOrNull() ?: default
    is Boolean -> if (this) 1L else 0L
    else -> default
}

private fun Any?.asString(default: String = ""): String = when (this) {
    // JSONObject.NULL, which is what opt returns for explicit JSON nulls, is treated the same as a
    // Kotlin null. Numbers and Booleans are turned into text, for example 123 gives "123", while
    // maps and other objects give the default.
    null, JSONObject.NULL -> default
    is String -> this
    is Number, is Boolean -> toString()
    else -> default
}
