/*
 * Shows the check-in address list for one group and sends add or edit requests to a map editor
 * page. The main page composable reads a loosely typed setting from its route params and resolves
 * groupId and the group's address list through the private Map and JSON helpers at the bottom. It
 * keeps the results in Compose state. Updates come as "address.upt" events: a sticky one taken
 * when params are applied, and live ones while the page is composed. Each update replaces the
 * whole list. A tap rebuilds the setting with the current list turned back into maps and navigates
 * to the editor route.
 */
package cn.valrorio.book.pages.book.attendance.location.address

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

import org.json.JSONArray
import org.json.JSONObject

/**
 * Editor route for both adding and editing; openEditor always passes groupId, setting and type,
 * and passes index only for edits.
 */
private const val ROUTE_TIANDITU = "pages/book/attendance/location/tianditu/tianditu"

@Composable
fun BookAttendanceLocationAddressAddressPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Effects and click lambdas read these through the updated state, so a new callback is used
    // without restarting LaunchedEffect or DisposableEffect.
    val currentOnBack by rememberUpdatedState(onBack)
    val currentOnNavigate by rememberUpdatedState(onNavigate)
    // Stays 0 until the params effect accepts a positive id; openEditor refuses to navigate while
    // it is 0.
    var groupId by remember { mutableLongStateOf(0L) }
    var settingRecord by remember { mutableStateOf<Map<String, Any?>>(emptyMap()) }
    var addressList by remember { mutableStateOf<List<AddressData>>(emptyList()) }

    LaunchedEffect(params) {
        // "setting" may be a Map, a JSONObject or a JSON string, optionally wrapped as { "data":
        // ... }. Anything unparsable becomes an empty map, so the lookups below fall through to 0.
        val setting = params["setting"].unwrapData().asMapOrEmpty()
        val group = setting["group"].asMapOrEmpty()
        // The route's groupId wins, then the one in the setting, then the one in its group.
        val routeGroupId = params.firstLong("groupId").takeIf { it > 0L }
        val nextGroupId = routeGroupId
            ?: setting.firstLong("groupId").takeIf { it > 0L }
            ?: group.firstLong("groupId").takeIf { it > 0L }
            ?: 0L

        // No positive id anywhere: the user is told and the page is left before any state is set.
        if (nextGroupId <= 0L) {
            Uni.showToast("参数错误")
            currentOnBack()
            return@LaunchedEffect
        }

        groupId = nextGroupId
        // The resolved id is written into both the setting and its group, so the editor receives
        // it at either level whichever source supplied it.
        settingRecord = setting.toMutableMap().apply {
            put("groupId", nextGroupId)
            put("group", group.toMutableMap().apply { put("groupId", nextGroupId) })
        }
        addressList = parseAddressList(group["addressList"])

        // Runs after the list is parsed from params, so a pending sticky update overrides it; in
        // the other order the params list would overwrite the update.
        EventUtil.consumeSticky("address.upt")?.let { eventData ->
            applyAddressUpdate(eventData) { addressList = it }
        }
    }

    // Keyed on Unit, so it subscribes once per time the page enters composition; the returned id
    // is needed to remove exactly this listener on dispose.
    DisposableEffect(Unit) {
        val subscriptionId = EventUtil.on("address.upt") { eventData ->
            applyAddressUpdate(eventData) { addressList = it }
        }
        onDispose {
            EventUtil.off("address.upt", subscriptionId)
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0))
    ) {
        NavBar(
            title = "打卡地点",
            onBackClick = currentOnBack,
        )

        // Only this column scrolls and takes the space left under the nav bar, via weight.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .background(colorResource(R.color.color_F0F0F0)),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            AddAddressButton(
                modifier = Modifier.padding(top = 10.dp, bottom = 10.dp),
                onClick = {
                    openEditor(
                        groupId = groupId,
                        onNavigate = currentOnNavigate,
                        settingRecord = settingRecord,
                        addressList = addressList,
                        type = "添加",
                    )
                },
            )

            // The index passed to the editor is the position in the filtered list that
            // parseAddressList produced, not in the raw input.
            addressList.forEachIndexed { index, item ->
                AddressItemRow(
                    index = index,
                    data = item,
                    onClick = {
                        openEditor(
                            groupId = groupId,
                            onNavigate = currentOnNavigate,
                            settingRecord = settingRecord,
                            addressList = addressList,
                            type = "修改",
                            index = index,
                        )
                    },
                )
            }
        }
    }
}

/**
 * Forwards all four arguments unchanged to BookAttendanceLocationAddressAddressPage, as do the
 * three composables after it.
 */
@Composable
fun CashbookAttendanceLocationAddressAddressPageBuilder(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookAttendanceLocationAddressAddressPage(
        params = params,
        modifier = modifier,
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

@Composable
fun AttendanceLocationAddressAddressPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookAttendanceLocationAddressAddressPage(
        params = params,
        modifier = modifier,
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

@Composable
fun AddressPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookAttendanceLocationAddressAddressPage(
        params = params,
        modifier = modifier,
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

@Composable
fun Address(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookAttendanceLocationAddressAddressPage(
        params = params,
        modifier = modifier,
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

@Composable
private fun AddAddressButton(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
    ) {
        // Button is 92% of the row's width; the 25dp corner radius is half the 50dp height, so the
        // ends are fully round.
        Row(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .height(50.dp)
                .clip(RoundedCornerShape(25.dp))
                .background(colorResource(R.color.color_FFFFFF))
                .clickable(onClick = onClick),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "+添加打卡地点",
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(16f).sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

@Composable
private fun AddressItemRow(
    index: Int,
    data: AddressData,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick),
    ) {
        // 0.5dp divider drawn at the top of each row.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(0.5.dp)
                .background(colorResource(R.color.color_DCDCDC))
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 15.dp, bottom = 15.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.Start,
            ) {
                // Numbering is shown from 1 while the index stays zero based.
                AddressTextLine(label = "打卡地点${index + 1}", value = data.location.locationText())
                Spacer(modifier = Modifier.height(2.5.dp))
                AddressTextLine(label = "打卡范围", value = "${data.around}米")
            }
            // Icon font glyph
            Icon(symbol = "\ueac3", iconSize = 11f, iconColor = colorResource(R.color.color_8B8B8B))
            Spacer(modifier = Modifier.width(15.dp))
        }
    }
}

@Composable
private fun AddressTextLine(
    label: String,
    value: String,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
    ) {
        // Fixed 75dp label width with one line and an ellipsis keeps the values aligned; the value
        // text has no line limit and wraps within the remaining weight.
        Text(
            text = label,
            modifier = Modifier
                .padding(start = 15.dp)
                .width(75.dp),
            color = colorResource(R.color.color_A9A9A9),
            fontSize = getDisplayService().getFontSize(14f).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            text = value,
            modifier = Modifier
                .padding(start = 7.5.dp, end = 5.dp)
                .weight(1f),
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(15f).sp,
            textAlign = TextAlign.Start,
            lineHeight = getDisplayService().getFontSize(17f).sp,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// Takes the address list from the event payload itself, or else from its setting's group.
private fun applyAddressUpdate(
    value: Any?,
    setAddressList: (List<AddressData>) -> Unit,
) {
    // The payload goes through the same coercion as params, so a JSON string payload also works.
    val data = value.asMapOrEmpty()
    val setting = data["setting"].asMapOrEmpty()
    val group = setting["group"].asMapOrEmpty()
    // Only key presence is tested. A payload with "addressList": null yields null here and leaves
    // the list unchanged instead of falling back to the group.
    val updateList = when {
        data.containsKey("addressList") -> data["addressList"]
        group.containsKey("addressList") -> group["addressList"]
        else -> null
    }
    if (updateList != null) {
        setAddressList(parseAddressList(updateList))
    }
}

/**
 * Builds the setting handed to the editor, replacing the group's stored list with the list as
 * currently displayed.
 */
private fun settingWithAddressList(
    settingRecord: Map<String, Any?>,
    addressList: List<AddressData>,
    groupId: Long,
): Map<String, Any?> {
    val result = settingRecord.toMutableMap()
    val group = result["group"].asMapOrEmpty().toMutableMap()
    group["addressList"] = addressList.map { it.toMap() }
    result["group"] = group
    // group is already stored in result, and this is the same mutable map, so the groupId written
    // into it here still reaches the returned setting.
    if (groupId > 0L) {
        result["groupId"] = groupId
        group["groupId"] = groupId
    }
    return result
}

private fun openEditor(
    groupId: Long,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    settingRecord: Map<String, Any?>,
    addressList: List<AddressData>,
    type: String,
    index: Int? = null,
) {
    // Guards a tap made before the params effect has set a positive groupId.
    if (groupId <= 0L) {
        Uni.showToast("打开失败")
        return
    }
    onNavigate(
        ROUTE_TIANDITU,
        mutableMapOf(
            "groupId" to groupId,
            "setting" to settingWithAddressList(settingRecord, addressList, groupId),
            "type" to type,
        ).apply {
            if (index != null) {
                put("index", index)
            }
        },
    )
}

private fun parseAddressList(value: Any?): List<AddressData> {
    // Items that are not maps are dropped by asMapList before this point, and each field defaults
    // when absent: "" for text, 0.0 for numbers, empty for tianditu.
    return value.asMapList()
        .map { item ->
            AddressData(
                location = AddressLocationData(
                    title = item.asMapOrEmpty()["location"].asMapOrEmpty().firstString("title"),
                    address = item.asMapOrEmpty()["location"].asMapOrEmpty().firstString("address"),
                    longitude = item.asMapOrEmpty()["location"].asMapOrEmpty().firstDouble("longitude"),
                    latitude = item.asMapOrEmpty()["location"].asMapOrEmpty().firstDouble("latitude"),
                    lng = item.asMapOrEmpty()["location"].asMapOrEmpty().firstDouble("lng"),
                    lat = item.asMapOrEmpty()["location"].asMapOrEmpty().firstDouble("lat"),
                    tianditu = item["location"].asMapOrEmpty()["tianditu"].asMapOrEmpty(),
                ),
                around = item.firstInt("around").takeIf { it > 0 } ?: 50,
            )
        }
        .filter { it.location.hasAddressValue() }
}

private fun AddressLocationData.hasAddressValue(): Boolean {
    return title.isNotBlank() ||
        address.isNotBlank() ||
        longitude != 0.0 ||
        latitude != 0.0 ||
        lng != 0.0 ||
        lat != 0.0 ||
        tianditu.isNotEmpty()
}

/**
 * With both parts present, every occurrence of the title is removed from the address and the title
 * is appended once. For example, address "Plaza 5 Main St" with title "Plaza" gives " 5 Main St"
 * followed by "Plaza".
 */
private fun AddressLocationData.locationText(): String {
    return when {
        title.isBlank() -> address
        address.isBlank() -> title
        else -> address.replace(title, "") + title
    }
}

/**
 * Inverse of parseAddressList for the fields it reads, so the editor receives the list in the
 * shape this page parses.
 */
private fun AddressData.toMap(): Map<String, Any?> {
    return mapOf(
        "location" to location.toMap(),
        "around" to around,
    )
}

private fun AddressLocationData.toMap(): Map<String, Any?> {
    return mapOf(
        "title" to title,
        "address" to address,
        "longitude" to longitude,
        "latitude" to latitude,
        "lng" to lng,
        "lat" to lat,
        "tianditu" to tianditu,
    )
}

// Unwraps a { "data": ... } envelope when present.
private fun Any?.unwrapData(): Any? {
    val data = this.asMapOrNull()
    // A map with a null or absent "data" is returned unchanged. The unwrapped value is raw and is
    // coerced by the caller.
    return if (data != null && data["data"] != null) data["data"] else this
}

private fun Any?.asMapOrEmpty(): Map<String, Any?> = this.asMapOrNull() ?: emptyMap()

/**
 * Map keys are turned into strings and their values normalized one level deep. A string is trimmed
 * and parsed as a JSON object, and blank or invalid text yields null.
 */
private fun Any?.asMapOrNull(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { it.key.toString() to it.value.normalizeJsonValue() }
        is JSONObject -> toMapValue()
        is String -> trim().ifEmpty { return null }.let {
            runCatching { JSONObject(it).toMapValue() }.getOrNull()
        }
        else -> null
    }
}

/**
 * A string starting with "[" is read as an array. Any other string is read as an object whose
 * "list" entry is converted recursively. Parse failures give an empty list.
 */
private fun Any?.asMapList(): List<Map<String, Any?>> {
    return when (this) {
        is List<*> -> this.mapNotNull { it.asMapOrNull() }
        is JSONArray -> (0 until length()).mapNotNull { opt(it).asMapOrNull() }
        is String -> {
            val text = trim().ifEmpty { return emptyList() }
            runCatching {
                if (text.startsWith("[")) JSONArray(text).asMapList()
                else JSONObject(text).toMapValue()["list"].asMapList()
            }.getOrDefault(emptyList())
        }
        else -> emptyList()
    }
}

/**
 * A LinkedHashMap keeps the JSON key order.
 */
private fun JSONObject.toMapValue(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    keys().forEach { key -> result[key] = opt(key).normalizeJsonValue() }
    return result
}

private fun JSONArray.toListValue(): List<Any?> {
    val result = mutableListOf<Any?>()
    for (index in 0 until length()) {
        result.add(opt(index).normalizeJsonValue())
    }
    return result
}

/**
 * JSONObject.NULL becomes Kotlin null, so later null checks and containsKey-with-null cases behave
 * as for plain maps.
 */
private fun Any?.normalizeJsonValue(): Any? {
    return when (this) {
        null, JSONObject.NULL -> null
        is JSONObject -> toMapValue()
        is JSONArray -> toListValue()
        else -> this
    }
}

/**
 * Keys are tried in order and blank values are skipped. Numbers and booleans count as text, so a
 * title of 123 gives "123".
 */
private fun Map<String, Any?>.firstString(vararg keys: String): String {
    keys.forEach { key ->
        val value = get(key).asString()
        if (value.isNotBlank()) {
            return value
        }
    }
    return ""
}

private fun Map<String, Any?>.firstLong(vararg keys: String): Long {
    keys.forEach { key ->
        val value = get(key).asLong(Long.MIN_VALUE)
        if (value != Long.MIN_VALUE) {
            return value
        }
    }
    return 0L
}

private fun Map<String, Any?>.firstDouble(vararg keys: String): Double {
    keys.forEach { key ->
        val value = get(key).asDouble(Double.NaN)
        if (!value.isNaN()) {
            return value
        }
    }
    return 0.0
}

private fun Map<String, Any?>.firstInt(vararg keys: String): Int {
    keys.forEach { key ->
        val value = get(key).asInt(Int.MIN_VALUE)
        if (value != Int.MIN_VALUE) {
            return value
        }
    }
    return 0
}

/**
 * Maps, lists and other objects give the default rather than their toString text.
 */
private fun Any?.asString(default: String = ""): String {
    return when (this) {
        null -> default
        is String -> this
        is Number, is Boolean -> toString()
        else -> default
    }
}

/**
 * Strings must be whole integers; "12.5" fails toLongOrNull and gives the default.
 */
private fun Any?.asLong(default: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> toLongOrNull() ?: default
        is Boolean -> if (this) 1L else 0L
        else -> default
    }
}

private fun Any?.asDouble(default: Double = 0.0): Double {
    return when (this) {
        is Number -> toDouble()
        is String -> toDoubleOrNull() ?: default
        is Boolean -> if (this) 1.0 else 0.0
        else -> default
    }
}

/**
 * Number.toInt truncates doubles and wraps longs outside the Int range.
 */
private fun Any?.asInt(default: Int = 0): Int {
    return when (this) {
        is Number -> toInt()
        is String -> toIntOrNull() ?: default
        is Boolean -> if (this) 1 else 0
        else -> default
    }
}
