/*
 * Converts loosely typed page parameters into the typed rows and target that the shared chat list
 * composable renders, then passes them on. The page composable reads its data from a nested "data"
 * entry when that entry is map-like, or else from the params themselves. Each field is remembered
 * with that data as the key, so conversion reruns only when the data changes. A chain of private
 * converters walks from row to message body to content to car data to image info. Most converters
 * accept an already-typed object, a Map, a JSONObject or a JSON object string, and fall back to
 * default-constructed values when the shape does not match.
 */
package cn.valrorio.msg.pages.msg.service.components.chat_list

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import cn.valrorio.msg.pages.msg.chat.components.chat_list.ChatContent
import cn.valrorio.msg.pages.msg.chat.components.chat_list.ChatListCarData
import cn.valrorio.msg.pages.msg.chat.components.chat_list.ChatListCarImageData
import cn.valrorio.msg.pages.msg.chat.components.chat_list.ChatListCarImageInfo
import cn.valrorio.msg.pages.msg.chat.components.chat_list.ChatListComponent
import cn.valrorio.msg.pages.msg.chat.components.chat_list.ChatMessageBody
import cn.valrorio.msg.pages.msg.chat.components.chat_list.ChatRow
import cn.valrorio.msg.pages.msg.chat.components.chat_list.ChatTarget
import cn.valrorio.msg.pages.msg.chat.components.chat_list.ChatUserInfo
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun MsgServiceComponentsChatListPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Page data may be nested under "data"; otherwise the params themselves are used
    val data = remember(params) { asMap(params["data"]) ?: params }
    // Accepts a List, a JSONArray or a JSON array string; any other value, including a missing
    // key, yields an empty list.
    val list = remember(data) { toServiceChatRows(data["msgList"]) }
    val target = remember(data) { toServiceChatTarget(data["target"]) }
    val userId = remember(data) { data["userId"].asLong(0L) }
    // When the key is absent or cannot be parsed, noMore falls back to true and loading falls back
    // to false.
    val noMore = remember(data) { data["noMore"].asBoolean(true) }
    val loading = remember(data) { data["loading"].asBoolean(false) }
    val scrollToBottomTick = remember(data) { data["scrollToBottomTick"].asLong(0L) }
    // Only onNavigate is forwarded here; the load-more, menu and user-info callbacks keep
    // ServiceChatListComponent's no-op defaults.
    ServiceChatListComponent(
        msgList = list,
        target = target,
        userId = userId,
        noMore = noMore,
        loading = loading,
        scrollToBottomTick = scrollToBottomTick,
        onNavigate = onNavigate
    )
}

/**
 * Passes every argument unchanged to ChatListComponent.
 */
@Composable
fun ServiceChatListComponent(
    msgList: List<ChatRow> = emptyList(),
    target: ChatTarget = ChatTarget(),
    userId: Long = 0L,
    modifier: Modifier = Modifier,
    noMore: Boolean = true,
    loading: Boolean = false,
    scrollToBottomTick: Long = 0L,
    onLoadMore: () -> Unit = {},
    onMenuAction: (ChatRow, String) -> Unit = { _, _ -> },
    onOpenUserInfo: (ChatTarget) -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    ChatListComponent(
        msgList = msgList,
        target = target,
        userId = userId,
        modifier = modifier,
        scrollToBottomTick = scrollToBottomTick,
        noMore = noMore,
        loading = loading,
        onLoadMore = onLoadMore,
        onMenuAction = onMenuAction,
        onOpenUserInfo = onOpenUserInfo,
        onNavigate = onNavigate
    )
}

/**
 * Elements map one-to-one, so an element that is not map-like becomes a default ChatRow() rather
 * than being dropped, and the result has as many rows as the input has elements. A string that is
 * not a valid JSON array gives an empty list instead of throwing.
 */
private fun toServiceChatRows(value: Any?): List<ChatRow> {
    return when (value) {
        is List<*> -> value.map { toServiceChatRow(it) }
        is JSONArray -> (0 until value.length()).map { toServiceChatRow(value.opt(it)) }
        is String -> runCatching { toServiceChatRows(JSONArray(value)) }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

/**
 * A non-map value, including null, becomes ChatRow(). Numeric strings are accepted: {"id":" 42 "}
 * gives id 42, because asLong trims and parses.
 */
private fun toServiceChatRow(value: Any?): ChatRow {
    if (value is ChatRow) return value
    val map = asMap(value) ?: return ChatRow()
    return ChatRow(
        id = map["id"].asLong(0L),
        type = map["type"].asString(""),
        msg = toServiceChatMessageBody(map["msg"]),
        mid = map["mid"].asLong(0L)
    )
}

private fun toServiceChatTarget(value: Any?): ChatTarget {
    if (value is ChatTarget) return value
    val map = asMap(value) ?: return ChatTarget()
    return ChatTarget(
        userId = map["userId"].asLong(0L),
        phone = map["phone"].asString(""),
        nickname = map["nickname"].asString(""),
        portraitUrl = map["portraitUrl"].asString("")
    )
}

/**
 * The nested content and userinfo are converted by their own helpers, so a missing sub-object
 * yields that helper's default rather than failing the whole body.
 */
private fun toServiceChatMessageBody(value: Any?): ChatMessageBody {
    if (value is ChatMessageBody) return value
    val map = asMap(value) ?: return ChatMessageBody()
    return ChatMessageBody(
        type = map["type"].asString(""),
        content = toServiceChatContent(map["content"]),
        userinfo = toServiceChatUserInfo(map["userinfo"]),
        status = map["status"].asString(""),
        time = map["time"].asString("")
    )
}

private fun toServiceChatUserInfo(value: Any?): ChatUserInfo {
    if (value is ChatUserInfo) return value
    val map = asMap(value) ?: return ChatUserInfo()
    return ChatUserInfo(
        uid = map["uid"].asLong(0L),
        username = map["username"].asString(""),
        portrait = map["portrait"].asString("")
    )
}

private fun toServiceChatContent(value: Any?): ChatContent {
    if (value is ChatContent) return value
    // Unlike the other converters, a value that is not map-like becomes the text itself. A plain
    // "hello" fails JSONObject parsing and becomes text "hello", the number 5 becomes "5", and
    // null becomes "".
    val map = asMap(value) ?: return ChatContent(text = value.asString(""))
    return ChatContent(
        text = map["text"].asString(""),
        url = map["url"].asString(""),
        img = map["img"].asString(""),
        length = map["length"].asDouble(0.0),
        car = toServiceChatListCarData(map["car"])
    )
}

private fun toServiceChatListCarData(value: Any?): ChatListCarData {
    if (value is ChatListCarData) return value
    val map = asMap(value) ?: return ChatListCarData()
    // carImg stays null when the key is absent. carImage always yields a ChatListCarImageInfo,
    // which is a default instance when the value is not map-like.
    return ChatListCarData(
        id = map["id"].asString(""),
        billId = map["billId"].asString(""),
        // Strings are kept as-is; map-like values become image info, anything else is passed through
        carImg = (map["carImg"]?.let { if (it is String) it else asMap(it)?.let(::toServiceCarImageInfo) ?: it }),
        carImgList = asServiceCarImageDataList(map["carImgList"]),
        carImage = asMap(map["carImage"])?.let(::toServiceCarImageInfo) ?: ChatListCarImageInfo(),
        img = map["img"].asString(""),
        carVideo = map["carVideo"].asString(""),
        billType = map["billType"].asString(""),
        carType = map["carType"].asString(""),
        carSystem = map["carSystem"].asString(""),
        carBrand = map["carBrand"].asString(""),
        carSeries = map["carSeries"].asString(""),
        carModel = map["carModel"].asString(""),
        name = map["name"].asString(""),
        firstLicenceDate = map["firstLicenceDate"].asString(""),
        vehicleMileage = map["vehicleMileage"].asString(""),
        truckType = map["truckType"].asString(""),
        truckActuator = map["truckActuator"].asString(""),
        trailerType = map["trailerType"].asString(""),
        suspendType = map["suspendType"].asString(""),
        axlesNumber = map["axlesNumber"].asString(""),
        truckSeating = map["truckSeating"].asString(""),
        carMotor = map["carMotor"].asString(""),
        environmentalStandard = map["environmentalStandard"].asString(""),
        carLocation = map["carLocation"].asString(""),
        location = map["location"].asString(""),
        wholesalePrice = map["wholesalePrice"].asString(""),
        salePrice = map["salePrice"].asString(""),
        price = map["price"].asString(""),
        priceTxt = map["priceTxt"].asString(""),
        carVIN = map["carVIN"].asString("")
    )
}

/**
 * Takes a map that asMap has already normalized, so callers handle the non-map case themselves.
 */
private fun toServiceCarImageInfo(map: Map<String, Any?>): ChatListCarImageInfo {
    return ChatListCarImageInfo(
        first = map["first"].asString(""),
        list = asServiceCarImageDataList(map["list"])
    )
}

/**
 * Unlike rows, elements that are not map-like are removed by mapNotNull. For example,
 * [{"url":"a"}, 3] gives one entry.
 */
private fun asServiceCarImageDataList(value: Any?): List<ChatListCarImageData> {
    return when (value) {
        is List<*> -> value.mapNotNull(::asServiceCarImageDataOrNull)
        is JSONArray -> (0 until value.length()).mapNotNull { asServiceCarImageDataOrNull(value.opt(it)) }
        is String -> runCatching { asServiceCarImageDataList(JSONArray(value)) }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

private fun asServiceCarImageDataOrNull(value: Any?): ChatListCarImageData? {
    val map = asMap(value) ?: return null
    return ChatListCarImageData(url = map["url"].asString(""))
}

/**
 * Keys go through toString, so a key 1 becomes "1" and a null key becomes "null". A String counts
 * only if it parses as a JSON object; a JSON array string or a parse failure gives null.
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> value.entries.associate { (k, v) -> k.toString() to v }
        is JSONObject -> toMap(value)
        is String -> runCatching { toMap(JSONObject(value)) }.getOrNull()
        else -> null
    }
}

private fun toMap(value: JSONObject): Map<String, Any?> {
    // linkedMapOf keeps the JSONObject's key order. Nested JSONObject or JSONArray values are
    // stored as they are, and the typed converters turn them into maps or lists when they are
    // read.
    val map = linkedMapOf<String, Any?>()
    value.keys().forEach { key ->
        val v = value.opt(key)
        map[key] = when (v) {
            // JSONObject.NULL is mapped to real null, so later asX calls fall through to their
            // defaults instead of seeing a non-null sentinel.
            JSONObject.NULL -> null
            else -> v
        }
    }
    return map
}


/**
 * Numbers and booleans are turned into strings, so 3.0 gives "3.0" and true gives "true". Null and
 * any other type give the default.
 */
private fun Any?.asString(default: String = ""): String = when (this) {
    is String -> this
    is Number, is Boolean -> toString()
    else -> default
}

/**
 * Number.toLong truncates, so 3.9 gives 3. A string " 12 " gives 12, but "12.5" gives the default
 * because toLongOrNull rejects decimals.
 */
private fun Any?.asLong(default: Long = 0L): Long = when (this) {
    is Number -> toLong()
    is String -> trim().toLongOrNull() ?: default
    else -> default
}

/**
 * A string is trimmed before parsing, so " 2.5 " gives 2.5. Blank or non-numeric strings give the
 * default.
 */
private fun Any?.asDouble(default: Double = 0.0): Double = when (this) {
    is Number -> toDouble()
    is String -> trim().toDoubleOrNull() ?: default
    else -> default
}

private fun Any?.asBoolean(default: Boolean = false): Boolean = when (this) {
    is Boolean -> this
    is Number -> toInt() != 0
    is String -> {
        // "true" and "false" match regardless of case, along with "1" and "0". Anything else, such
        // as "yes", gives the default.
        val s = trim()
        when {
            s.equals("true", true) -> true
            s == "1" -> true
            s.equals("false", true) -> false
            s == "0" -> false
            else -> default
        }
    }
    else -> default
}
