package cn.valrorio.book.pages.book.daily.search

import cn.valrorio.book.services.BookDailyBillService
import cn.valrorio.common.models.ApprovalInfo
import cn.valrorio.common.models.DailyFilterParams
import cn.valrorio.common.models.DailyItemData
import cn.valrorio.common.models.DailyPersonFilterRef

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

// This file shows part of the search page's top-level helpers: restoring saved
// filter parameters, sorting and merging daily bills, building route maps, and
// converting loose values (maps, lists, strings) into typed data.

private val dailySearchTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

private fun BookDailyBillService.restoreSearchParams(params: DailyFilterParams) {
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
        )
    )
}

private fun List<DailyItemData>.sortDailySearchBills(): List<DailyItemData> {
    // Newest first; the sort is stable, so bills with equal or unparseable times keep their
    // incoming order.
    return sortedByDescending { it.createTime.toDailySearchMs() }
}

/**
 * Keeps only the first 19 characters, the length of a "yyyy-MM-dd HH:mm:ss" value, so trailing
 * milliseconds or zone text are dropped, and "/" separators become "-". Blank or unparseable times
 * give 0, so those bills sort last.
 */
private fun String.toDailySearchMs(): Long {
    val value = trim().take(19)
    if (value.isBlank()) return 0L
    return runCatching { dailySearchTimeFormat.parse(value.replace("/", "-"))?.time ?: 0L }.getOrDefault(0L)
}

/**
 * Bills from the next page replace a current bill with the same billId in place, keeping its
 * position; unseen ones are appended. If next repeats a billId, its later entry wins.
 */
private fun mergeSearchBills(current: List<DailyItemData>, next: List<DailyItemData>): List<DailyItemData> {
    if (next.isEmpty()) return current
    val merged = current.toMutableList()
    next.forEach { item ->
        val index = merged.indexOfFirst { it.billId == item.billId }
        if (index >= 0) {
            merged[index] = item
        } else {
            merged.add(item)
        }
    }
    return merged
}

/**
 * The token and index keep keys distinct when a bill appears twice, and money, update time and
 * date give a new key whenever those values change.
 */
private fun DailyItemData.dailySearchItemKey(index: Int, token: Int): String {
    return "daily_search_${token}_${index}_${billId}_${moneyStr}_${updateTime}_$date"
}

private fun DailyItemData.toSearchRouteMap(): Map<String, Any?> {
    return mapOf(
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
        "approval" to approval.toSearchRouteMap(),
        "imgList" to imgList,
        "click" to click,
        "closed" to closed,
    )
}

private fun ApprovalInfo.toSearchRouteMap(): Map<String, Any?> {
    return mapOf(
        "status" to status,
        "recheck" to recheck,
    )
}

private fun DailyPersonFilterRef.toRouteMap(): Map<String, Any?> {
    return mapOf(
        "name" to name,
        "userId" to userId,
        "portrait" to portrait,
    )
}

private fun Any?.toDailyPersonList(): List<DailyPersonFilterRef> {
    return when (this) {
        is List<*> -> mapNotNull { it.toDailyPersonOrNull() }
        is JSONArray -> buildList {
            for (index in 0 until length()) {
                opt(index).toDailyPersonOrNull()?.let { add(it) }
            }
        }
        else -> asMap()?.get("list")?.toDailyPersonList() ?: emptyList()
    }
}

private fun Any?.toDailyPersonOrNull(): DailyPersonFilterRef? {
    if (this is DailyPersonFilterRef) return this
    val map = asMap() ?: return null
    val name = map["name"].asString()
    val userId = map["userId"].asLong()
    // An entry needs a non-blank name or a positive userId; otherwise it is dropped.
    return if (name.isBlank() && userId <= 0) {
        null
    } else {
        DailyPersonFilterRef(
            name = name,
            userId = userId,
            portrait = map["portrait"].asString(),
        )
    }
}


private fun currentYear(): Int = Calendar.getInstance().get(Calendar.YEAR)

private fun Long?.orZero(): Long = this ?: 0L

private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> @Suppress("UNCHECKED_CAST") (this as Map<String, Any?>)
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

private fun Any?.asString(defaultValue: String = ""): String {
    return when (this) {
        is String -> this
        is Number, is Boolean -> this.toString()
        null -> defaultValue
        else -> toString()
    }
}

private fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> toLongOrNull() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

private fun Any?.asStringList(): List<String> {
    return when (this) {
        is List<*> -> mapNotNull { it?.toString()?.takeIf(String::isNotBlank) }
        is JSONArray -> buildList {
            for (index in 0 until length()) {
                // Null or blank entries are skipped.
                add(opt(index)?.toString()?.takeIf(String::isNotBlank) ?: continue)
            }
        }
        is String -> if (isBlank()) emptyList() else runCatching {
            val array = JSONArray(this)
            buildList {
                for (index in 0 until array.length()) {
                    add(array.opt(index)?.toString()?.takeIf(String::isNotBlank) ?: continue)
                }
            }
        }.getOrElse { listOf(this) }
        else -> emptyList()
    }
}

private fun JSONObject.toMap(): Map<String, Any?> {
    return buildMap {
        val iterator = keys()
        while (iterator.hasNext()) {
            val key = iterator.next()
            val value = opt(key)
            put(
                key,
                when (value) {
                    // JSONObject.NULL becomes a real null, and nested objects and arrays are
                    // converted recursively.
                    JSONObject.NULL -> null
                    is JSONObject -> value.toMap()
                    is JSONArray -> value.toListValue()
                    else -> value
                }
            )
        }
    }
}

private fun JSONArray.toListValue(): List<Any?> {
    return buildList(length()) {
        for (index in 0 until length()) {
            add(
                when (val value = opt(index)) {
                    JSONObject.NULL -> null
                    is JSONObject -> value.toMap()
                    is JSONArray -> value.toListValue()
                    else -> value
                }
            )
        }
    }
}
