/*
 * Helpers for the daily bill details screen: they push saved filter values back into
 * BookDailyBillService, sort and merge pages of DailyItemData, build list keys, and flatten bills
 * and approvals into maps for navigation. Loosely typed input, a Map, JSONObject, JSONArray, List
 * or JSON string, is read back into person refs, strings, longs and string lists through the
 * shared asMap, asString and asLong converters. JSON values are first rebuilt as Kotlin maps and
 * lists, with JSONObject.NULL becoming null.
 */
package cn.valrorio.book.pages.book.daily.details

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.models.DailyFilterParams
import cn.valrorio.common.models.DailyItemData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import cn.valrorio.book.services.BookDailyBillService
import cn.valrorio.common.models.ApprovalInfo
import cn.valrorio.common.models.DailyPersonFilterRef
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Shared formatter whose pattern matches exactly the 19 characters that toDailyDetailsMs keeps.
 */
private val dailyDetailsTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

/**
 * Packs every filter field into one map keyed by field name and applies it with a single
 * updateDailyParams call.
 */
internal fun BookDailyBillService.restoreDetailsParams(params: DailyFilterParams) {
    updateDailyParams(
        mapOf(
            "pageIndex" to params.pageIndex,
            "checkDate" to params.checkDate,
            "dateType" to params.dateType,
            "startDate" to params.startDate,
            "endDate" to params.endDate,
            "saleType" to params.saleType,
            "person" to params.person,
            "persons" to params.persons,
            "links" to params.links,
            "item" to params.item,
            "payType" to params.payType,
            "appr" to params.appr,
            "searchVal" to params.searchVal,
        ),
    )
}

// Newest bills first, ordered by their create time.
internal fun List<DailyItemData>.sortDailyDetailsBills(): List<DailyItemData> =
    sortedByDescending { it.createTime.toDailyDetailsMs() }

// Unparseable or blank timestamps count as 0.
private fun String.toDailyDetailsMs(): Long {
    // Characters after the first 19 are dropped, so trailing fractional seconds are ignored; a
    // date with no time part fails to parse and counts as 0.
    val normalized = trim().take(19).takeIf(String::isNotBlank) ?: return 0L
    // Slashes become dashes so both separator styles parse; a parse failure or a null result falls
    // back to 0.
    return runCatching { dailyDetailsTimeFormat.parse(normalized.replace("/", "-"))?.time ?: 0L }
        .getOrDefault(0L)
}

// Bills with a known id replace the existing entry in place; unknown ones are appended.
internal fun mergeDetailsBills(
    current: List<DailyItemData>,
    next: List<DailyItemData>,
): List<DailyItemData> {
    if (next.isEmpty()) return current
    val result = current.toMutableList()
    next.forEach { item ->
        val index = result.indexOfFirst { item.billId.isNotBlank() && it.billId == item.billId }
        if (index >= 0) result[index] = item else result += item
    }
    return result
}

/**
 * refreshTick changes every key after a refresh, and index keeps keys distinct when bills share or
 * lack an id. Because moneyStr, updateTime and date are part of the key, an edited bill gets a new
 * one.
 */
internal fun DailyItemData.dailyDetailsItemKey(index: Int, refreshTick: Int): String =
    listOf(
        "daily_details",
        refreshTick,
        index,
        billId,
        moneyStr,
        updateTime,
        date,
    ).joinToString("_")

/**
 * approval goes through its own toDetailsRouteMap, so it arrives as a nested map rather than an
 * ApprovalInfo.
 */
internal fun DailyItemData.toDetailsRouteMap(): Map<String, Any?> =
    mapOf(
        "billId" to billId,
        "itemName" to itemName,
        "moneyStr" to moneyStr,
        "saleStatus" to saleStatus,
        "bookkeeper" to bookkeeper,
        "date" to date,
        "createTime" to createTime,
        "createDate" to createDate,
        "updateTime" to updateTime,
        "remarks" to remarks,
        "overview" to overview,
        "refund" to refund,
        "refundId" to refundId,
        "approval" to approval.toDetailsRouteMap(),
        "imgList" to imgList,
        "click" to click,
        "closed" to closed,
    )

internal fun ApprovalInfo.toDetailsRouteMap(): Map<String, Any?> =
    mapOf(
        "status" to status,
        "recheck" to recheck,
    )

internal fun DailyPersonFilterRef.toRouteMap(): Map<String, Any?> =
    mapOf(
        "name" to name,
        "userId" to userId,
        "portrait" to portrait,
    )

/**
 * Anything asMap can read is treated as a wrapper, and its list entry is converted recursively. A
 * string holding a bare JSON array is not a JSON object, so the result is empty.
 */
internal fun Any?.toDailyPersonList(): List<DailyPersonFilterRef> = when (this) {
    is List<*> -> mapNotNull { it.toDailyPersonOrNull() }
    is JSONArray -> buildList {
        for (index in 0 until length()) {
            opt(index).toDailyPersonOrNull()?.let(::add)
        }
    }
    else -> asMap()?.get("list")?.toDailyPersonList().orEmpty()
}

private fun Any?.toDailyPersonOrNull(): DailyPersonFilterRef? {
    val map = when (this) {
        is DailyPersonFilterRef -> return this
        else -> asMap()
    } ?: return null
    val name = map["name"].asString()
    val userId = map["userId"].asLong()
    // A person needs a non-blank name or a positive userId: {userId: "42"} gives name "" and
    // userId 42, while {name: "", userId: 0} gives null.
    return if (name.isBlank() && userId <= 0L) null else DailyPersonFilterRef(
        name = name,
        userId = userId,
        portrait = map["portrait"].asString(),
    )
}

/**
 * Falls back to a fixed year if the formatted text is not an integer.
 */
internal fun currentYear(): Int =
    SimpleDateFormat("yyyy", Locale.getDefault()).format(Date()).toIntOrNull() ?: 2026

/**
 * Malformed JSON text yields null instead of throwing.
 */
internal fun Any?.asMap(): Map<String, Any?>? = when (this) {
    is Map<*, *> -> this as Map<String, Any?>
    is JSONObject -> toMap()
    is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
    else -> null
}

/**
 * Any other non-null value also goes through toString, so a nested map comes back as its text
 * form, not the default.
 */
internal fun Any?.asString(default: String = ""): String = when (this) {
    null -> default
    is String -> this
    is Number, is Boolean -> toString()
    else -> toString()
}

/**
 * Fractional numbers truncate, so 3.9 gives 3; the string "1.5" fails toLongOrNull and gives the
 * default.
 */
private fun Any?.asLong(default: Long = 0L): Long = when (this) {
    null -> default
    is Long -> this
    is Int -> toLong()
    is Number -> toLong()
    is String -> toLongOrNull() ?: default
    is Boolean -> if (this) 1L else 0L
    else -> default
}

/**
 * Null elements and blank strings are dropped from every source, so ["a", "", null] gives ["a"].
 */
internal fun Any?.asStringList(): List<String> = when (this) {
    is List<*> -> mapNotNull { it?.toString()?.takeIf(String::isNotBlank) }
    is JSONArray -> buildList {
        for (index in 0 until length()) {
            opt(index)?.toString()
                ?.takeIf(String::isNotBlank)
                ?.let(::add)
        }
    }

    // A string that is not a JSON array is kept as a single entry.
    is String -> if (isBlank()) {
        emptyList()
    } else {
        runCatching {
            val array = JSONArray(this)
            buildList {
                for (index in 0 until array.length()) {
                    array.opt(index)?.toString()
                        ?.takeIf(String::isNotBlank)
                        ?.let(::add)
                }
            }
        }.getOrElse { listOf(this) }
    }

    else -> emptyList()
}

internal fun Long?.orZero(): Long = this ?: 0L

/**
 * Recursively converts nested objects and arrays, turning JSONObject.NULL into a real null so
 * callers can use ordinary null checks.
 */
private fun JSONObject.toMap(): Map<String, Any?> = buildMap {
    val iterator = keys()

    while (iterator.hasNext()) {
        val key = iterator.next()
        val value = when (val item = opt(key)) {
            JSONObject.NULL -> null
            is JSONObject -> item.toMap()
            is JSONArray -> item.toListValue()
            else -> item
        }
        put(key, value)
    }
}

private fun JSONArray.toListValue(): List<Any?> = (0 until length()).map { index ->
    when (val item = opt(index)) {
        JSONObject.NULL -> null
        is JSONObject -> item.toMap()
        is JSONArray -> item.toListValue()
        else -> item
    }
}
