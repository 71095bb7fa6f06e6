package cn.valrorio.book.pages.book.manage.contacts.shops

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger

import coil.compose.AsyncImage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Route opened by onStoreClick; it receives storeId, the Shop itself and info.toRouteMap().
 */
private const val SHOP_ADD_MEMBER_ROUTE = "pages/shop/manage/contacts/add_member/add_member"
/**
 * Posted once per shop by getShopContacts, with the runtime userId and that shop's storeId.
 */
private const val STORE_CONTACTS_API = "stores/get/contacts"

/**
 * If the route's info has no positive userId, the page shows a failure toast, calls onBack and
 * never loads shops; otherwise it loads shops and keeps listening for contact refresh events while
 * shown.
 */
@Composable
fun BookManageContactsShopsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val logger = remember { Logger("BookManageContactsShopsPage") }
    val scope = rememberCoroutineScope()

    // Holds the default value until the route info passes the userId check; isIn and onStoreClick
    // read whatever is stored here.
    var info by remember { mutableStateOf(ShopsContactInfo()) }
    var shops by remember { mutableStateOf(emptyList<Shop>()) }
    // Starts true, so the first frame shows the spinner rather than the "no other shops" text
    // before any request has run.
    var isLoading by remember { mutableStateOf(true) }

    // Keyed on params, so a new params map reruns the userId check and the whole load.
    LaunchedEffect(params) {
        val routeInfo = buildInitialInfo(params)
        if (routeInfo.userId <= 0) {
            Uni.showFailToast("页面参数错误")
            onBack()
            return@LaunchedEffect
        }
        info = routeInfo
        loadPage(logger, loading = { isLoading = it }, updateShops = { shops = it })
    }

    // Registered once per entry into composition; the handler id is released on dispose so the
    // event no longer touches this page's state.
    DisposableEffect(Unit) {
        val refreshEventId = EventUtil.on("contacts.init") {
            // Reading shops here goes through the remembered state, so the refresh uses the list
            // current when the event fires, not the list present at registration.
            scope.launch { refreshShopContacts(shops, { shops = it }, logger) }
        }
        onDispose { EventUtil.off(refreshEventId) }
    }

    val white = colorResource(id = R.color.color_FFFFFF)
    val color333 = colorResource(id = R.color.color_333333)
    val colorA9 = colorResource(id = R.color.color_A9A9A9)
    val colorDc = colorResource(id = R.color.color_DCDCDC)
    val avatarBg = colorResource(id = R.color.color_DCDCDC)
    val roleIconModifier = Modifier
        .width(54.dp)
        .height(12.dp)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(white),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        NavBar(
            title = "选择店铺",
            onBackClick = onBack,
        )

        // Market shops are dropped before the empty check, so a user whose only shops are market
        // shops sees the empty message.
        val scrollShops = shops.filter { !it.market }

        when {
            isLoading -> Box(modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
                contentAlignment = Alignment.Center) {
                CircularProgressIndicator(
                    modifier = Modifier.size(28.dp),
                    color = colorResource(id = R.color.color_C40000),
                    strokeWidth = 2.dp,
                )
            }
            scrollShops.isEmpty() -> Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "暂无其他店铺",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 100.dp),
                    color = colorA9,
                    fontSize = displayService.getFontSize(17f).sp,
                    textAlign = TextAlign.Center,
                )
            }
            else -> {
                LazyColumn(modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .background(white)) {
                    // The index is part of the key so two entries with the same storeId still get
                    // distinct keys.
                    itemsIndexed(scrollShops, key = { index, shop -> "${shop.storeId}-$index" }) { _, shop ->
                        val alreadyIn = isIn(info, shop)
                        ShopRow(
                            shop = shop,
                            alreadyIn = alreadyIn,
                            textColor = color333,
                            subTextColor = colorA9,
                            dividerColor = colorDc,
                            avatarBg = avatarBg,
                            roleIconModifier = roleIconModifier,
                            onClick = { onStoreClick(scope, info, onNavigate, shop) },
                        )
                    }
                    // Trailing spacer keeps the last row above the system navigation bar.
                    item {
                        Spacer(modifier = Modifier.navigationBarsPadding())
                    }
                }
            }
        }
    }
}

/**
 * The shop list is stored before contacts arrive, but loading(false) only runs in finally after
 * the contact refresh, so the spinner stays up until both steps end. Any exception from the list
 * fetch clears the list instead of keeping stale rows.
 */
private suspend fun loadPage(
    logger: Logger,
    loading: (Boolean) -> Unit,
    updateShops: (List<Shop>) -> Unit,
) {
    loading(true)
    try {
        val rows = withContext(Dispatchers.IO) { shopService.getShopList() }
        updateShops(rows)
        refreshShopContacts(rows, updateShops, logger)
    } catch (error: Exception) {
        logger.error("[CashbookContactsShops] load shops error", error.message ?: "")
        updateShops(emptyList())
    } finally {
        loading(false)
    }
}

/**
 * Returns an empty list when either id is not positive, when the response code is not 200, or when
 * the call throws, so callers cannot tell "no contacts" apart from a failed request.
 */
private suspend fun getShopContacts(
    logger: Logger,
    storeId: Long,
): List<Map<String, Any?>> {
    val userId = userService.getRuntimeUserId()
    if (storeId <= 0L || userId <= 0L) return emptyList()
    return try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                STORE_CONTACTS_API,
                mapOf("userId" to userId, "storeId" to storeId),
            )
        }
        // The code is read from "code" and falls back to "status"; a response with neither counts
        // as 0 and is rejected.
        if (responseCode(response) != 200) return emptyList()
        val data = asMap(response["data"])
        asMapList(data?.get("contacts"))
    } catch (error: Exception) {
        logger.warn("[CashbookContactsShops] get shop contacts error", error.message ?: "")
        emptyList()
    }
}

/**
 * Shops are queried one after another inside map, not in parallel, and updateShops runs once with
 * the full list. Each shop's contacts are replaced, with an empty list where its request failed.
 */
private suspend fun refreshShopContacts(
    currentShops: List<Shop>,
    updateShops: (List<Shop>) -> Unit,
    logger: Logger,
) {
    if (currentShops.isEmpty()) return
    val updated = withContext(Dispatchers.IO) {
        currentShops.map { shop ->
            val contacts = getShopContacts(logger, shop.storeId.toLong())
            shop.copy(contacts = contacts)
        }
    }
    updateShops(updated)
}

/**
 * Grants permission for either of the two role labels that roleDrawable maps to shop_root and
 * shop_manager, or when staffManage equals the flag string, whatever the role.
 */
private fun hasStorePermission(shop: Shop): Boolean {
    return shop.storeRole.let { r -> r == "管理员" || r == "管理者" } || shop.staffManage == "是"
}

/**
 * Each contact entry is matched on its "uid" key when present, otherwise "userId", coerced by
 * asLong; for example a contact {"uid":"42"} matches currentUserId 42.
 */
private fun hasContact(shop: Shop, currentUserId: Long): Boolean {
    return when {
        currentUserId <= 0 -> false
        shop.contacts.isEmpty() -> false
        else -> shop.contacts.any { item ->
            val map = asMap(item) ?: emptyMap()
            asLong(map.value("userId", "uid"), 0L) == currentUserId
        }
    }
}

// A shop offers no "add" action when the user is already a contact there or it can't be managed.
private fun isIn(info: ShopsContactInfo, shop: Shop): Boolean {
    return hasContact(shop, info.userId) || !hasStorePermission(shop)
}

private fun showNoPermissionAlert(shop: Shop) {
    Uni.showModal(
        title = "提示",
        content = "您暂无权限添加成员到此店铺，请联系【${shop.storeName}】店铺管理员",
        cancelText = "取消",
        confirmText = "确定",
    )
}

/**
 * Checks run in order: no permission shows the modal, an existing contact shows a toast, and only
 * then does navigation start in a coroutine. The permission check is repeated there before the
 * storeId check.
 */
private fun onStoreClick(
    scope: kotlinx.coroutines.CoroutineScope,
    info: ShopsContactInfo,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    shop: Shop,
) {
    if (!hasStorePermission(shop)) {
        showNoPermissionAlert(shop)
        return
    }
    if (hasContact(shop, info.userId)) {
        Uni.showToast("该成员已在此店铺内")
        return
    }
    scope.launch {
        val allowed = withContext(Dispatchers.IO) { hasStorePermission(shop) }
        if (!allowed) return@launch
        // A non-positive storeId stops navigation with a failure toast.
        if (shop.storeId <= 0) {
            Uni.showFailToast("店铺信息异常，请稍后重试")
            return@launch
        }
        onNavigate(
            SHOP_ADD_MEMBER_ROUTE,
            mapOf("storeId" to shop.storeId, "shop" to shop, "info" to info.toRouteMap()),
        )
    }
}

@Composable
private fun ShopRow(
    shop: Shop,
    alreadyIn: Boolean,
    textColor: Color,
    subTextColor: Color,
    dividerColor: Color,
    avatarBg: Color,
    roleIconModifier: Modifier,
    onClick: () -> Unit,
) {
    // clickable comes before borderBottom and padding, so the whole 60 dp row, including the
    // padded area, takes the tap.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp)
            .background(colorResource(id = R.color.color_FFFFFF))
            .clickable(onClick = onClick)
            .borderBottom(dividerColor)
            .padding(start = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ShopAvatar(shop.storePortrait, avatarBg)
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 10.dp)
                .height(60.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = shop.storeName,
                color = textColor,
                fontSize = displayService.getFontSize(17f).sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Image(
                painter = painterResource(id = roleDrawable(shop)),
                contentDescription = null,
                modifier = roleIconModifier.padding(start = 1.dp, end = 10.dp, bottom = 1.dp),
                contentScale = ContentScale.Fit,
            )
        }
        Row(
            modifier = Modifier.padding(end = 15.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The chevron icon below is always drawn; only the "add" label depends on alreadyIn.
            if (!alreadyIn) {
                Text(
                    text = "添加",
                    modifier = Modifier.padding(end = 7.5.dp),
                    color = colorResource(id = R.color.color_606060),
                    fontSize = displayService.getFontSize(12f).sp,
                )
            }
            Icon(
                symbol = "\uEAC3",
                iconSize = 13f,
                iconColor = subTextColor,
            )
        }
    }
}

/**
 * Draws a 0.5 dp line along the bottom edge behind the row content, converted to pixels with the
 * current density.
 */
private fun Modifier.borderBottom(color: Color): Modifier = drawBehind {
    val strokeWidth = 0.5.dp.toPx()
    drawLine(
        color = color,
        start = Offset(0f, size.height),
        end = Offset(size.width, size.height),
        strokeWidth = strokeWidth,
    )
}

@Composable
private fun ShopAvatar(
    url: String,
    avatarBg: Color,
) {
    // One modifier is shared by both branches, so the loaded image and the placeholder get the
    // same 45 dp rounded, bordered box.
    val modifier = Modifier
        .size(45.dp)
        .clip(RoundedCornerShape(5.dp))
        .border(
            width = 0.5.dp,
            color = colorResource(id = R.color.color_DCDCDC),
            shape = RoundedCornerShape(5.dp),
        )
        .background(avatarBg)
    // A blank or whitespace-only URL shows the bundled empty drawable instead of starting a
    // network load.
    if (!url.isBlank()) {
        AsyncImage(
            model = url,
            contentDescription = null,
            modifier = modifier,
            contentScale = ContentScale.Crop,
        )
    } else {
        Image(
            painter = painterResource(id = R.drawable.empty),
            contentDescription = null,
            modifier = modifier,
            contentScale = ContentScale.Crop,
        )
    }
}

/**
 * Takes "info" from the unwrapped route params; when it is missing or not a map or JSON object,
 * the default ShopsContactInfo() is returned and the page's userId check decides what happens.
 */
private fun buildInitialInfo(params: Map<String, Any?>): ShopsContactInfo {
    val source = routeSource(params)
    return toShopsContactInfo(source.value("info")) ?: ShopsContactInfo()
}

private fun roleDrawable(shop: Shop): Int = shop.storeRole.let { r ->
    when (r) {
        "管理员" -> R.drawable.shop_root
        "管理者" -> R.drawable.shop_manager
        else -> R.drawable.shop_member
    }
}

/**
 * The display name falls back step by step: name/na, then userAlias, then realname/rl, then
 * nickname. For example {"na":"","userAlias":"A"} gives "A". The parsed map is kept in raw.
 */
private fun toShopsContactInfo(value: Any?): ShopsContactInfo? {
    val source = asMap(value) ?: return null
    val nickname = source.text("nickname", "nk")
    val displayName = source.text("name", "na").ifBlank {
        source.text("userAlias").ifBlank {
            source.text("realname", "rl").ifBlank { nickname }
        }
    }
    return ShopsContactInfo(
        userId = asLong(source.value("userId", "uid"), 0L),
        phone = source.text("phone", "ph"),
        name = displayName,
        role = source.text("role"),
        roleName = source.text("roleName"),
        portrait = source.text("portrait", "pt"),
        nickname = nickname,
        raw = source,
    )
}

/**
 * Prefers a nested "param" map, then a nested "data" map, then the params map itself. A JSON
 * string under either key is also unwrapped by asMap.
 */
private fun routeSource(source: Map<String, Any?>): Map<String, Any?> {
    return asMap(source["param"])
        ?: asMap(source["data"])
        ?: source
}

/**
 * A "code" that is missing or not numeric falls back to "status"; for example
 * {"code":"ok","status":200} yields 200.
 */
private fun responseCode(source: Map<String, Any?>): Int {
    return asInt(source["code"], asInt(source["status"], 0))
}

/**
 * The alias wins whenever its key exists, even when its value is null; {"userId":5,"uid":null}
 * yields null, not 5.
 */
private fun Map<String, Any?>.value(primary: String, alias: String? = null): Any? {
    return if (alias != null && containsKey(alias)) this[alias] else this[primary]
}

private fun Map<String, Any?>.text(primary: String, alias: String? = null): String {
    return asString(value(primary, alias), "")
}

/**
 * Map keys are turned into strings with toString, and a JSON string is parsed as an object. A
 * string that does not parse, or any other type, gives null.
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    return when {
        value == null || value == JSONObject.NULL -> null
        value is Map<*, *> -> value.entries.associate { (key, mapValue) -> key.toString() to mapValue }
        value is JSONObject -> toMap(value)
        value is String -> try { toMap(JSONObject(value)) } catch (_: Throwable) { null }
        else -> null
    }
}

/**
 * A string is tried first as a JSON array and then as a single object, which is wrapped in a
 * one-item list. List or array elements that are not maps are dropped.
 */
private fun asMapList(value: Any?): List<Map<String, Any?>> {
    return when (value) {
        is List<*> -> value.mapNotNull { asMap(it) }
        is JSONArray -> value.toListValue().mapNotNull { asMap(it) }
        is JSONObject -> listOf(toMap(value))
        is String -> try {
            JSONArray(value).toListValue().mapNotNull { asMap(it) }
        } catch (_: Throwable) {
            try {
                listOf(toMap(JSONObject(value)))
            } catch (_: Throwable) {
                emptyList()
            }
        }
        else -> emptyList()
    }
}

/**
 * Only JSONObject.NULL is turned into null; nested JSONObject and JSONArray values stay as they
 * are and are converted later by asMap or asMapList.
 */
private fun toMap(source: JSONObject): Map<String, Any?> {
    return buildMap {
        val keys = source.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = source.opt(key)
            put(key, if (value == JSONObject.NULL) null else value)
        }
    }
}

private fun JSONArray.toListValue(): List<Any?> {
    return buildList {
        for (index in 0 until length()) {
            val value = opt(index)
            add(if (value == JSONObject.NULL) null else value)
        }
    }
}

/**
 * Numbers and booleans become their toString form; maps, lists and other types fall back to
 * defaultValue.
 */
private fun asString(value: Any?, defaultValue: String = ""): String {
    return when {
        value == null || value == JSONObject.NULL -> defaultValue
        value is String -> value
        value is Number || value is Boolean -> value.toString()
        else -> defaultValue
    }
}

/**
 * Numeric strings are trimmed, and decimals are truncated through Double, so " 12.9 " gives 12.
 * true gives 1, and a non-numeric string gives defaultValue.
 */
private fun asLong(value: Any?, defaultValue: Long = 0L): Long {
    return when {
        value == null || value == JSONObject.NULL -> defaultValue
        value is Number -> value.toLong()
        value is String -> {
            val trimmed = value.trim()
            trimmed.toLongOrNull() ?: trimmed.toDoubleOrNull()?.toLong() ?: defaultValue
        }
        value is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}

/**
 * A string too large for Int fails toIntOrNull, and the Double conversion then saturates:
 * "3000000000" becomes 2147483647.
 */
private fun asInt(value: Any?, defaultValue: Int = 0): Int {
    return when {
        value == null || value == JSONObject.NULL -> defaultValue
        value is Number -> value.toInt()
        value is String -> {
            val trimmed = value.trim()
            trimmed.toIntOrNull() ?: trimmed.toDoubleOrNull()?.toInt() ?: defaultValue
        }
        value is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}
