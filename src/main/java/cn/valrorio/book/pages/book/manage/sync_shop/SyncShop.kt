package cn.valrorio.book.pages.book.manage.sync_shop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

private const val GET_SYNC_STATUS_API = "stores/get/syncStatus2"
private const val MODIFY_SYNC_STATUS_API = "stores/modify/syncStatus"
/**
 * Sent as "syncType" when reading status and as "type" when modifying, so both requests name the
 * same kind of sync.
 */
private const val SYNC_TYPE_BOOK = "账本"

@Composable
fun BookManageSyncShopPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val logger = remember { Logger("BookManageSyncShopPage") }
    val scope = rememberCoroutineScope()

    // Zero means no book has been resolved yet; onSyncClick ignores taps until the effect stores a
    // positive id here.
    var bookId by remember { mutableLongStateOf(0L) }
    var storesList by remember { mutableStateOf<List<SyncShopStoreItem>>(emptyList()) }
    var isLoading by remember { mutableStateOf(false) }
    // isLoading blocks toggles during the first load, and isOperating blocks a second toggle while
    // one request is still running.
    var isOperating by remember { mutableStateOf(false) }

    // Keyed on params, so a new params map reruns both the parsing and the load.
    LaunchedEffect(params) {
        // When a "param" entry exists it must convert to a map (a Map, a JSONObject or a JSON
        // string); otherwise the outer map is read. For example, {"param": "{\"bookId\":5}"}
        // yields paramMap {"bookId": 5}.
        val paramMap = if (params["param"] != null) asMap(params["param"]) ?: emptyMap() else params
        // A nested param that cannot be parsed, or that parses to an empty map, is treated as bad
        // input and the page is left.
        if (params["param"] != null && paramMap.isEmpty()) {
            Uni.showFailToast("页面参数错误")
            onBack()
            return@LaunchedEffect
        }

        // asLong accepts numbers, numeric strings and booleans; a missing or non-numeric value
        // becomes 0, which the check below rejects.
        val targetBookId = asLong(paramMap["bookId"], 0L)
        if (targetBookId <= 0L) {
            Uni.showFailToast("页面参数错误")
            onBack()
            return@LaunchedEffect
        }

        bookId = targetBookId
        loadData(
            logger = logger,
            isLoading = { isLoading = it },
            setStores = { storesList = it },
            targetBookId = targetBookId
        )
    }

    DisposableEffect(Unit) {
        onDispose { }
    }

    SyncShopContent(
        storesList = storesList,
        onBack = onBack,
        onSyncClick = { item ->
            if (isLoading || isOperating) return@SyncShopContent
            val currentBookId = bookId
            val currentUserId = userService.runtimeUserId
            if (currentBookId <= 0L || currentUserId <= 0L || item.storeId <= 0L) return@SyncShopContent

            scope.launch {
                // Cleared in finally, so a failed or throwing request still re-enables toggling
                // and hides the loading overlay.
                isOperating = true
                Uni.showLoading("请稍后")
                try {
                    val response = withContext(Dispatchers.IO) {
                        // The body carries the negation of the row's current flag, so the server
                        // is asked for the opposite of what the toggle shows.
                        httpManager.post<Map<String, Any?>>(
                            MODIFY_SYNC_STATUS_API,
                            mapOf(
                                "sync" to !item.sync,
                                "storeId" to item.storeId,
                                "bookId" to currentBookId,
                                "userId" to currentUserId,
                                "type" to SYNC_TYPE_BOOK
                            )
                        )
                    }
                    // responseCode reads "code" and falls back to "status", so either field can
                    // signal success.
                    if (responseCode(response) == 200) {
                        val nextSync = !item.sync
                        // Only rows whose storeId matches get a copy with the new flag. The new
                        // list instance is what triggers recomposition.
                        storesList = storesList.map {
                            if (it.storeId == item.storeId) it.copy(sync = nextSync) else it
                        }
                        Uni.showSuccessToast(if (nextSync) "已开启同步" else "已关闭同步")
                    } else {
                        // On a non-200 reply, the server's "msg" is shown in a modal, or "操作失败"
                        // when msg is missing or blank.
                        showAlert(responseMsg(response, "操作失败"))
                    }
                } catch (e: Throwable) {
                    // Any exception from the IO call lands here; storesList stays unchanged, so
                    // the toggle keeps its old state.
                    logger.error("[SyncShop] toggle error", e.message ?: "")
                    Uni.showFailToast("网络异常，请稍后再试")
                } finally {
                    Uni.hideLoading()
                    isOperating = false
                }
            }
        }
    )
}

/**
 * Fetches stores and sync status on Dispatchers.IO and reports through the two callbacks, so it
 * owns no Compose state. Without a positive runtime user id it returns before showing loading, and
 * the list stays as it was.
 */
private suspend fun loadData(
    logger: Logger,
    isLoading: (Boolean) -> Unit,
    setStores: (List<SyncShopStoreItem>) -> Unit,
    targetBookId: Long
) {
    val userId = userService.runtimeUserId
    if (userId <= 0L) return

    isLoading(true)
    Uni.showLoading()
    try {
        // Stores with market == true are dropped, so only ordinary stores are listed.
        val allStores = withContext(Dispatchers.IO) {
            shopService.getStores(userId)
        }.filterNot { it.market }

        // With no stores the status request is skipped. The early return still runs finally, which
        // clears the loading state.
        if (allStores.isEmpty()) {
            setStores(emptyList())
            return
        }

        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                GET_SYNC_STATUS_API,
                mapOf(
                    "userId" to userId,
                    "bookId" to targetBookId,
                    "syncType" to SYNC_TYPE_BOOK
                )
            )
        }
        // Ids of the stores already syncing with this book
        val syncedStoreIds = if (responseCode(response) == 200) {
            // Rows without a usable storeId map to 0. A non-200 status reply leaves the set empty,
            // so every store then shows as not synced instead of failing the load.
            extractDataRows(response).map { asLong(it["storeId"], 0L) }.toSet()
        } else {
            emptySet()
        }

        // storeId is widened to Long to match the set. For example, synced ids {7} and stores 7
        // and 9 give sync true for 7 and false for 9.
        setStores(
            allStores.map { store ->
                toSyncShopStoreItem(store, store.storeId.toLong() in syncedStoreIds)
            }
        )
    } catch (e: Throwable) {
        logger.error("[SyncShop] loadData error", e.message ?: "")
        // On any error the list is cleared, so the page shows no rows rather than stale ones.
        setStores(emptyList())
    } finally {
        isLoading(false)
        Uni.hideLoading()
    }
}

/**
 * Stateless layout: it renders the given list and forwards taps, and all state lives in
 * BookManageSyncShopPage.
 */
@Composable
private fun SyncShopContent(
    storesList: List<SyncShopStoreItem>,
    onBack: () -> Unit,
    onSyncClick: (SyncShopStoreItem) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0))
    ) {
        NavBar(
            title = "设置账本同步店铺",
            onBackClick = onBack
        )

        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(colorResource(R.color.color_F0F0F0))
        ) {
            // The key joins storeId and index, so two entries with the same storeId still get
            // distinct keys. isLast hides the divider under the final row.
            itemsIndexed(storesList, key = { index, it -> "${it.storeId}_$index" }) { index, item ->
                SyncShopRow(
                    item = item,
                    isLast = index == storesList.lastIndex,
                    onSyncClick = { onSyncClick(item) }
                )
            }

            // Closes the list with a white strip followed by a gap in the page background colour.
            item(key = "bottom_space") {
                Column(modifier = Modifier.fillMaxWidth()) {
                    Spacer(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(10.dp)
                            .background(colorResource(R.color.color_FFFFFF))
                    )
                    Spacer(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(10.dp)
                    )
                }
            }
        }
    }
}

/**
 * Draws one 60dp store row: thumbnail, name, role icon and sync toggle. The toggle calls
 * onSyncClick with no checks of its own; the page's callback does the guarding.
 */
@Composable
internal fun SyncShopRow(
    item: SyncShopStoreItem,
    isLast: Boolean,
    onSyncClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp)
            .background(colorResource(R.color.color_FFFFFF)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .padding(start = 10.dp, end = 10.dp)
                .size(39.dp),
            contentAlignment = Alignment.TopStart
        ) {
            ImageThumb(
                src = item.storePortrait,
                modifier = Modifier
                    .fillMaxSize()
                    .border(1.dp, colorResource(R.color.color_F0F0F0), RoundedCornerShape(5.dp)),
                imageBorderRadius = 5.dp,
                objectFit = ContentScale.Crop,
                imageBackgroundColor = colorResource(R.color.color_DCDCDC)
            )
            // Overlays a badge at the top-left of the thumbnail, only for the role string "管理员".
            if (item.storeRole == "管理员") {
                Image(
                    painter = painterResource(R.drawable.dianzhu),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    contentScale = ContentScale.Fit
                )
            }
        }

        Column(
            modifier = Modifier
                .height(60.dp)
                .weight(1f)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .height(60.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = item.storeName,
                        color = colorResource(R.color.color_333333),
                        fontSize = displayService.getFontSize(16f).sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.fillMaxWidth()
                    )
                    // The icon comes from roleIconRes, which combines the role string with the
                    // market flags.
                    Image(
                        painter = painterResource(roleIconRes(item)),
                        contentDescription = null,
                        modifier = Modifier
                            .padding(top = 5.dp)
                            .height(12.dp),
                        contentScale = ContentScale.Fit
                    )
                }

                Column(
                    modifier = Modifier.padding(end = 25.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // toggle2 is drawn when sync is true and toggle1 when it is false. The whole
                    // image is the tap target, with no ripple indication.
                    Image(
                        painter = painterResource(if (item.sync) R.drawable.toggle2 else R.drawable.toggle1),
                        contentDescription = null,
                        modifier = Modifier
                            .width(38.dp)
                            .height(23.dp)
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                onClick = onSyncClick
                            ),
                        contentScale = ContentScale.Fit
                    )
                    Text(
                        text = "新上车辆实时同步",
                        color = colorResource(R.color.color_A9A9A9),
                        fontSize = displayService.getFontSize(10f).sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(top = 5.dp)
                    )
                }
            }

            if (!isLast) {
                HorizontalDivider(
                    thickness = 0.5.dp,
                    color = colorResource(R.color.color_DCDCDC)
                )
            }
        }
    }
}

/**
 * The role string is checked first and the market flags second. For example, role "管理者" with
 * market false gives shop_manager; any other role with market true and marketShop false gives
 * market_member.
 */
private fun roleIconRes(item: SyncShopStoreItem): Int {
    return when {
        item.storeRole == "管理员" -> if (item.market) R.drawable.market_root else R.drawable.shop_root
        item.storeRole == "管理者" -> if (item.market) R.drawable.market_manager else R.drawable.shop_manager
        item.market -> if (item.marketShop) R.drawable.market_shop else R.drawable.market_member
        else -> R.drawable.shop_member
    }
}

/**
 * Copies the displayed fields from Shop and widens storeId to Long; sync comes from the caller's
 * lookup in the status set.
 */
private fun toSyncShopStoreItem(shop: Shop, sync: Boolean): SyncShopStoreItem {
    return SyncShopStoreItem(
        storeId = shop.storeId.toLong(),
        storeName = shop.storeName,
        storePortrait = shop.storePortrait,
        storeRole = shop.storeRole,
        market = shop.market,
        marketShop = shop.marketShop,
        sync = sync
    )
}

/**
 * For example, {"status": "200"} has no "code", so the fallback asInt("200") gives 200. If both
 * fields are missing the result is 0.
 */
private fun responseCode(map: Map<String, Any?>): Int {
    return asInt(map["code"], asInt(map["status"]))
}

/**
 * A blank msg such as "  " falls back to the default through ifBlank. Numeric or boolean msg
 * values are turned into text.
 */
private fun responseMsg(map: Map<String, Any?>, defaultValue: String): String {
    return asString(map["msg"], defaultValue).ifBlank { defaultValue }
}

@Suppress("UNCHECKED_CAST")
private fun extractDataRows(map: Map<String, Any?>): List<Map<String, Any?>> {
    return asMapList(map["data"])
}

@Suppress("UNCHECKED_CAST")
private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        null, JSONObject.NULL -> null
        is Map<*, *> -> value.entries.associate { it.key.toString() to toJsonValue(it.value) }
        is JSONObject -> toMap(value)
        is String -> runCatching { toMap(JSONObject(value)) }.getOrNull()
        else -> null
    }
}

@Suppress("UNCHECKED_CAST")
private fun asMapList(value: Any?): List<Map<String, Any?>> {
    return when (value) {
        is List<*> -> value.mapNotNull { asMap(it) }
        is JSONArray -> toListValue(value).mapNotNull { asMap(it) }
        is String -> runCatching { asMapList(JSONArray(value)) }.getOrElse { emptyList() }
        else -> emptyList()
    }
}

/**
 * Doubles are truncated toward zero, so 12.9 gives 12. Strings are trimmed, so " 42 " gives 42,
 * while "4.2" falls back to the default.
 */
private fun asLong(value: Any?, defaultValue: Long = 0L): Long {
    return when (value) {
        null, JSONObject.NULL -> defaultValue
        is Long -> value
        is Int -> value.toLong()
        is Double -> value.toLong()
        is Float -> value.toLong()
        is Number -> value.toLong()
        is String -> value.trim().toLongOrNull() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Numbers that are not Int go through toInt, so 200.0 becomes 200. Booleans map to 1 or 0.
 */
private fun asInt(value: Any?, defaultValue: Int = 0): Int {
    return when (value) {
        null, JSONObject.NULL -> defaultValue
        is Int -> value
        is Number -> value.toInt()
        is String -> value.trim().toIntOrNull() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}

/**
 * Maps, lists and other objects give the default rather than a text form.
 */
private fun asString(value: Any?, defaultValue: String = ""): String {
    return when (value) {
        null, JSONObject.NULL -> defaultValue
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> defaultValue
    }
}

/**
 * linkedMapOf keeps the order in which keys() returns the keys, and opt reads each value without
 * throwing.
 */
private fun toMap(value: JSONObject): Map<String, Any?> {
    val map = linkedMapOf<String, Any?>()
    val keys = value.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        map[key] = toJsonValue(value.opt(key))
    }
    return map
}

private fun toListValue(value: JSONArray): List<Any?> {
    // Builds one entry per index from 0 to length - 1, converting nested values on the way.
    return List(value.length()) { index -> toJsonValue(value.opt(index)) }
}

/**
 * Turns JSONObject.NULL into Kotlin null, so callers never see that sentinel, and converts nested
 * objects and arrays recursively.
 */
private fun toJsonValue(value: Any?): Any? {
    return when (value) {
        is JSONObject -> toMap(value)
        is JSONArray -> toListValue(value)
        JSONObject.NULL -> null
        else -> value
    }
}

/**
 * Shows a single-button modal that has only a confirm action and no cancel.
 */
private fun showAlert(message: String) {
    Uni.showModal(
        title = "提示",
        content = message,
        showCancel = false,
        confirmText = "确定"
    )
}
