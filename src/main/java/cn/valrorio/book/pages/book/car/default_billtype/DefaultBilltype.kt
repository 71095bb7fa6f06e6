/*
 * Shows a fixed list of vehicle bill templates for an account book and works in one of two modes
 * chosen by route params. In select mode a tap fires the caller's event with the item's data and a
 * fresh acknowledgement event name, then waits for an ack whose ok is true before going back. In
 * edit mode the page loads the book's saved default from the server, lets the user move the
 * highlight, and posts the choice back when saved. Route params and HTTP responses both pass
 * through the loose as* coercion helpers at the end. The saved selection and a readiness flag feed
 * the unsaved-changes check that blocks leaving the page.
 */
package cn.valrorio.book.pages.book.car.default_billtype

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PromptBlockEffect
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.components.rememberPromptBlockOwner
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

import java.util.Locale

/**
 * Endpoint paths are posted through httpManager, and the route is the one the select-mode header
 * button opens to edit the default.
 */
private const val API_SET_BILL_TYPE = "accountBook/set/billType"
private const val API_GET_BILL_TYPE = "accountBook/get/billType"
private const val ROUTE_DEFAULT_BILLTYPE = "pages/book/car/default-billtype/default-billtype"
private val logger = Logger("CarDefaultBilltype")

/**
 * Display order follows this list, and a row counts as selected when its carType and billType both
 * match the current state, so each pair here must stay unique.
 */
private val billTemplateItems = listOf(
    BillTemplateItem("私家车", "私家车", "二手车", R.drawable.menu_car_ershou, "type1"),
    BillTemplateItem("私家车", "私家车", "新车", R.drawable.menu_car_xin, "type2"),
    BillTemplateItem("卡车货车", "卡车货车", "二手车", R.drawable.menu_truck_ershou, "type4"),
    BillTemplateItem("卡车货车", "卡车货车", "新车", R.drawable.menu_truck_xin, "type5"),
    BillTemplateItem("摩托车", "摩托车", "二手车", R.drawable.menu_motor, "type8"),
    BillTemplateItem("摩托车", "摩托车", "新车", R.drawable.menu_motor, "type9"),
    BillTemplateItem("无法过户车辆", "私家车", "抵押车", R.drawable.menu_car_diya, "type3"),
)

/**
 * Forwards to the full page and leaves its modifier at the default.
 */
@Composable
fun DefaultBilltype(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) = BookCarDefaultBilltypeDefaultBilltypePage(
    params = params,
    onBack = onBack,
    onNavigate = onNavigate,
)

/**
 * A second entry point with the same forwarding.
 */
@Composable
fun DefaultBilltypePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) = BookCarDefaultBilltypeDefaultBilltypePage(
    params = params,
    onBack = onBack,
    onNavigate = onNavigate,
)

@Composable
fun BookCarDefaultBilltypeDefaultBilltypePage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Keyed on params, so new params rebuild the route state, and the remember calls keyed on
    // routeState then reset the selection and formInitialized.
    val routeState = remember(params) { params.toDefaultBilltypeRouteState() }
    val scope = rememberCoroutineScope()
    // Listeners and coroutines call these holders later, so they reach the current lambdas instead
    // of the ones captured at first composition.
    val latestOnBack = rememberUpdatedState(onBack)
    val latestOnNavigate = rememberUpdatedState(onNavigate)
    // Starts from the route values or the fixed defaults; in edit mode a successful load
    // overwrites them.
    var carType by remember(routeState) { mutableStateOf(routeState.carType.ifBlank { "私家车" }) }
    var billType by remember(routeState) { mutableStateOf(routeState.billType.ifBlank { "二手车" }) }
    // Together these hold the single pending ack listener, and an empty ackEvent means none is
    // registered.
    var ackEvent by remember { mutableStateOf("") }
    var ackSubscriptionId by remember { mutableStateOf("") }

    // Does nothing when no listener is pending, and passes null instead of a blank subscription
    // id.
    fun unregisterAckCallback() {
        if (ackEvent.isBlank()) return
        EventUtil.off(ackEvent, ackSubscriptionId.ifBlank { null })
        ackEvent = ""
        ackSubscriptionId = ""
    }

    // Listens once for the selection acknowledgement and goes back when it reports ok.
    fun registerAckCallback(eventName: String) {
        // Drops any earlier pending listener first, so at most one ack listener is live.
        unregisterAckCallback()
        ackEvent = eventName
        // The listener removes itself on its first delivery whatever ok says, and clears state
        // only if its event is still the current one, so a stale ack cannot wipe a newer
        // registration; ok goes through asBoolean, so 1 or "yes" both count.
        ackSubscriptionId = EventUtil.on(eventName) { ack ->
            val ok = asBoolean(asRecord(ack)["ok"])
            EventUtil.off(eventName, ackSubscriptionId.ifBlank { null })
            if (ackEvent == eventName) {
                ackEvent = ""
                ackSubscriptionId = ""
            }
            if (ok) {
                latestOnBack.value()
            }
        }
    }

    fun onItemClick(item: BillTemplateItem) {
        if (routeState.isSelect) {
            // Each tap gets its own event name from the current millis, for example
            // default_billtype_select_ack_123.
            val nextAckEvent = "default_billtype_select_ack_${System.currentTimeMillis()}"
            // The listener is registered before firing, so an ack delivered during fire is still
            // caught.
            registerAckCallback(nextAckEvent)
            val nextEvent = routeState.event
            if (nextEvent.isNotBlank()) {
                EventUtil.fire(
                    nextEvent,
                    mapOf(
                        "key" to item.key,
                        "carType" to item.carType,
                        "billType" to item.billType,
                        "ackEvent" to nextAckEvent,
                        "data" to item.toPayload()
                    )
                )
                return
            }
            // With no event to report to, the listener just registered is dropped and the page
            // goes back at once.
            unregisterAckCallback()
            latestOnBack.value()
            return
        }

        // In edit mode a tap only moves the highlight, and nothing is sent until a save.
        carType = item.carType
        billType = item.billType
    }

    // Runs in the composition scope, so leaving the page cancels the request; the page goes back
    // only after a successful save.
    fun saveDefaultBillTypeFromPage() {
        scope.launch {
            val ok = saveDefaultBillType(routeState.bookId, carType, billType)
            if (ok) {
                latestOnBack.value()
            }
        }
    }

    // A hidden button does nothing, select mode opens this same route in edit mode for the same
    // book, and edit mode saves.
    fun onRightTap() {
        if (routeState.hideNew) {
            return
        }
        if (routeState.isSelect) {
            latestOnNavigate.value(
                ROUTE_DEFAULT_BILLTYPE,
                mapOf(
                    "bookId" to routeState.bookId,
                    "isSelect" to false
                )
            )
            return
        }

        saveDefaultBillTypeFromPage()
    }

    // Removing the pending listener on dispose keeps a late ack from calling onBack for a page
    // that is gone.
    DisposableEffect(Unit) {
        onDispose {
            unregisterAckCallback()
        }
    }

    // Set only after the load finishes, or right away in select mode, and passed as isReady to the
    // unsaved-changes check.
    var formInitialized by remember(routeState) { mutableStateOf(false) }

    // Select mode skips the network. A null result keeps the route values, while an empty map
    // resets both fields to the defaults, because asString falls back for missing keys.
    LaunchedEffect(routeState) {
        if (routeState.isSelect) {
            formInitialized = true
            return@LaunchedEffect
        }
        val loaded = loadDefaultBillType(routeState.bookId)
        if (loaded != null) {
            carType = asString(loaded["carType"], "私家车").ifBlank { "私家车" }
            billType = asString(loaded["billType"], "二手车").ifBlank { "二手车" }
        }
        formInitialized = true
    }

    // Select mode never blocks leaving, since nothing there is saved.
    val hasUnsavedChanges = if (routeState.isSelect) {
        false
    } else {
        rememberHasUnsavedChanges(
            snapshot = listOf(carType, billType),
            isReady = formInitialized,
            resetKey = routeState
        )
    }
    // Blocks navigation away with the given reason while edits are unsaved.
    PromptBlockEffect(
        owner = rememberPromptBlockOwner("car-default-billtype"),
        blocked = hasUnsavedChanges,
        reason = "默认模版编辑中"
    )

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.color_F0F0F0))
    ) {
        NavBar(
            title = if (routeState.isSelect) "选择车辆模版" else "设置默认模版",
            onBackClick = { latestOnBack.value() },
            rightButton = {
                if (!routeState.hideNew) {
                    Text(
                        text = if (routeState.isSelect) "设置默认模版" else "保存",
                        modifier = Modifier
                            .padding(end = 15.dp)
                            .clickable { onRightTap() },
                        color = colorResource(id = R.color.color_C40000),
                        fontSize = displayService.getFontSize(16f).sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            },
            onRightClick = {
                onRightTap()
            },
        )

        // The weight lets the list take the space left between the nav bar and the bottom save
        // bar, and scroll within it.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
        ) {
            // When hideNew is set, rows whose billType matches the literal checked in shouldShow
            // are skipped.
            billTemplateItems.forEach { item ->
                if (item.shouldShow(routeState.hideNew)) {
                    val selected = item.carType == carType && item.billType == billType
                    DefaultBilltypeItem(
                        item = item,
                        selected = selected,
                        onClick = { onItemClick(item) }
                    )
                    HorizontalDivider(
                        thickness = 0.5.dp,
                        color = colorResource(id = R.color.color_DCDCDC)
                    )
                }
            }
            Spacer(modifier = Modifier.height(20.dp))
        }

        // The save bar appears only in edit mode, and navigationBarsPadding keeps it above the
        // system navigation bar.
        if (!routeState.isSelect) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .background(colorResource(id = R.color.color_FFFFFF))
                    .padding(start = 15.dp, top = 10.dp, end = 15.dp, bottom = 10.dp)
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(44.dp)
                        .background(
                            color = colorResource(id = R.color.color_C40000),
                            shape = RoundedCornerShape(22.dp)
                        )
                        .clickable { saveDefaultBillTypeFromPage() },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "保存",
                        color = colorResource(id = R.color.color_FFFFFF),
                        fontSize = displayService.getFontSize(16f).sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}

/**
 * One tappable template row, with its label and check mark drawn in the highlight colour when
 * selected.
 */
@Composable
private fun DefaultBilltypeItem(
    item: BillTemplateItem,
    selected: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(54.dp)
            .background(colorResource(id = R.color.color_FFFFFF))
            .clickable(onClick = onClick)
            .padding(horizontal = 15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(id = item.iconRes),
            contentDescription = null,
            modifier = Modifier
                .size(18.dp)
                .padding(end = 0.dp)
        )
        // The label is the name in brackets followed by the bill type, for example 【name】billType.
        Text(
            text = "【${item.name}】${item.billType}",
            modifier = Modifier.padding(start = 8.dp),
            color = colorResource(
                id = if (selected) R.color.color_C40000 else R.color.color_333333
            ),
            fontSize = displayService.getFontSize(16f).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Spacer(modifier = Modifier.weight(1f))
        if (selected) {
            Image(
                painter = painterResource(id = R.drawable.check),
                contentDescription = null,
                modifier = Modifier.size(18.dp)
            )
        }
    }
}

/**
 * Returns null for a non-positive book or user id, a response code other than 200, or any
 * exception; otherwise returns the data field coerced by asRecord, which is an empty but non-null
 * map when data is missing or unparsable.
 */
private suspend fun loadDefaultBillType(bookId: Long): Map<String, Any?>? {
    if (bookId <= 0L) return null
    val userId = userService.runtimeUserId
    if (userId <= 0L) return null
    return try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(API_GET_BILL_TYPE, mapOf("userId" to userId, "bookId" to bookId))
        }
        if (response.responseCode() != 200) return null
        asRecord(response["data"])
    } catch (error: Exception) {
        logger.error("[default-billtype] load failed", error.message)
        null
    }
}

/**
 * Shows toasts for every outcome and returns true only on code 200.
 */
private suspend fun saveDefaultBillType(
    bookId: Long,
    carType: String,
    billType: String,
): Boolean {
    val userId = userService.runtimeUserId
    // Checks the user and book ids before any loading indicator appears, so the early return has
    // nothing to hide.
    if (userId <= 0L || bookId <= 0L) {
        Uni.showFailToast("参数异常，请返回重试")
        return false
    }
    return try {
        // Each path below hides the loading indicator again, including cancellation.
        Uni.showLoading("请稍候...")
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                API_SET_BILL_TYPE,
                mapOf(
                    "userId" to userId,
                    "bookId" to bookId,
                    "carType" to carType,
                    "billType" to billType
                )
            )
        }
        Uni.hideLoading()
        if (response.responseCode() != 200) {
            Uni.showFailToast(response.responseMessage("保存失败"))
            false
        } else {
            Uni.showSuccessToast("设置成功")
            // The pause gives the success toast time to show before the caller goes back.
            delay(1000)
            true
        }
    } catch (error: CancellationException) {
        Uni.hideLoading()
        throw error
    } catch (error: Exception) {
        Uni.hideLoading()
        logger.error("[default-billtype] save failed", error.message)
        Uni.showFailToast("网络异常，请稍后再试")
        false
    }
}

/**
 * A bookId of "0", "abc" or a missing value all resolve to currentBookId: asLong falls back to it,
 * and takeIf rejects non-positive results.
 */
private fun Map<String, Any?>.toDefaultBilltypeRouteState(): DefaultBilltypeRouteState {
    val currentBookId = bookManagerService.currentBookId
    val bookId = asLong(this["bookId"], currentBookId).takeIf { it > 0L } ?: currentBookId
    return DefaultBilltypeRouteState(
        bookId = bookId,
        carType = asString(this["carType"], "私家车").ifBlank { "私家车" },
        billType = asString(this["billType"], "二手车").ifBlank { "二手车" },
        isSelect = asBoolean(this["isSelect"]),
        hideNew = asBoolean(this["hideNew"]),
        event = asString(this["event"])
    )
}

/**
 * Returns false only when hideNew is set and the billType equals the checked literal.
 */
private fun BillTemplateItem.shouldShow(hideNew: Boolean): Boolean {
    return !hideNew || this.billType != "新车"
}

/**
 * Sends the icon as its drawable resource id, an Int.
 */
private fun BillTemplateItem.toPayload(): Map<String, Any?> {
    return mapOf(
        "name" to name,
        "carType" to carType,
        "billType" to billType,
        "icon" to iconRes,
        "key" to key
    )
}

/**
 * Prefers code and uses status only when code is missing or not numeric: {"status":200} gives 200,
 * {"code":"x","status":200} also gives 200, and a response with neither gives 0, which callers
 * treat as failure.
 */
private fun Map<String, Any?>.responseCode(): Int {
    return asInt(this["code"], asInt(this["status"]))
}

/**
 * A missing or blank msg gives the default text.
 */
private fun Map<String, Any?>.responseMessage(defaultValue: String): String {
    return asString(this["msg"], defaultValue).ifBlank { defaultValue }
}

/**
 * Casts maps without checking their key types. It converts a JSONObject, or parses a JSON string,
 * and any other value or invalid JSON gives an empty map.
 */
@Suppress("UNCHECKED_CAST")
private fun asRecord(value: Any?): Map<String, Any?> {
    return when (value) {
        is Map<*, *> -> (value as? Map<String, Any?>) ?: emptyMap()
        is JSONObject -> value.toMapValue()
        is String -> runCatching { JSONObject(value).toMapValue() }.getOrDefault(emptyMap())
        else -> emptyMap()
    }
}

/**
 * Numbers and booleans are stringified, for example 2 gives "2", and null or any other type gives
 * the default.
 */
private fun asString(value: Any?, defaultValue: String = ""): String {
    return when (value) {
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> defaultValue
    }
}

/**
 * Numbers are truncated, so 3.9 gives 3. Strings are trimmed before parsing, and true gives 1.
 */
private fun asLong(value: Any?, defaultValue: Long = 0L): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.trim().toLongOrNull() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Applies the same rules as asLong but truncates to Int.
 */
private fun asInt(value: Any?, defaultValue: Int = 0): Int {
    return when (value) {
        is Number -> value.toInt()
        is String -> value.trim().toIntOrNull() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}

/**
 * A number is true only when its Int value is 1, so 2 is false and 1.5 is true. Strings are
 * trimmed and lowercased before matching, and anything unrecognised gives the default.
 */
private fun asBoolean(value: Any?, defaultValue: Boolean = false): Boolean {
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() == 1
        is String -> when (value.trim().lowercase(Locale.ROOT)) {
            "1", "true", "yes", "y", "是" -> true
            "0", "false", "no", "n", "否" -> false
            else -> defaultValue
        }
        else -> defaultValue
    }
}

/**
 * Converts recursively, turning JSONObject.NULL into null. The LinkedHashMap keeps the keys in the
 * order the iterator returns them.
 */
private fun JSONObject.toMapValue(): Map<String, Any?> {
    val result = LinkedHashMap<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        result[key] = when (val value = opt(key)) {
            JSONObject.NULL -> null
            is JSONObject -> value.toMapValue()
            is JSONArray -> value.toListValue()
            else -> value
        }
    }
    return result
}

/**
 * Walks indices 0 until length, with the same element conversion as toMapValue.
 */
private fun JSONArray.toListValue(): List<Any?> {
    val result = ArrayList<Any?>()
    for (index in 0 until length()) {
        result.add(
            when (val value = opt(index)) {
                JSONObject.NULL -> null
                is JSONObject -> value.toMapValue()
                is JSONArray -> value.toListValue()
                else -> value
            }
        )
    }
    return result
}
