/*
 * Lists the signed-in user's stores, except the store the cars come from, and sends the chosen
 * cars to the store the user taps. Incoming params are parsed once into ShareStoresPageParams, and
 * a LaunchedEffect loads and filters the shops into ShareStoreItem rows. A tap goes to
 * handleStoreClick, which checks the user's role. It then either confirms and calls agencyCar, or
 * offers to phone the store owner. savingStoreId is shared across these calls and blocks a second
 * submit while a request is running. The loose helpers at the end turn Map and org.json values
 * into typed values with defaults.
 */
package cn.valrorio.shop.pages.shop.car.share.stores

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.shop.R
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun ShopCarShareStoresPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Keyed on params, so the map is parsed again only when the caller passes a different params
    // object.
    val pageParams = remember(params) { params.toShareStoresPageParams() }
    val scope = rememberCoroutineScope()
    // shopList and loaded are keyed on pageParams, so new params give fresh state. savingStoreId
    // is not keyed and persists across param changes.
    val shopList = remember(pageParams) { mutableStateOf<List<ShareStoreItem>>(emptyList()) }
    val loaded = remember(pageParams) { mutableStateOf(false) }
    // Zero means no request is running. Any positive value is the storeId currently being
    // submitted.
    val savingStoreId = remember { mutableStateOf(0L) }

    // The effect restarts whenever pageParams changes. Invalid params (no positive shop storeId or
    // an empty list) show a failure toast and leave the page before anything loads.
    LaunchedEffect(pageParams) {
        if (!pageParams.valid) {
            Uni.showFailToast("页面参数错误")
            onBack()
            return@LaunchedEffect
        }
        // Reset first, so a rerun for new params shows the loading text again instead of the old
        // list.
        loaded.value = false
        val userId = userService.runtimeUserId
        // A non-positive runtime user id uses the general shop list. A signed-in user gets their
        // own stores, falling back to the general list when that result is empty.
        val shops = if (userId <= 0) {
            shopService.getShopList()
        } else {
            shopService.getStores(userId).ifEmpty { shopService.getShopList() }
        }
        // The source store is dropped so cars are not sent back to where they came from. Shops
        // with market set are also excluded.
        val sourceStoreId = pageParams.sourceShop.asLong("storeId")
        shopList.value = shops
            .filter { shop -> shop.storeId.toLong() != sourceStoreId && !shop.market }
            .map { shop -> shop.toShareStoreItem() }
        loaded.value = true
    }

    DisposableEffect(Unit) {
        onDispose { }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0))
    ) {
        NavBar(
            title = "发送到我的店铺",
            onBackClick = onBack
        )
        // The first matching branch wins. Before loading finishes the page shows loading text even
        // though the list is empty; after that, an empty list shows the empty-state text.
        when {
            !loaded.value -> {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "加载中...",
                        fontSize = 14.sp,
                        color = colorResource(R.color.color_8B8B8B)
                    )
                }
            }

            shopList.value.isEmpty() -> {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "暂无其他店铺",
                        fontSize = 18.sp,
                        color = colorResource(R.color.color_A9A9A9)
                    )
                }
            }

            else -> {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .background(colorResource(R.color.color_F0F0F0))
                ) {
                    // The index is appended to storeId so keys stay unique even if two items share
                    // a storeId.
                    itemsIndexed(
                        items = shopList.value,
                        key = { index, shop -> "${shop.storeId}_$index" }
                    ) { _, shop ->
                        ShareStoreRow(
                            item = shop,
                            type = pageParams.type,
                            onClick = {
                                handleStoreClick(savingStoreId, pageParams, scope, onNavigate, onBack, shop)
                            }
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun ShareStoreRow(
    item: ShareStoreItem,
    type: String,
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
        // A blank portrait falls back to the bundled R.drawable.empty image; otherwise the URL
        // string is loaded by Coil.
        AsyncImage(
            model = if (item.storePortrait.isBlank()) R.drawable.empty else item.storePortrait,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .padding(start = 10.dp)
                .size(45.dp)
                .clip(RoundedCornerShape(5.dp))
                .border(0.5.dp, colorResource(R.color.color_DCDCDC), RoundedCornerShape(5.dp))
                .background(colorResource(R.color.color_DCDCDC))
        )
        Column(
            modifier = Modifier
                .weight(1f)
                .height(60.dp)
                .padding(start = 10.dp, end = 10.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = item.storeName,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                color = colorResource(R.color.color_333333),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Image(
                painter = painterResource(id = roleIconRes(item)),
                contentDescription = null,
                modifier = Modifier
                    .padding(top = 5.dp)
                    .width(54.dp)
                    .height(12.dp)
            )
        }
        Row(
            modifier = Modifier.padding(end = 15.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The added-count label is shown only when the page type equals "代理"; other types show
            // just the trailing glyph.
            if (type == "代理") {
                Text(
                    text = "已添加",
                    fontSize = 12.sp,
                    color = colorResource(R.color.color_606060),
                    modifier = Modifier.padding(end = 4.dp)
                )
                Text(
                    text = "${item.count}辆",
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    color = colorResource(R.color.color_111111),
                    modifier = Modifier.padding(end = 8.dp)
                )
            }
            Icon(
                symbol = "\uEAC3",
                iconSize = 13f,
                iconColor = colorResource(R.color.color_A9A9A9)
            )
        }
    }
    HorizontalDivider(
        thickness = 0.5.dp,
        color = colorResource(R.color.color_DCDCDC)
    )
}

private fun handleStoreClick(
    savingStoreId: MutableState<Long>,
    params: ShareStoresPageParams,
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    onBack: () -> Unit,
    item: ShareStoreItem
) {
    // Ignores taps while a submit for any store is running. The guard is set inside agencyCar only
    // after its checks pass.
    if (savingStoreId.value > 0) return
    // With permission the user confirms before agencyCar runs. Without it, the second modal offers
    // to call the owner using ownerPhone.
    if (canAddStore(item)) {
        Uni.showModal(
            content = "确定代理到【${item.storeName}】店铺吗？",
            cancelText = "取消",
            confirmText = "确定"
        ) { result ->
            if (result.confirm) {
                agencyCar(params, scope, savingStoreId, onNavigate, onBack, item)
            }
        }
        return
    }
    Uni.showModal(
        content = "您暂无权限添加车辆到此店铺，请联系【${item.storeName}】店铺创建人开通您在此店铺的添加车辆权限。",
        cancelText = "取消",
        confirmText = "联系店铺创建人"
    ) { result ->
        if (result.confirm) {
            makePhoneCall(item.ownerPhone)
        }
    }
}

private fun agencyCar(
    params: ShareStoresPageParams,
    scope: CoroutineScope,
    savingStoreId: MutableState<Long>,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    onBack: () -> Unit,
    item: ShareStoreItem
) {
    // Local checks run in order: no usable sbId, then no user id, then a bad source or target
    // store id. Each stops the request with a toast and leaves savingStoreId at zero.
    val ids = params.shopIds()
    if (ids.isEmpty()) {
        Uni.showToast("暂无可代理车源")
        return
    }
    val userId = userService.runtimeUserId
    if (userId <= 0) {
        Uni.showToast("用户信息缺失，请重新登录")
        return
    }
    val sourceStoreId = params.sourceShop.asLong("storeId")
    if (sourceStoreId <= 0 || item.storeId <= 0) {
        Uni.showFailToast("店铺信息异常，请返回重试")
        return
    }
    // Set before launching, so taps that arrive while the coroutine runs hit the guard in
    // handleStoreClick.
    savingStoreId.value = item.storeId
    Uni.showLoading("正在代理...")
    scope.launch {
        // runCatching turns a thrown HTTP error into onFailure, so the loading dialog is hidden on
        // both paths and the guard reset at the end always runs.
        runCatching {
            httpManager.post<Map<String, Any?>>(
                url = "stores/share/store/bill?",
                data = mapOf(
                    "userId" to userId,
                    "list" to ids,
                    "storeId" to item.storeId,
                    "fromStoreId" to sourceStoreId
                )
            )
        }.onSuccess { res ->
            Uni.hideLoading()
            // The code is read from "code", else "status". A response like {"status": 500, "msg":
            // "x"} shows "x"; one with no message keys shows the default text.
            if (res.responseCode() != 200) {
                Uni.showModal(
                    content = res.responseMsg("代理失败"),
                    showCancel = false,
                    confirmText = "确定"
                )
                return@onSuccess
            }
            // The response's data is read as a list of positive sbIds. Judging by the modal texts,
            // these are cars the target store already holds.
            val bills = res["data"].asNumberList()
            // An empty list means everything was added, and onBack is invoked twice. With one
            // requested car the message names that car. With several, the matching entries from
            // params.list go to the error page.
            when {
                bills.isEmpty() -> {
                    Uni.showSuccessToast("代理成功")
                    repeat(2) { onBack() }
                }

                params.list.size == 1 -> {
                    Uni.showModal(
                        content = "此车已在“${item.storeName}”店铺了，不能重复添加。",
                        showCancel = false,
                        confirmText = "确定"
                    )
                }

                else -> {
                    onNavigate("pages/shop/car/share/err/err", mapOf("bills" to params.filterBills(bills)))
                }
            }
        }.onFailure {
            Uni.hideLoading()
            Uni.showFailToast("网络异常，请稍后再试")
        }
        // Runs after either branch, clearing the guard so another store can be tapped.
        savingStoreId.value = 0
    }
}

/**
 * The two admin roles may always add cars. Any other role needs carAdd equal to "是".
 */
private fun canAddStore(item: ShareStoreItem): Boolean {
    return item.storeRole == "管理员" || item.storeRole == "管理者" || item.carAdd == "是"
}

/**
 * Surrounding whitespace is trimmed. An empty or blank number shows a toast instead of starting a
 * call.
 */
private fun makePhoneCall(phone: String) {
    val tel = phone.trim()
    if (tel.isBlank()) {
        Uni.showToast("无法拨打")
        return
    }
    Uni.makePhoneCall(tel)
}

/**
 * Any role other than the two admin values, including an empty one, gets the member icon.
 */
private fun roleIconRes(item: ShareStoreItem): Int {
    return when (item.storeRole) {
        "管理员" -> R.drawable.shop_root
        "管理者" -> R.drawable.shop_manager
        else -> R.drawable.shop_member
    }
}

/**
 * Entries whose sbId is missing, unparsable or not positive are skipped. For example, sbIds 5, "0"
 * and "a" give [5].
 */
private fun ShareStoresPageParams.shopIds(): List<Int> {
    return list.mapNotNull { val id = it.asInt("sbId"); if (id > 0) id else null }
}

/**
 * Keeps the original entry maps, in params.list order, whose sbId appears in the ids returned by
 * the server.
 */
private fun ShareStoresPageParams.filterBills(ids: List<Int>): List<Map<String, Any?>> {
    return list.filter { ids.contains(it.asInt("sbId")) }
}

/**
 * Arguments are positional and must follow ShareStoreItem's constructor order. The owner phone is
 * read from the nested owner object.
 */
private fun Shop.toShareStoreItem(): ShareStoreItem {
    return ShareStoreItem(
        storeId.toLong(),
        storeName,
        storeNumber,
        storePortrait,
        storeRole,
        carAdd,
        owner.phone,
        stockCount,
        market
    )
}

private fun Map<String, Any?>.toShareStoresPageParams(): ShareStoresPageParams {
    // Accepts params either wrapped in a "data" object or given at the top level. Shop and list
    // may arrive as maps, JSON objects or JSON strings.
    val data = asMap("data") ?: this
    val shop = data.asMap("shop") ?: emptyMap()
    val list = data.asMapList("list")
    // valid requires both a positive shop storeId and at least one list entry. The page closes
    // itself when either is missing.
    return ShareStoresPageParams(
        shop.asLong("storeId") > 0 && list.isNotEmpty(),
        data.asString("type"),
        shop,
        list
    )
}

private fun Map<String, Any?>.responseCode(): Int {
    return asInt("code", asInt("status", 0))
}

private fun Map<String, Any?>.responseMsg(defaultValue: String): String {
    // ifBlank also replaces a present but blank "msg" with the default. A blank "msg" hides
    // "message" because asString returns the empty string rather than the default.
    return asString("msg", asString("message", defaultValue)).ifBlank { defaultValue }
}

/**
 * Both Kotlin null and JSONObject.NULL give the default. Numbers and booleans become their text,
 * and any other type gives the default.
 */
private fun Map<String, Any?>.asString(key: String, defaultValue: String = ""): String {
    return when (val value = this[key]) {
        null, JSONObject.NULL -> defaultValue
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> defaultValue
    }
}

/**
 * Numeric strings with a fraction are truncated: "12.7" becomes 12. Booleans give 1 or 0, and
 * unparsable text gives the default.
 */
private fun Map<String, Any?>.asInt(key: String, defaultValue: Int = 0): Int {
    return when (val value = this[key]) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: value.toDoubleOrNull()?.toInt() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}

/**
 * Same rules as asInt but 64-bit, so large store ids parsed from strings are kept whole.
 */
private fun Map<String, Any?>.asLong(key: String, defaultValue: Long = 0L): Long {
    return when (val value = this[key]) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: value.toDoubleOrNull()?.toLong() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Map keys of any type are turned into strings. A string that is not valid JSON object text gives
 * null instead of throwing.
 */
private fun Map<String, Any?>.asMap(key: String): Map<String, Any?>? {
    return when (val value = this[key]) {
        is Map<*, *> -> value.entries.associate { it.key.toString() to it.value }
        is JSONObject -> value.toMap()
        is String -> runCatching { JSONObject(value).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * Elements that cannot become a map are dropped rather than failing the whole list.
 */
private fun Map<String, Any?>.asMapList(key: String): List<Map<String, Any?>> {
    return when (val value = this[key]) {
        is List<*> -> value.mapNotNull { item -> item.asMap() }
        is JSONArray -> value.asMapList()
        is String -> runCatching { JSONArray(value).asMapList() }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

/**
 * Only positive ints are kept. For example, [3, "0", "x", 2.9] gives [3, 2].
 */
private fun Any?.asNumberList(): List<Int> {
    return when (val value = this) {
        is List<*> -> value.mapNotNull { item -> item.asInt().takeIf { it > 0 } }
        is JSONArray -> value.asNumberList()
        is String -> runCatching { JSONArray(value).asNumberList() }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

/**
 * Same conversion as the keyed asMap, applied to a value already taken out of a map or array.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    return when (val value = this) {
        is Map<*, *> -> value.entries.associate { it.key.toString() to it.value }
        is JSONObject -> value.toMap()
        is String -> runCatching { JSONObject(value).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * Same parsing rules as the keyed asInt, used for list elements.
 */
private fun Any?.asInt(defaultValue: Int = 0): Int {
    return when (val value = this) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: value.toDoubleOrNull()?.toInt() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}

/**
 * JSONObject.NULL values become Kotlin null. Nested objects and arrays stay as org.json types for
 * the helpers above to convert.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    return keys().asSequence().associateWith { key -> opt(key).takeIf { it != JSONObject.NULL } }
}

/**
 * Reads by index with opt, so a missing or null slot simply yields no map.
 */
private fun JSONArray.asMapList(): List<Map<String, Any?>> {
    return (0 until length()).mapNotNull { index -> opt(index).asMap() }
}

/**
 * Mirrors the List branch of Any?.asNumberList for org.json arrays, dropping zero and negative
 * results.
 */
private fun JSONArray.asNumberList(): List<Int> {
    return (0 until length()).mapNotNull { index -> opt(index).asInt().takeIf { it > 0 } }
}
