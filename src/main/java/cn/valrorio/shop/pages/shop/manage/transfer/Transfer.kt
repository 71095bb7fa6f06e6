/*
 * Shows the members of the current shop and hands the shop's creator role to one of them after two
 * confirmations. When the page first enters composition, a LaunchedEffect finds the current shop
 * and the runtime user and posts to the contacts endpoint. The reply is turned into
 * TransferContactItem rows by the loosely typed as* helpers. The body shows a spinner, an empty
 * message or the rows, based on `loading` and `contacts`. Tapping a row opens two modals in a row;
 * a confirmed second modal posts the transfer, refreshes shops, fires a reload event and navigates
 * back two screens.
 */
package cn.valrorio.shop.pages.shop.manage.transfer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.NavBar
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
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Colour of the loading spinner.
 */
private val TransferRed = Color(0xFFC40000)

/**
 * When no `onBackDelta` is given, the default calls `onBack` once, so a successful transfer then
 * goes back one level rather than two.
 */
@Composable
fun ShopManageTransferPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onBackDelta: (Int) -> Unit = { onBack() },
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val logger = remember { Logger("ShopManageTransferPage") }
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    // Starts true so the spinner is drawn on the first frame, before the effect has run.
    var loading by remember { mutableStateOf(true) }
    // Blocks a second transfer request while one is in flight. Only the second modal's callback
    // sets it, and it is cleared once the request coroutine finishes.
    var transferring by remember { mutableStateOf(false) }
    var contacts by remember { mutableStateOf<List<TransferContactItem>>(emptyList()) }
    // Copied from the shop inside the effect. It stays 0 when there is no shop, and the
    // confirm-time check then rejects the transfer.
    var storeId by remember { mutableStateOf(0L) }
    var isMarket by remember { mutableStateOf(false) }
    // Colours are resolved here during composition and passed to each row as plain values.
    val pageBg = colorResource(R.color.color_F0F0F0)
    val cardBg = colorResource(R.color.color_FFFFFF)
    val border = colorResource(R.color.color_F0F0F0)
    val textTitle = colorResource(R.color.color_000000)
    val textSub = colorResource(R.color.color_A9A9A9)
    // Used in the page title, the empty message and the first warning, so the wording follows
    // whether the shop is a market.
    val storeTypeLabel = if (isMarket) "市场" else "店铺"

    // Keyed on Unit, so it runs once each time the page enters composition and does not reload on
    // recomposition. Every early exit clears the contacts and ends loading, which leads to the
    // empty-state view.
    LaunchedEffect(Unit) {
        loading = true
        val shop = shopService.getCurrentShop()
        // A missing shop and a non-positive storeId are treated the same way.
        if (shop == null || shop.storeId <= 0) {
            contacts = emptyList()
            loading = false
            return@LaunchedEffect
        }
        storeId = shop.storeId.toLong()
        isMarket = shop.market
        // A runtime user id of 0 or below is taken to mean there is no signed-in user, and nothing
        // is requested.
        val runtimeUserId = userService.getRuntimeUserId()
        if (runtimeUserId <= 0) {
            contacts = emptyList()
            loading = false
            return@LaunchedEffect
        }
        // Network and parsing exceptions from the post end up in onFailure instead of escaping the
        // effect.
        runCatching {
            httpManager.post<Map<String, Any?>>(
                url = "stores/get/contacts",
                data = mapOf("userId" to runtimeUserId, "storeId" to shop.storeId),
            )
        }.onSuccess { response ->
            if (responseCode(response) == 200) {
                // Keeps only rows with a positive userId whose role is not "管理员". For example,
                // {"userId":"12","role":"管理员"} and {"userId":0} are both dropped, while
                // {"userId":"7","role":"成员"} stays.
                contacts = pickContacts(response["data"])
                    .mapNotNull { row -> row.toTransferContactItem() }
                    .filter { row -> row.userId > 0 && row.role != "管理员" }
            } else {
                contacts = emptyList()
            }
        }.onFailure { error ->
            if (error is CancellationException) throw error
            // Cancellation was rethrown just above, so leaving the page mid-request neither logs
            // nor toasts. Every other failure ends with an empty list.
            logger.error("[Transfer] loadContacts error", error.message ?: "")
            Uni.showFailToast("网络异常，请稍后再试")
            contacts = emptyList()
        }
        // Reached after success, a non-200 code or an ordinary failure, so the spinner ends in
        // each of those cases.
        loading = false
    }

    Column(modifier = Modifier.fillMaxSize().background(pageBg)) {
        NavBar(title = "选择${storeTypeLabel}的新创建人", onBackClick = onBack)
        // Exactly one of three bodies is shown. Each fills the space below the NavBar through
        // weight(1f).
        if (loading) {
            Box(
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = TransferRed)
            }
        } else if (contacts.isEmpty()) {
            // Also shown when loading failed or no shop was found, since all of those leave
            // `contacts` empty.
            Column(
                modifier = Modifier.fillMaxWidth().weight(1f).background(pageBg).padding(top = 150.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = "此${storeTypeLabel}内没有成员",
                    color = textSub,
                    fontSize = displayService.getFontSize(15f).sp,
                )
            }
        } else {
            // Every row is composed at once inside a scrolling Column rather than a lazy list.
            Column(
                modifier = Modifier.fillMaxWidth().weight(1f).padding(top = 5.dp).verticalScroll(scrollState).background(pageBg),
            ) {
                // Each row gets an onClick that chains two modals. Each modal returns early unless
                // its confirm was pressed. The transfer starts only after the second confirm and
                // only if no transfer is already running.
                contacts.forEachIndexed { index, item ->
                    TransferContactRow(
                        item = item,
                        isLast = index == contacts.lastIndex,
                        cardBg = cardBg,
                        border = border,
                        textTitle = textTitle,
                        textSub = textSub,
                        onClick = {
                            Uni.showModal(
                                title = "警告",
                                content = "请您慎重操作，一经转让身份之后，您将失去${storeTypeLabel}创建人管理权限，降为管理员身份。\n" +
                                    "您确定转让给“${item.displayName}”吗？",
                                showCancel = true,
                                cancelText = "取消",
                                confirmText = "确定",
                                success = { action ->
                                    if (!action.confirm) return@showModal
                                    Uni.showModal(
                                        title = "警告",
                                        content = "请您再次确认：确定转让给“${item.displayName}”吗？",
                                        showCancel = true,
                                        cancelText = "取消",
                                        confirmText = "确定",
                                        success = { second ->
                                            if (!second.confirm) return@showModal
                                            if (transferring) return@showModal
                                            val currentStoreId = storeId
                                            val runtimeUserId = userService.getRuntimeUserId()
                                            if (currentStoreId <= 0 || runtimeUserId <= 0 || item.userId <= 0) {
                                                // The store id, the runtime user (read again at
                                                // confirm time, not reused from the load) and the
                                                // target must all be positive before anything is
                                                // sent.
                                                Uni.showFailToast("数据异常，请稍后再试")
                                                return@showModal
                                            }
                                            transferring = true
                                            Uni.showLoading("正在转让")
                                            scope.launch {
                                                // `transferring` and the loading overlay are set
                                                // before this launch. The request runs in the
                                                // composition's scope, so leaving the page cancels
                                                // it.
                                                runCatching {
                                                    httpManager.post<Map<String, Any?>>(
                                                        url = "stores/transfer/root",
                                                        data = mapOf(
                                                            "userId" to runtimeUserId,
                                                            "targetId" to item.userId,
                                                            "storeId" to currentStoreId,
                                                        ),
                                                    )
                                                }.onSuccess { resp ->
                                                    if (transferSuccess(resp)) {
                                                        // The shop list refresh is called before the reload
                                                        // event is fired.
                                                        shopService.refreshShopsFromRemote(runtimeUserId)
                                                        // The payload names the source and store. Its
                                                        // timestamp token differs on every firing, so two
                                                        // transfers never post identical payloads.
                                                        EventUtil.fireSticky(
                                                            "shop.data.reload",
                                                            mapOf(
                                                                "refresh" to true,
                                                                "source" to "transfer-root",
                                                                "storeId" to currentStoreId,
                                                                "token" to System.currentTimeMillis(),
                                                            ),
                                                        )
                                                        // After the toast, a one-second delay leaves it
                                                        // visible before onBackDelta(2) pops two screens.
                                                        Uni.showSuccessToast("转让成功")
                                                        delay(1_000)
                                                        onBackDelta(2)
                                                    } else {
                                                        // The server's msg or message is shown, falling back
                                                        // to "转让失败" when both are missing or blank.
                                                        Uni.showModal(
                                                            title = "警告",
                                                            content = responseMsg(resp, "转让失败"),
                                                            showCancel = false,
                                                            confirmText = "确定",
                                                        )
                                                    }
                                                }.onFailure { error ->
                                                    logger.error("[Transfer] executeTransfer error", error.message ?: "")
                                                    // After the toast, the loading overlay and the
                                                    // `transferring` flag are still cleared below, so
                                                    // the user can try again.
                                                    Uni.showFailToast("网络异常，请稍后再试")
                                                }
                                                // Runs after every success or failure outcome.
                                                Uni.hideLoading()
                                                transferring = false
                                            }
                                        },
                                    )
                                },
                            )
                        },
                    )
                }
            }
        }
    }
}

/**
 * Draws one tappable member row: avatar, name, role label, phone, and a divider unless it is the
 * last row.
 */
@Composable
private fun TransferContactRow(
    item: TransferContactItem,
    isLast: Boolean,
    cardBg: Color,
    border: Color,
    textTitle: Color,
    textSub: Color,
    onClick: () -> Unit,
) {
    // The whole row is clickable. End alignment pushes the 96%-wide content and the 82.6%-wide
    // divider to the right edge, leaving a left inset.
    Column(
        modifier = Modifier.fillMaxWidth().background(cardBg).clickable(onClick = onClick),
        horizontalAlignment = Alignment.End,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(0.96f).height(57.5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Placeholder and error both use the same portrait drawable, so a missing or failing
            // URL still shows the default avatar.
            AsyncImage(
                model = item.portrait,
                contentDescription = null,
                modifier = Modifier.size(40.dp).clip(CircleShape).border(1.dp, border, CircleShape),
                placeholder = painterResource(R.drawable.portrait),
                error = painterResource(R.drawable.portrait),
                contentScale = ContentScale.Crop,
            )
            Column(
                modifier = Modifier.padding(start = 10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The name is capped at 120dp and ellipsized so the role label beside it stays
                    // visible.
                    Text(
                        text = item.displayName,
                        color = textTitle,
                        fontSize = displayService.getFontSize(16f).sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = displayService.getFontSize(18f).sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.widthIn(max = 120.dp),
                    )
                    // The role goes through displayRole before being wrapped in parentheses.
                    Text(
                        text = "(${displayRole(item.role)})",
                        color = textSub,
                        fontSize = displayService.getFontSize(13f).sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(start = 5.dp),
                    )
                }
                Text(
                    text = item.phone,
                    color = textSub,
                    fontSize = displayService.getFontSize(14f).sp,
                    lineHeight = displayService.getFontSize(16f).sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
        }
        // Skipping the divider on the last row avoids a line under the final card.
        if (!isLast) {
            Box(Modifier.fillMaxWidth(0.826f).height(1.dp).background(border))
        }
    }
}

/**
 * Only the exact value "管理者" is replaced with "管理员". Every other role string passes through
 * unchanged.
 */
private fun displayRole(role: String): String = if (role == "管理者") "管理员" else role

/**
 * Fallbacks apply only when a key is absent or JSON null: name falls back to nickname, and
 * portrait falls back to portraitUrl. A present but blank value is kept. A missing or non-numeric
 * userId becomes 0, which the loader later filters out.
 */
private fun Map<String, Any?>.toTransferContactItem(): TransferContactItem {
    val nickname = asString(this["nickname"])
    return TransferContactItem(
        asLong(this["userId"]),
        asString(this["name"], nickname),
        nickname,
        asString(this["phone"]),
        asString(this["portrait"], asString(this["portraitUrl"])),
        asString(this["role"]),
    )
}

/**
 * Expects `data` to be an object, given as a Map, JSONObject or JSON string, that holds a
 * "contacts" array. Any other shape yields an empty list.
 */
private fun pickContacts(value: Any?): List<Map<String, Any?>> =
    asMap(value)?.let { listValue(it, "contacts") } ?: emptyList()

// Success may be reported at the top level or inside "data".
private fun transferSuccess(resp: Map<String, Any?>): Boolean =
    responseCode(resp) == 200 || resp["data"] == true || responseCode(asMap(resp["data"]) ?: emptyMap()) == 200 ||
        asString(asMap(resp["data"])?.get("status")) == "success"

/**
 * code wins over status whenever code is present and non-null. For example, {"status":"200"} gives
 * 200, and {"code":"ok","status":200} gives 0 because "ok" does not parse.
 */
private fun responseCode(map: Map<String, Any?>): Int = asLong(map["code"] ?: map["status"]).toInt()

/**
 * Prefers msg, then message, then the default. A blank result is also replaced, so {"msg":" "}
 * returns defaultValue.
 */
private fun responseMsg(map: Map<String, Any?>, defaultValue: String): String {
    val msg = asString(map["msg"], asString(map["message"], defaultValue))
    return if (msg.isNotBlank()) msg else defaultValue
}

private fun mapValue(map: Map<String, Any?>, key: String): Map<String, Any?>? = asMap(map[key])

private fun listValue(map: Map<String, Any?>, key: String): List<Map<String, Any?>> = asMapList(map[key])

/**
 * Keys are turned into strings with toString. A JSON string is parsed, and if it is not a valid
 * object the result is null instead of an exception.
 */
private fun asMap(value: Any?): Map<String, Any?>? = when (value) {
    is Map<*, *> -> value.entries.associate { (key, item) -> key.toString() to item }
    is JSONObject -> toMap(value)
    is String -> runCatching { toMap(JSONObject(value)) }.getOrNull()
    else -> null
}

/**
 * Copies keys in the order JSONObject iterates them into a LinkedHashMap. JSONObject.NULL becomes
 * Kotlin null, so the elvis fallbacks elsewhere treat it as missing. Nested objects and arrays are
 * left as JSONObject and JSONArray for asMap and asMapList to handle when read.
 */
private fun toMap(json: JSONObject): Map<String, Any?> {
    val map = LinkedHashMap<String, Any?>()
    val keys = json.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        val value = json.opt(key)
        map[key] = if (value == JSONObject.NULL) null else value
    }
    return map
}

/**
 * Elements that cannot become a map are silently dropped, so [{"userId":1}, 5, "x"] yields one
 * map. An unparsable string yields an empty list.
 */
private fun asMapList(value: Any?): List<Map<String, Any?>> = when (value) {
    is List<*> -> value.mapNotNull { asMap(it) }
    is JSONArray -> (0 until value.length()).mapNotNull { asMap(value.opt(it)) }
    is String -> runCatching { asMapList(JSONArray(value)) }.getOrDefault(emptyList())
    else -> emptyList()
}

/**
 * Strings are trimmed and must parse as a whole number: " 42 " gives 42, while "4.2" gives
 * defaultValue. Numbers use toLong, so 3.9 gives 3. true gives 1.
 */
private fun asLong(value: Any?, defaultValue: Long = 0L): Long {
    if (value == null || value == JSONObject.NULL) return defaultValue
    return when (value) {
        is Number -> value.toLong()
        is String -> value.trim().toLongOrNull() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Non-string values use toString, so a numeric phone 138 becomes "138".
 */
private fun asString(value: Any?, defaultValue: String = ""): String {
    if (value == null || value == JSONObject.NULL) return defaultValue
    return if (value is String) value else value.toString()
}
