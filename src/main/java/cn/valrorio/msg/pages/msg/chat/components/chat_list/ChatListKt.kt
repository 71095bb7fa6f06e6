/*
 * Turns loosely typed page params, whether Kotlin maps, org.json objects or JSON strings, into
 * typed chat rows, a chat target and user info, and passes them to ChatListComponent. Each
 * converter follows one pattern: a value that already has the target type passes through,
 * otherwise it is read with asMap and each field is filled by the lenient asString, asLong,
 * asDouble or asBoolean readers, with an empty default object when nothing reads as a map. The
 * ChatListCarData extensions derive what a car card shows: a styled cover URL, a title line, spec
 * strings, a masked VIN and a price. Two small composables draw a bubble tail and a voice icon.
 */
package cn.valrorio.msg.pages.msg.chat.components.chat_list

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.GifResourceImage
import cn.valrorio.msg.R
import org.json.JSONArray

private const val CHAT_VIDEO_SNAPSHOT_STYLE = "x-oss-process=video/snapshot,t_1000,f_jpg,w_500,h_0,m_fast,ar_auto"
private const val HISTORY_LOAD_DISTANCE_TO_TOP = 100
private const val HISTORY_LOAD_RESET_DISTANCE = 180
private const val OSS_THUMB_STYLE = "x-oss-process=style/suoluetu"
private const val VIDEO_SNAPSHOT_STYLE = "x-oss-process=video/snapshot,t_1000,f_jpg,w_0,h_0,m_fast"
private const val WHOLESALE_DETAILS_ROUTE = "pages/discover/wholesale/details/details"
private val MineBubbleColor = Color(0xFFA9E97A)
private val MineAvatarPressedColor = Color(0xFFE26A6A)
private val TargetAvatarPressedColor = Color(0xFF5C95F1)

// Chat page entry point: reads the chat data from the params (or their "data" map)
// and shows it as a chat list.
@Composable
fun MsgChatComponentsChatListPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (route: String, params: Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // The chat fields may sit under "data" as a map, JSONObject or JSON string; if that doesn't
    // read as a map, the params themselves are used. remember keyed on params re-derives
    // everything only when a new params map arrives.
    val data = remember(params) { params["data"].asMap() ?: params }
    val msgList = remember(data) { toChatRows(data["msgList"]) }
    val target = remember(data) { toChatTarget(data["target"]) }
    val userInfo = remember(data) {
        // "userInfo" wins; "user" is read only when "userInfo" is absent or null, since ?: tests
        // for null, not for an empty map.
        toChatUserInfo(data["userInfo"] ?: data["user"])
    }
    // A positive userId param overrides the uid from user info: "42" gives 42, while 0, a negative
    // value or "abc" (read as 0) falls back to userInfo.uid.
    val userId = remember(data, userInfo) {
        val fromParam = data["userId"].asLong()
        if (fromParam > 0L) fromParam else userInfo.uid
    }

    // noMore defaults to true when the key is missing or unreadable, while loading defaults to
    // false and scrollToBottomTick to 0.
    ChatListComponent(
        msgList = msgList,
        target = target,
        userId = userId,
        userPortrait = userInfo.portrait,
        noMore = data["noMore"].asBoolean(true),
        loading = data["loading"].asBoolean(),
        scrollToBottomTick = data["scrollToBottomTick"].asLong(),
        onNavigate = onNavigate
    )
}

/**
 * Fills a triangle in an 8 by 20 dp box: its base runs from 7 dp to 17 dp down one edge and its
 * tip touches the other edge at 12 dp, the midpoint. With pointsRight the base is on the left
 * edge, so the tip points right.
 */
@Composable
internal fun ChatBubbleTail(color: Color, pointsRight: Boolean) {
    Canvas(Modifier.size(8.dp, 20.dp)) {
        val top = 7.dp.toPx()
        val bottom = 17.dp.toPx()
        val middle = (top + bottom) / 2f
        val path = Path()
        if (pointsRight) {
            path.moveTo(0f, top)
            path.lineTo(size.width, middle)
            path.lineTo(0f, bottom)
        } else {
            path.moveTo(size.width, top)
            path.lineTo(0f, middle)
            path.lineTo(size.width, bottom)
        }
        path.close()
        drawPath(path, color)
    }
}

/**
 * Playing swaps the static drawable for an animated GIF; both are 15 dp, so the icon keeps its
 * size when toggled.
 */
@Composable
internal fun VoiceIcon(playing: Boolean, modifier: Modifier = Modifier) {
    if (playing) {
        GifResourceImage(R.drawable.chat_voice_play, modifier.size(15.dp))
    } else {
        Image(
            painter = painterResource(R.drawable.chat_voice),
            contentDescription = null,
            modifier = modifier.size(15.dp),
        )
    }
}

/**
 * A JSON string is parsed as an array and re-dispatched; a parse failure or any other type gives
 * an empty list. Each element goes through toChatRow, so unreadable elements become default
 * ChatRow values instead of being dropped, keeping the output the same length as the input.
 */
internal fun toChatRows(value: Any?): List<ChatRow> = when (value) {
    is List<*> -> value.map { toChatRow(it) }
    is JSONArray -> (0 until value.length()).map { toChatRow(value.opt(it)) }
    is String -> runCatching { toChatRows(JSONArray(value)) }.getOrDefault(emptyList())
    else -> emptyList()
}

internal fun toChatRow(value: Any?): ChatRow {
    if (value is ChatRow) return value
    val map = value.asMap() ?: return ChatRow()
    return ChatRow(
        id = map["id"].asLong(),
        type = map["type"].asString(),
        msg = toChatMessageBody(map["msg"]),
        mid = map["mid"].asLong()
    )
}

internal fun toChatTarget(value: Any?): ChatTarget {
    if (value is ChatTarget) return value
    val map = value.asMap() ?: return ChatTarget()
    return ChatTarget(
        userId = map["userId"].asLong(),
        phone = map["phone"].asString(),
        nickname = map["nickname"].asString(),
        portraitUrl = map["portraitUrl"].asString()
    )
}

/**
 * Nested content and userinfo go through their own converters, so a missing nested object yields a
 * default instance rather than null.
 */
private fun toChatMessageBody(value: Any?): ChatMessageBody {
    if (value is ChatMessageBody) return value
    val map = value.asMap() ?: return ChatMessageBody()
    return ChatMessageBody(
        type = map["type"].asString(),
        content = toChatContent(map["content"]),
        userinfo = toChatUserInfo(map["userinfo"]),
        status = map["status"].asString(),
        time = map["time"].asString()
    )
}

private fun toChatUserInfo(value: Any?): ChatUserInfo {
    if (value is ChatUserInfo) return value
    val map = value.asMap() ?: return ChatUserInfo()
    return ChatUserInfo(
        uid = map["uid"].asLong(),
        username = map["username"].asString(),
        portrait = map["portrait"].asString()
    )
}

/**
 * length is read as a double, so both 3.5 and the string "3.5" give 3.5.
 */
private fun toChatContent(value: Any?): ChatContent {
    if (value is ChatContent) return value
    val map = value.asMap() ?: return ChatContent()
    return ChatContent(
        text = map["text"].asString(),
        url = map["url"].asString(),
        img = map["img"].asString(),
        length = map["length"].asDouble(),
        car = map["car"].toChatListCarData()
    )
}

/**
 * Takes the first non-blank cover in this order: carImg (its first field, else its first list URL;
 * a string is used as is), carImage's first then first list URL, the first carImgList URL, img,
 * and last a snapshot built from carVideo. The result then goes through appendOssThumbStyle; if
 * all are blank it stays "".
 */
internal fun ChatListCarData.imageUrl(): String {
    // The else branch reads a map, JSONObject or JSON string left in carImg; null or any other
    // unreadable value gives "".
    val nestedCover = when (val carImageValue = carImg) {
        is ChatListCarImageInfo -> carImageValue.first.ifBlank { carImageValue.list.firstOrNull()?.url.orEmpty() }
        is String -> carImageValue
        else -> carImageValue.asMap()?.let { it.toCarImageInfo()?.let { image -> image.first.ifBlank { image.list.firstOrNull()?.url.orEmpty() } } }.orEmpty()
    }
    // Example: every image field blank and carVideo "a.mp4" gives
    // "a.mp4?x-oss-process=video/snapshot,...", which appendOssThumbStyle returns unchanged
    // because it already holds that exact snapshot style.
    return nestedCover.ifBlank { carImage.first.ifBlank { carImage.list.firstOrNull()?.url.orEmpty() } }
        .ifBlank { carImgList.firstOrNull()?.url.orEmpty() }
        .ifBlank { img }
        .ifBlank { videoSnapshotUrl(carVideo) }
        .appendOssThumbStyle()
}

internal fun ChatListCarData.carSystemText(): String {
    // The prefix is empty for a blank billType or "二手车", the fixed "不能过户丨" for carType "卡车货车" with
    // billType "抵押车", and billType plus "丨" otherwise.
    val billTypePart = when {
        billType.isBlank() || billType == "二手车" -> ""
        carType == "卡车货车" && billType == "抵押车" -> "不能过户丨"
        else -> "${billType}丨"
    }
    if (carSystem.isNotBlank()) {
        // truckType is prefixed only when it is set and carType is neither "私家车" nor "摩托车"; e.g.
        // carType "卡车货车", truckType "牵引车", carSystem "X" and a blank billType give "牵引车 X".
        val body = if (carType == "私家车" || carType == "摩托车" || truckType.isBlank()) {
            carSystem
        } else {
            "$truckType $carSystem"
        }
        // Only this branch trims; the fallbacks below return the prefix and name untrimmed.
        return (billTypePart + body).trim()
    }
    // Without carSystem the title falls back to brand, series and model joined by single spaces
    // with blanks skipped, then name, then truckType, then the fixed placeholder, each after the
    // same prefix.
    val composedName = listOf(carBrand, carSeries, carModel)
        .filter { it.isNotBlank() }
        .joinToString(" ")
    if (composedName.isNotBlank()) return billTypePart + composedName
    if (name.isNotBlank()) return billTypePart + name
    if (truckType.isNotBlank()) return billTypePart + truckType
    return billTypePart + "车辆信息"
}

/**
 * Collects spec strings in display order: first licence date (skipped for billType "新车"),
 * type-specific fields, environmental standard (skipped for "摩托车"), then carLocation, or location
 * when that is blank. Blank values are never added, so the list can be empty.
 */
internal fun ChatListCarData.infoList(): List<String> {
    val infos = mutableListOf<String>()
    if (firstLicenceDate.isNotBlank() && billType != "新车") infos.add(firstLicenceDate)
    // Private cars, unknown and blank carType all show mileage; motorcycles show carMotor instead;
    // trucks defer to appendTruckInfos.
    when (carType) {
        "卡车货车" -> appendTruckInfos(infos)
        "私家车" -> vehicleMileage.takeIf { it.isNotBlank() }?.let(infos::add)
        "摩托车" -> carMotor.takeIf { it.isNotBlank() }?.let(infos::add)
        else -> vehicleMileage.takeIf { it.isNotBlank() }?.let(infos::add)
    }
    if (carType != "摩托车" && environmentalStandard.isNotBlank()) infos.add(environmentalStandard)
    carLocation.ifBlank { location }.takeIf { it.isNotBlank() }?.let(infos::add)
    return infos
}

/**
 * The five listed working truck types add mileage and actuator, pickups and vans add mileage with
 * seating only for "面包车/轻客", trailers add trailer type, suspension and axle count in that order,
 * and any other truckType adds nothing.
 */
private fun ChatListCarData.appendTruckInfos(infos: MutableList<String>) {
    when (truckType) {
        "专用车", "搅拌车", "牵引车", "自卸车", "载货车" -> {
            vehicleMileage.takeIf { it.isNotBlank() }?.let(infos::add)
            truckActuator.takeIf { it.isNotBlank() }?.let(infos::add)
        }
        "皮卡", "面包车/轻客" -> {
            vehicleMileage.takeIf { it.isNotBlank() }?.let(infos::add)
            truckSeating.takeIf { truckType == "面包车/轻客" && it.isNotBlank() }?.let(infos::add)
        }
        "挂车" -> listOf(trailerType, suspendType, axlesNumber).filter { it.isNotBlank() }.forEach(infos::add)
    }
}

// Long VINs are masked, keeping the first 3 and last 6 characters.
internal fun ChatListCarData.vinDisplayText(): String {
    // Example: "ABCDEFGHIJKLMNOPQ" (17 characters) becomes "ABC***LMNOPQ". A trimmed VIN of 9 or
    // fewer characters is shown whole, since 3 plus 6 kept characters would hide nothing.
    val text = carVIN.trim()
    if (text.isBlank()) return ""
    if (text.length <= 9) return text
    return text.substring(0, 3) + "***" + text.substring(text.length - 6)
}

/**
 * Uses the first non-blank of wholesale, sale, general price and price text, else the literal
 * "面议".
 */
internal fun ChatListCarData.priceText(): String =
    wholesalePrice.ifBlank { salePrice }.ifBlank { price }.ifBlank { priceTxt }.ifBlank { "面议" }

/**
 * This appends without checking for an existing snapshot query; "&" is used when the URL already
 * has a query, so its parameters are kept.
 */
private fun videoSnapshotUrl(url: String): String {
    if (url.isBlank()) return ""
    val separator = if (url.contains("?")) "&" else "?"
    return "$url${separator}x-oss-process=video/snapshot,t_1000,f_jpg,w_0,h_0,m_fast"
}

/**
 * Adds the 500-wide snapshot style, skipping blank URLs and any URL that already has a video
 * snapshot process, so a second call doesn't stack queries.
 */
internal fun String.chatVideoSnapshotUrl(): String {
    if (isBlank() || contains("x-oss-process=video/snapshot")) return this
    val separator = if (contains("?")) "&" else "?"
    return "$this${separator}x-oss-process=video/snapshot,t_1000,f_jpg,w_500,h_0,m_fast,ar_auto"
}

internal fun String.isVideoFileUrl(): Boolean {
    // Query and fragment are cut off and case is ignored before the extension check, so
    // "clip.MP4?sign=1" counts as video.
    val cleanUrl = substringBefore("?").substringBefore("#").lowercase()
    return cleanUrl.endsWith(".mp4") ||
        cleanUrl.endsWith(".mov") ||
        cleanUrl.endsWith(".m4v") ||
        cleanUrl.endsWith(".3gp") ||
        cleanUrl.endsWith(".webm")
}

/**
 * Blank URLs and URLs already carrying the thumbnail style or the exact w_0 snapshot style from
 * videoSnapshotUrl are returned as is. Other snapshot variants, like the w_500 one from
 * chatVideoSnapshotUrl, don't match and still get the thumbnail style.
 */
private fun String.appendOssThumbStyle(): String {
    if (isBlank() || contains("x-oss-process=style/suoluetu") ||
        contains("x-oss-process=video/snapshot,t_1000,f_jpg,w_0,h_0,m_fast")
    ) return this
    val separator = if (contains("?")) "&" else "?"
    return "${this}${separator}x-oss-process=style/suoluetu"
}

// Converters that read chat car data, images and maps from loose values.

internal fun Any?.toChatListCarData(): ChatListCarData {
    if (this is ChatListCarData) return this
    val m = asMap() ?: return ChatListCarData()
    // Every string field goes through asString, so numbers and booleans are stringified and null
    // or nested objects become ""; carImage accepts only map-like values and otherwise gets empty
    // image info.
    return ChatListCarData(
        id = m["id"].asString(),
        billId = m["billId"].asString(),
        // Strings stay as they are; other values become image info when they read as a map, else stay raw.
        carImg = m["carImg"]?.let { raw ->
            if (raw is String) raw else raw.asMap()?.toCarImageInfo() ?: raw
        },
        carImgList = m["carImgList"].asCarImageDataList(),
        carImage = m["carImage"].asMap()?.toCarImageInfo() ?: ChatListCarImageInfo(),
        img = m["img"].asString(),
        carVideo = m["carVideo"].asString(),
        billType = m["billType"].asString(),
        carType = m["carType"].asString(),
        carSystem = m["carSystem"].asString(),
        carBrand = m["carBrand"].asString(),
        carSeries = m["carSeries"].asString(),
        carModel = m["carModel"].asString(),
        name = m["name"].asString(),
        firstLicenceDate = m["firstLicenceDate"].asString(),
        vehicleMileage = m["vehicleMileage"].asString(),
        truckType = m["truckType"].asString(),
        truckActuator = m["truckActuator"].asString(),
        trailerType = m["trailerType"].asString(),
        suspendType = m["suspendType"].asString(),
        axlesNumber = m["axlesNumber"].asString(),
        truckSeating = m["truckSeating"].asString(),
        carMotor = m["carMotor"].asString(),
        environmentalStandard = m["environmentalStandard"].asString(),
        carLocation = m["carLocation"].asString(),
        location = m["location"].asString(),
        wholesalePrice = m["wholesalePrice"].asString(),
        salePrice = m["salePrice"].asString(),
        price = m["price"].asString(),
        priceTxt = m["priceTxt"].asString(),
        carVIN = m["carVIN"].asString()
    )
}

private fun Map<String, Any?>.toCarImageInfo(): ChatListCarImageInfo {
    return ChatListCarImageInfo(
        first = this["first"].asString(),
        list = this["list"].asCarImageDataList()
    )
}

/**
 * Elements that don't read as maps are dropped, unlike toChatRows, which keeps defaults; a JSON
 * string is parsed as an array and re-dispatched, and parse failures give an empty list.
 */
private fun Any?.asCarImageDataList(): List<ChatListCarImageData> {
    return when (this) {
        is List<*> -> mapNotNull { it.asCarImageDataOrNull() }
        is org.json.JSONArray -> buildList {
            for (index in 0 until length()) {
                // continue skips the add when the element isn't map-like, so this branch drops the
                // same elements as mapNotNull does for lists.
                add(opt(index).asCarImageDataOrNull() ?: continue)
            }
        }
        is String -> runCatching { org.json.JSONArray(this).asCarImageDataList() }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

/**
 * Any map-like element becomes an entry, even without a url key, in which case url is "".
 */
private fun Any?.asCarImageDataOrNull(): ChatListCarImageData? {
    val m = asMap() ?: return null
    return ChatListCarImageData(
        url = m["url"].asString()
    )
}

/**
 * Map keys are stringified, so key 1 becomes "1", and when two keys stringify alike the later
 * entry wins. Nested values stay as they are; each converter calls asMap on them again. A JSON
 * string that isn't an object gives null.
 */
private fun Any?.asMap(): Map<String, Any?>? =
    when (this) {
        is Map<*, *> -> entries.associate { (k, v) -> k.toString() to v }
        is org.json.JSONObject -> toMap()
        is String -> runCatching { org.json.JSONObject(this).toMap() }.getOrNull()
        else -> null
    }

private fun org.json.JSONObject.toMap(): Map<String, Any?> =
    buildMap {
        // JSONObject.NULL becomes a Kotlin null, so the lenient readers treat it as missing and
        // use their defaults.
        keys().forEach { key -> put(key, opt(key).takeUnless { it == org.json.JSONObject.NULL }) }
    }

/**
 * Only strings, numbers and booleans are read: 12.0 gives "12.0", while null, maps and lists give
 * the default.
 */
private fun Any?.asString(default: String = ""): String =
    when (this) {
        is String -> this
        is Number, is Boolean -> toString()
        else -> default
    }

/**
 * Strings are trimmed before parsing, so " 42 " gives 42; a string such as "4.2" fails and gives
 * the default, while the number 4.2 truncates to 4.
 */
private fun Any?.asLong(default: Long = 0L): Long =
    when (this) {
        is Number -> toLong()
        is String -> trim().toLongOrNull() ?: default
        else -> default
    }

internal fun Any?.asInt(default: Int = 0): Int =
    when (this) {
        is Number -> toInt()
        is String -> trim().toIntOrNull() ?: default
        else -> default
    }

private fun Any?.asDouble(default: Double = 0.0): Double =
    when (this) {
        is Number -> toDouble()
        is String -> trim().toDoubleOrNull() ?: default
        else -> default
    }

/**
 * Numbers go through toInt before the zero test, so 0.5 reads as false. Trimmed strings accept
 * "true" or "false" in any case and "1" or "0"; anything else, such as "yes", gives the default.
 */
private fun Any?.asBoolean(default: Boolean = false): Boolean =
    when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> trim().let { text ->
            when {
                text.equals("true", ignoreCase = true) || text == "1" -> true
                text.equals("false", ignoreCase = true) || text == "0" -> false
                else -> default
            }
        }
        else -> default
    }
