package cn.valrorio.book.pages.book.statistics.investment.investment

import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentListItem
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentStatLineItem
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentStatSimpleLineItem
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentStatSummaryData
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentStatValueCell
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import org.json.JSONArray
import org.json.JSONObject

// Top-level helpers for investment statistics: parsing, JSON unwrapping and value conversion.

private val InvestmentDateFormatter = DateTimeFormatter.ISO_LOCAL_DATE

/**
 * Accepts only yyyy-MM-dd text; anything else gives null.
 */
private fun String.parseDateOrNull(): LocalDate? {
    return try {
        LocalDate.parse(this, InvestmentDateFormatter)
    } catch (e: DateTimeParseException) {
        null
    }
}

private fun InvestmentListItem.toRouteMap(): Map<String, Any?> {
    // Keys mirror those read by toInvestmentListItem, so the map can be parsed back into an item.
    return mapOf(
        "id" to id,
        "billId" to billId,
        "itemType" to itemType,
        "itemName" to itemName,
        "itemMoney" to itemMoney,
        "itemMoneyStr" to itemMoneyStr,
        "allMoney" to allMoney,
        "saleStatus" to saleStatus,
        "refund" to refund,
        "payStatus" to payStatus,
        "itemNum" to itemNum,
        "person" to person,
        "content" to content,
        "updateTime" to updateTime,
        "payType" to payType,
        "checked" to checked,
        "isUpt" to isUpt
    )
}

// Uses the nested "data" object unless the payload already carries the records fields.
private fun Any?.unwrapRecordsData(): Map<String, Any?>? {
    val data = asMap() ?: return null
    // If neither the record keys nor a nested "data" map are present, the payload is returned as
    // is. The result is null only when the input is not a map.
    return if (data.containsKey("list") || data.containsKey("payTypes") || data.containsKey("isLastPage")) {
        data
    } else {
        data["data"].asMap() ?: data
    }
}

// Uses the nested "data" object unless the payload already carries the summary fields.
private fun Any?.unwrapSummaryData(): Map<String, Any?>? {
    val data = asMap() ?: return null
    return if (
        data.containsKey("balance") ||
        data.containsKey("allCost") ||
        data.containsKey("allSale") ||
        data.containsKey("carBalance") ||
        data.containsKey("dailyBalance")
    ) {
        data
    } else {
        data["data"].asMap() ?: data
    }
}

private fun Map<String, Any?>?.toInvestmentBook(): InvestmentBook {
    // A missing book yields a default instance, whereas a missing summary yields null.
    if (this == null) {
        return InvestmentBook()
    }
    return InvestmentBook(
        bookId = get("bookId").asLong(),
        bookRole = get("bookRole").asString(),
        managerRole = get("managerRole").asBoolean(),
        bookDetails = get("bookDetails").asBoolean(true),
        bookName = get("bookName").asString()
    )
}

private fun Map<String, Any?>?.toInvestmentAccount(): InvestmentAccount {
    if (this == null) {
        return InvestmentAccount()
    }
    val id = get("id").asLong()
    // Each name falls back to the other, so a payload with only "itemName" or only "name" fills
    // both fields with the same text.
    val fallbackName = get("name").asString(get("itemName").asString())
    val itemName = get("itemName").asString(fallbackName)
    val balance = get("balance").asDouble()
    return InvestmentAccount(
        id = id,
        name = fallbackName,
        itemName = itemName,
        balance = balance,
        balanceStr = get("balanceStr").asString(balance.formatAmount()),
        bank = get("bank").asString(),
        cardNum = get("cardNum").asString(),
        remarks = get("remarks").asString()
    )
}

private fun Map<String, Any?>.toInvestmentListItem(): InvestmentListItem {
    return InvestmentListItem(
        id = get("id").asLong(),
        billId = get("billId").asLong(),
        itemType = get("itemType").asString(),
        itemName = get("itemName").asString(),
        itemMoney = get("itemMoney").asDouble(),
        itemMoneyStr = get("itemMoneyStr").asString(),
        allMoney = get("allMoney").asString(),
        saleStatus = get("saleStatus").asString(),
        refund = get("refund").asLong().toInt(),
        payStatus = get("payStatus").asString(),
        itemNum = get("itemNum").asString(),
        person = get("person").asString(),
        content = get("content").asString(),
        updateTime = get("updateTime").asString(),
        payType = get("payType").asString(),
        checked = get("checked").asBoolean(),
        isUpt = get("isUpt").asBoolean()
    )
}

private fun Map<String, Any?>?.toInvestmentSummaryData(): InvestmentStatSummaryData? {
    if (this == null) {
        return null
    }
    return InvestmentStatSummaryData(
        balance = get("balance").toValueCell(),
        investment = get("allCost").toValueCell(),
        sale = get("allSale").toValueCell(),
        funds = get("funds").toValueCell(),
        carBalance = get("carBalance").toValueCell(),
        carCost = get("carCost").toValueCell(),
        carSale = get("carSale").toValueCell(),
        dailyBalance = get("dailyBalance").toValueCell(),
        dailyCost = get("dailyCost").toValueCell(),
        dailySale = get("dailySale").toValueCell(),
        investmentItems = get("costs").toLineItems(),
        saleItems = get("sales").toLineItems(),
        dailyCostItems = get("dailyCosts").toLineItems(),
        dailySaleItems = get("dailySales").toLineItems(),
        hecheItems = get("hecheItems").toSimpleLineItems(),
        investItems = get("investItems").toSimpleLineItems(),
        balanceItems = get("balanceItems").toSimpleLineItems()
    )
}

private fun Any?.toValueCell(): InvestmentStatValueCell {
    val raw = asMap() ?: return InvestmentStatValueCell()
    // A missing name reads as "0". When "value" is absent or unparseable, the amount is derived
    // from the name text instead.
    val name = raw["name"].asString("0")
    return InvestmentStatValueCell(
        name = name,
        value = raw["value"].asDouble(name.asAmountDouble()),
        unpaid = raw["unpaid"].asString()
    )
}

private fun Any?.toLineItems(): List<InvestmentStatLineItem> {
    return asRecordList().map { row ->
        InvestmentStatLineItem(
            name = row["name"].asString(),
            value = row["value"].asString(),
            paid = row["paid"].asString(),
            refund = row["refund"].asString(),
            unpaid = row["unpaid"].asString(),
            charge = row["charge"].asBoolean()
        )
    }
}

private fun Any?.toSimpleLineItems(): List<InvestmentStatSimpleLineItem> {
    return asRecordList().map { row ->
        InvestmentStatSimpleLineItem(
            name = row["name"].asString(),
            value = row["value"].asString()
        )
    }
}

// Builds the pay type list keyed by name; a later entry with a real id fills in a missing one.
private fun Any?.toPayTypeOptions(): List<InvestmentPayTypeOption> {
    val options = mutableListOf<InvestmentPayTypeOption>()
    asListValue().forEach { item ->
        val raw = item.asMap().orEmpty()
        // Tries itemName, name, label, then value. A plain string entry has an empty map here, so
        // the string itself becomes the name.
        val name = raw["itemName"].asString(
            raw["name"].asString(
                raw["label"].asString(
                    raw["value"].asString(item.asString())
                )
            )
        ).trim()
        if (name.isBlank()) {
            return@forEach
        }
        // Takes id, then accountId, then payTypeId. A missing id is 0, which the merge below
        // treats as unset.
        val id = raw["id"].asLong(
            raw["accountId"].asLong(
                raw["payTypeId"].asLong()
            )
        )
        // Options are de-duplicated by trimmed name, keeping first-seen order. For
        // [{"name":"Cash"},{"name":"Cash","id":5}] the result is one option with id 5; a later id
        // never overrides an existing positive one.
        val existingIndex = options.indexOfFirst { it.name == name }
        if (existingIndex < 0) {
            options += InvestmentPayTypeOption(id = id, name = name)
        } else if (options[existingIndex].id <= 0L && id > 0L) {
            options[existingIndex] = options[existingIndex].copy(id = id)
        }
    }
    return options
}

private fun Any?.toPersonList(): List<InvestmentPerson> {
    return asRecordList().map { row ->
        InvestmentPerson(
            userId = row["userId"].asLong(),
            name = row["name"].asString(),
            portrait = row["portrait"].asString()
        )
    }
}

private fun Map<String, Any?>.responseCode(): Int {
    // "status" takes precedence over "code". A status that is present but not numeric also falls
    // through to "code", then 0.
    return get("status").asLong(get("code").asLong(0)).toInt()
}

private fun Map<String, Any?>.responseMsg(defaultValue: String): String {
    // A blank message is replaced as well as a missing one.
    return get("msg").asString(defaultValue).ifBlank { defaultValue }
}

private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        null, JSONObject.NULL -> null
        is Map<*, *> -> entries.associate { (key, value) -> key.toString() to value }
        is JSONObject -> toMapValue()
        is String -> runCatching { JSONObject(this).toMapValue() }.getOrNull()
        else -> null
    }
}

private fun Any?.asListValue(): List<Any?> {
    return when (this) {
        null, JSONObject.NULL -> emptyList()
        is List<*> -> this
        is Array<*> -> toList()
        is JSONArray -> toListValue()
        is String -> runCatching { JSONArray(this).toListValue() }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

private fun Any?.asRecordList(): List<Map<String, Any?>> {
    // Entries that are not objects are silently dropped.
    return asListValue().mapNotNull { it.asMap() }
}

private fun JSONObject.toMapValue(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        // opt returns JSONObject.NULL for explicit nulls; mapping it to null here lets callers
        // check only for null at any depth.
        result[key] = when (val value = opt(key)) {
            JSONObject.NULL -> null
            is JSONObject -> value.toMapValue()
            is JSONArray -> value.toListValue()
            else -> value
        }
    }
    return result
}

private fun JSONArray.toListValue(): List<Any?> {
    return List(length()) { index ->
        when (val value = opt(index)) {
            JSONObject.NULL -> null
            is JSONObject -> value.toMapValue()
            is JSONArray -> value.toListValue()
            else -> value
        }
    }
}

private fun Any?.asStringList(): List<String> {
    // Items that are not scalars become empty strings.
    return asListValue().map { it.asString() }
}

private fun Any?.asString(defaultValue: String = ""): String {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is String -> this
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}

// Strings may carry thousands separators and a currency suffix; both are stripped before parsing.
private fun Any?.asLong(defaultValue: Long = 0): Long {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is Number -> toLong()
        is String -> trim().replace(",", "").replace("，", "").replace("元", "")
            .toLongOrNull()
            ?: trim().replace(",", "").replace("，", "").replace("元", "").toDoubleOrNull()?.toLong()
            ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

private fun Any?.asDouble(defaultValue: Double = 0.0): Double {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is Number -> toDouble()
        is String -> trim().replace(",", "").replace("，", "").replace("元", "")
            .toDoubleOrNull()
            ?: defaultValue
        is Boolean -> if (this) 1.0 else 0.0
        else -> defaultValue
    }
}

private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> when (trim().lowercase()) {
            "1", "true", "yes" -> true
            else -> false
        }
        else -> defaultValue
    }
}
