/*
 * Converts loosely typed response payloads (Maps, org.json objects and arrays, or JSON text) into
 * the daily-bill model types, and turns a person filter back into a map. Nested input is first
 * normalized by asMap or asMapList, which turn JSONObject and JSON strings into plain nested maps
 * and lists and map JSONObject.NULL to null. Fields are then read with the lenient asString,
 * asInt, asDouble and asBoolean coercions, which fall back to defaults instead of throwing. A
 * missing nested object yields a default-constructed model, and list converters drop entries they
 * can't map.
 */
package cn.valrorio.book.services

import cn.valrorio.common.models.ApprovalInfo
import cn.valrorio.common.models.DailyItemData
import cn.valrorio.common.models.DailyPersonFilterRef
import cn.valrorio.common.models.MoneyInfo
import org.json.JSONArray
import org.json.JSONObject

/**
 * The singleton is fetched once, when the file-level property initializes, and the function below
 * returns that same reference.
 */
val bookDailyBillService: BookDailyBillService = BookDailyBillService.getInstance()

/**
 * JvmName gives Java callers a distinct method name, so it cannot clash with the property's
 * generated getter of the same name.
 */
@JvmName("getBookDailyBillServiceCall") fun getBookDailyBillService(): BookDailyBillService = bookDailyBillService

/**
 * Each money field accepts either a nested object or a bare scalar, and each period section
 * missing from the map becomes a section of zero amounts.
 */
internal fun Map<String, Any?>.toDailyStatisticsData(): DailyStatisticsData {
    return DailyStatisticsData(
        allCost = this["allCost"].toMoneyInfo(),
        allSale = this["allSale"].toMoneyInfo(),
        earnings = this["earnings"].toMoneyInfo(),
        count = this["count"].asInt(),
        allApproval = this["allApproval"].asInt(),
        allApprovalText = this["allApproval"].asString(),
        year = mapValue("year").toDailySectionData(),
        month = mapValue("month").toDailySectionData(),
        lastMonth = mapValue("lastMonth").toDailySectionData(),
        week = mapValue("week").toDailySectionData(),
        today = mapValue("today").toDailySectionData(),
    )
}

internal fun Any?.toDailyStatisticsBillsTopData(): DailyStatisticsBillsTopData {
    val payload = asMap()
    if (payload == null) {
        return DailyStatisticsBillsTopData()
    }
    return DailyStatisticsBillsTopData(
        sale = payload["sale"].toMoneyInfo(),
        earnings = payload["earnings"].toMoneyInfo(),
        cost = payload["cost"].toMoneyInfo(),
        costNum = payload["costNum"].asInt(),
        saleNum = payload["saleNum"].asInt(),
    )
}

internal fun Any?.toDailyStatisticsBillsGroup(): DailyStatisticsBillsGroup {
    val payload = asMap()
    if (payload == null) {
        return DailyStatisticsBillsGroup()
    }
    return DailyStatisticsBillsGroup(
        total = payload["total"].asInt(),
        money = payload["money"].toMoneyInfo(),
        list = payload["list"].toDailyStatisticsBillsLineItems(),
    )
}

/**
 * Accepts an already-converted list or a raw JSONArray. A JSON string is not parsed here and
 * yields an empty list.
 */
private fun Any?.toDailyStatisticsBillsLineItems(): List<DailyStatisticsBillsLineItem> {
    return when (this) {
        is List<*> -> mapNotNull { it.toDailyStatisticsBillsLineItemOrNull() }
        is JSONArray -> buildList {
            for (i in 0 until this@toDailyStatisticsBillsLineItems.length()) {
                this@toDailyStatisticsBillsLineItems.opt(i).toDailyStatisticsBillsLineItemOrNull()?.let(::add)
            }
        }
        else -> emptyList()
    }
}

/**
 * Items that are already built pass through unchanged. A blank or missing per, money or count
 * becomes "0", so {"name":"x","money":""} gives money "0", while a missing name stays "".
 */
private fun Any?.toDailyStatisticsBillsLineItemOrNull(): DailyStatisticsBillsLineItem? {
    if (this is DailyStatisticsBillsLineItem) return this
    val payload = asMap() ?: return null
    val name = payload["name"].asString()
    val per = payload["per"].asString("0").ifBlank { "0" }
    val money = payload["money"].asString("0").ifBlank { "0" }
    val count = payload["count"].asString("0").ifBlank { "0" }
    return DailyStatisticsBillsLineItem(
        name = name,
        per = per,
        money = money,
        count = count,
    )
}

internal fun Any?.toDailySearchCondition(): DailySearchCondition {
    val payload = asMap()
    if (payload == null) {
        return DailySearchCondition()
    }
    return DailySearchCondition(
        nomoreInDate = payload["nomoreInDate"].asBoolean(),
        isLastPage = payload["isLastPage"].asBoolean(),
    )
}

/**
 * A null section map is treated as empty, so all three amounts come out as "0" and 0.0.
 */
private fun Map<String, Any?>?.toDailySectionData(): DailySectionData {
    val payload = this ?: emptyMap()
    return DailySectionData(
        allCost = payload["allCost"].toMoneyInfo(),
        allSale = payload["allSale"].toMoneyInfo(),
        earnings = payload["earnings"].toMoneyInfo(),
    )
}

/**
 * For an object, name prefers "name", then the text of "value", then "0", so {"value":12.5} gives
 * name "12.5" and value 12.5. A scalar fills both fields: "8" gives "8" and 8.0, "abc" gives "abc"
 * and 0.0, and null gives "0" and 0.0.
 */
private fun Any?.toMoneyInfo(): MoneyInfo {
    val payload = asMap()
    if (payload != null) {
        return MoneyInfo(
            name = payload["name"].asString(payload["value"].asString("0")).ifBlank { "0" },
            value = payload["value"].asDouble(),
        )
    }
    val basicText = asString("0").ifBlank { "0" }
    return MoneyInfo(
        name = basicText,
        value = basicText.toDoubleOrNull() ?: 0.0,
    )
}

/**
 * Several fields fall back to an alternate key only when the primary is null, such as itemName
 * from "name" or bookkeeper from "bookKeeper". An empty-string primary is kept, because asString
 * applies its default only for null.
 */
internal fun Map<String, Any?>.toDailyItemData(): DailyItemData {
    return DailyItemData(
        billId = this["billId"].asString(),
        itemName = this["itemName"].asString(this["name"].asString()),
        moneyStr = this["moneyStr"].asString(this["money"].asString()),
        saleStatus = this["saleStatus"].asString(this["saleType"].asString()),
        bookkeeper = this["bookkeeper"].asString(this["bookKeeper"].asString()),
        date = this["date"].asString(),
        createTime = this["createTime"].asString(),
        createDate = this["createDate"].asString(this["createTime"].asString().take(10)),
        updateTime = this["updateTime"].asString(this["updatedTime"].asString()),
        remarks = this["remarks"].asString(),
        overview = this["overview"].asString(),
        refund = this["refund"].asInt(),
        refundId = this["refundId"].asInt(),
        approval = this["approval"].toApprovalInfo(lastApprovalValue = this["lastApproval"]),
        imgList = this["imgList"].asStringList(),
        click = this["click"].asBoolean(),
        closed = this["closed"].asBoolean(),
    )
}

// A rejected last approval always wins; otherwise the current status is used when present.
private fun Any?.toApprovalInfo(lastApprovalValue: Any? = null): ApprovalInfo {
    val lastStatus = normalizeDailyItemApprovalStatus(lastApprovalValue.asString())
    val approvalPayload = asMap()
    // When the approval value is an object, its "status" field is used. Otherwise the value
    // itself, as text, is the status, so a plain "同意" becomes "已同意".
    val currentStatus = normalizeDailyItemApprovalStatus(
        approvalPayload?.get("status").asString(
            if (approvalPayload == null) asString() else "",
        )
    )
    // Example: last "拒绝" with current "同意" gives "已拒绝". Last "同意" with no current status gives
    // "已同意".
    val status = when {
        lastStatus == "已拒绝" -> lastStatus
        currentStatus.isNotBlank() -> currentStatus
        else -> lastStatus
    }
    return ApprovalInfo(
        status = status,
        recheck = approvalPayload?.get("recheck").asBoolean(),
    )
}

/**
 * Trims the input and maps three listed labels onto two canonical ones. Any other text passes
 * through trimmed.
 */
private fun normalizeDailyItemApprovalStatus(value: String): String {
    return when (value.trim()) {
        "报销" -> "已同意"
        "同意" -> "已同意"
        "拒绝" -> "已拒绝"
        else -> value.trim()
    }
}

internal fun DailyPersonFilterRef.toMapValue(): Map<String, Any?> {
    return mapOf(
        "name" to name,
        "userId" to userId,
        "portrait" to portrait,
    )
}

/**
 * "code" is preferred. If it is absent or non-numeric, the numeric "status" is used, and 0 when
 * neither is usable.
 */
internal fun Map<String, Any?>.responseCode(): Int {
    return this["code"].asInt(this["status"].asInt())
}

/**
 * JSON text is parsed as an object. A string that is not a JSON object yields null rather than an
 * exception.
 */
internal fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> {
            @Suppress("UNCHECKED_CAST")
            this as Map<String, Any?>
        }
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

internal fun Map<String, Any?>.mapValue(key: String): Map<String, Any?>? = this[key].asMap()

internal fun Map<String, Any?>.listValue(key: String): List<Map<String, Any?>> = this[key].asMapList()

/**
 * Elements that are not objects are dropped, and a string that doesn't parse as a JSON array gives
 * an empty list.
 */
internal fun Any?.asMapList(): List<Map<String, Any?>> {
    return when (this) {
        is List<*> -> mapNotNull { it.asMap() }
        is JSONArray -> buildList {
            for (i in 0 until this@asMapList.length()) {
                this@asMapList.opt(i).asMap()?.let(::add)
            }
        }
        is String -> {
            val json = runCatching { JSONArray(this) }.getOrNull() ?: return emptyList()
            buildList {
                for (i in 0 until json.length()) {
                    json.opt(i).asMap()?.let(::add)
                }
            }
        }
        else -> emptyList()
    }
}

internal fun Any?.toDailyPersonFilterRefList(): List<DailyPersonFilterRef> {
    return when (this) {
        is List<*> -> mapNotNull { it.toDailyPersonFilterRefOrNull() }
        is JSONArray -> buildList {
            for (i in 0 until this@toDailyPersonFilterRefList.length()) {
                this@toDailyPersonFilterRefList.opt(i).toDailyPersonFilterRefOrNull()?.let(::add)
            }
        }
        else -> emptyList()
    }
}

/**
 * An entry is dropped only when its name is blank and its userId is not positive. Either a name or
 * a positive id is enough to keep it.
 */
private fun Any?.toDailyPersonFilterRefOrNull(): DailyPersonFilterRef? {
    if (this is DailyPersonFilterRef) return this
    val payload = asMap() ?: return null
    val name = payload["name"].asString()
    val userId = payload["userId"].asLong()
    if (name.isBlank() && userId <= 0L) return null
    return DailyPersonFilterRef(
        name = name,
        userId = userId,
        portrait = payload["portrait"].asString(),
    )
}

/**
 * Input that cannot be mapped yields a default-constructed ref instead of null.
 */
internal fun Any?.toDailyPersonFilterRef(): DailyPersonFilterRef {
    return toDailyPersonFilterRefOrNull() ?: DailyPersonFilterRef()
}

/**
 * Converts recursively, so nested objects and arrays become maps and lists at every depth.
 * associateWith keeps the order of the keys iterator.
 */
private fun JSONObject.toMap(): Map<String, Any?> =
    keys().asSequence().associateWith { key ->
        when (val value = opt(key)) {
            JSONObject.NULL -> null
            is JSONObject -> value.toMap()
            is JSONArray -> value.toListValue()
            else -> value
        }
    }

private fun JSONArray.toListValue(): List<Any?> =
    buildList(length()) {
        for (i in 0 until length()) {
            add(
                when (val value = opt(i)) {
                    JSONObject.NULL -> null
                    is JSONObject -> value.toMap()
                    is JSONArray -> value.toListValue()
                    else -> value
                }
            )
        }
    }

/**
 * Only null gets the default. Other non-strings use toString, so 5 becomes "5".
 */
internal fun Any?.asString(defaultValue: String = ""): String = when (this) {
    is String -> this
    null -> defaultValue
    else -> toString()
}

private fun Any?.asDouble(defaultValue: Double = 0.0): Double = when (this) {
    is Number -> toDouble()
    is String -> toDoubleOrNull() ?: defaultValue
    else -> defaultValue
}

/**
 * Numbers are truncated, so 2.9 gives 2. Strings must be whole integers, so "2.9" gives the
 * default. Booleans give 1 or 0.
 */
internal fun Any?.asInt(defaultValue: Int = 0): Int = when (this) {
    is Number -> toInt()
    is String -> toIntOrNull() ?: defaultValue
    is Boolean -> if (this) 1 else 0
    else -> defaultValue
}

/**
 * String matching ignores case, and other strings such as "y" give the default. Numbers are
 * truncated before the zero test, so 0.5 gives false.
 */
internal fun Any?.asBoolean(defaultValue: Boolean = false): Boolean = when (this) {
    is Boolean -> this
    is Number -> toInt() != 0
    is String -> when (this.lowercase()) {
        "true", "1", "yes" -> true
        "false", "0", "no" -> false
        else -> defaultValue
    }
    else -> defaultValue
}
