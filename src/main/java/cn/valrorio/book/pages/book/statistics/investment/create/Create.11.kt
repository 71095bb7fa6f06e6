package cn.valrorio.book.pages.book.statistics.investment.create

import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

private fun Map<String, Any?>.toInvestmentBill(): InvestmentBill {
    // Any saleStatus other than "转出", including a missing one, is treated as "投入".
    val status = if (this["saleStatus"].asString("") == "转出") "转出" else "投入"
    val fallback = defaultBill(status)
    return fallback.copy(
        billId = this["billId"].asLong(0L),
        ownerId = this["ownerId"].asLong(0L),
        itemName = this["itemName"].asString(fallback.itemName).ifBlank { fallback.itemName },
        money = this["money"].asString(""),
        bookkeeper = this["bookkeeper"].asMap()?.toInvestmentPerson() ?: fallback.bookkeeper,
        date = this["date"].asString(""),
        remarks = this["remarks"].asString(""),
        imgList = this["imgList"].asStringList(),
    )
}

private fun InvestmentBill.patchPersonByContacts(list: List<Map<String, Any?>>): InvestmentBill {
    // A non-positive userId means there is no real person to match, so contacts are not searched.
    if (bookkeeper.userId <= 0L) {
        return this
    }
    val contact = list.firstOrNull { it["userId"].asLong(0L) == bookkeeper.userId } ?: return this
    return copy(
        bookkeeper = bookkeeper.copy(
            name = contact["name"].asString("").ifBlank { contact["nickname"].asString("") }.ifBlank { bookkeeper.name },
            portrait = contact["portrait"].asString("").ifBlank { bookkeeper.portrait },
        ),
    )
}

private suspend fun fetchBookDetailItems(bookId: Long, status: String): List<String> {
    val response = withContext(Dispatchers.IO) {
        httpManager.post(
            "customItem/get/items",
            mapOf(
                "userId" to userService.getUser().userId,
                "bookId" to bookId,
                "itemType" to "bookDetail",
                "parent" to "",
            ),
        )
    }
    // A failed request yields no items rather than an error.
    if (response.responseCode() != 200) {
        return emptyList()
    }
    val data = response["data"].resolveNestedData()
    // A bare list is used as is. A map is split by status, and any other status falls through to
    // reading the map itself as records.
    val rows = when {
        data is List<*> -> data.mapNotNull { it.asMap() }
        data is Map<*, *> && status == "支出" -> data["costItems"].asRecordList()
        data is Map<*, *> && status == "收入" -> data["saleItems"].asRecordList()
        else -> data.asRecordList()
    }
    return rows.mapNotNull { row ->
        row["itemName"].asString("").ifBlank { row["name"].asString("") }.takeIf { it.isNotBlank() }
    }
}

/**
 * Unwraps at most one "data" envelope. With no such key, or a null value, the input is returned
 * unchanged.
 */
private fun Any?.resolveNestedData(): Any? {
    val mapValue = asMap()
    return mapValue?.get("data") ?: this
}

private fun shouldApplyDefaultCostItem(name: String): Boolean {
    val value = name.trim()
    return value.isBlank() || value == "投入金额"
}

private fun shouldApplyDefaultSaleItem(name: String): Boolean {
    val value = name.trim()
    return value.isBlank() || value == "转出金额"
}

// Keeps only digits and the first dot, at most two decimals and ten characters.
private fun normalizeMoneyInput(raw: String): String {
    val cleaned = raw.replace(Regex("\\s"), "")
        .replace(Regex("[^0-9.]"), "")
    val firstDotIndex = cleaned.indexOf('.')
    val withSingleDot = if (firstDotIndex >= 0) {
        // Later dots are removed but the digits around them are kept: "1.2.3" becomes "1.23".
        cleaned.substring(0, firstDotIndex + 1) + cleaned.substring(firstDotIndex + 1).replace(".", "")
    } else {
        cleaned
    }
    // Digits past the second decimal are dropped, not rounded: "12.345" becomes "12.34". The first
    // dot's index still holds after removing later dots, because those dots all sat after it.
    val normalized = if (firstDotIndex >= 0 && withSingleDot.substring(firstDotIndex + 1).length > 2) {
        withSingleDot.substring(0, firstDotIndex + 3)
    } else {
        withSingleDot
    }
    // The length cap comes after the decimal cut, so a long integer part loses its fraction:
    // "12345678901.5" becomes "1234567890".
    return normalized.take(10)
}

private fun hasMoreThanTwoDecimals(raw: String): Boolean {
    val cleaned = raw.replace(Regex("\\s"), "")
    val firstDotIndex = cleaned.indexOf('.')
    // Every character after the first dot counts, not just digits.
    return firstDotIndex >= 0 && cleaned.substring(firstDotIndex + 1).length > 2
}

private fun dateText(raw: String): String {
    val value = raw.trim()
    if (value.isBlank()) {
        return LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE)
    }
    // Keeps only the date part of a "yyyy-MM-dd HH:mm:ss" value.
    return value.substringBefore(' ').ifBlank { value }
}

private fun currentDateTime(): String =
    LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

private fun currentTimeText(): String =
    LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"))

private fun Any?.extractItemName(): String {
    return when (this) {
        is String -> trim()
        else -> {
            val map = asMap() ?: return ""
            map["name"].asString("").ifBlank { map["itemName"].asString("") }.trim()
        }
    }
}

/**
 * "status" wins when it parses as an Int; otherwise "code" is used, and 0 when neither does.
 */
fun Map<String, Any?>.responseCode(): Int = this["status"].asInt(this["code"].asInt(0))

fun Map<String, Any?>.responseMsg(defaultValue: String): String =
    this["msg"].asString(defaultValue).ifBlank { defaultValue }

private fun Any?.asMap(): Map<String, Any?>? {
    if (this == null || this == JSONObject.NULL) {
        return null
    }
    return when (this) {
        is Map<*, *> -> entries.associate { it.key.toString() to it.value }
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

private fun Any?.asRecordList(): List<Map<String, Any?>> {
    if (this == null || this == JSONObject.NULL) {
        return emptyList()
    }
    return when (this) {
        is List<*> -> mapNotNull { it.asMap() }
        is Array<*> -> mapNotNull { it.asMap() }
        is JSONArray -> toListValue().mapNotNull { it.asMap() }
        is String -> runCatching { JSONArray(this).toListValue().mapNotNull { it.asMap() } }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

private fun Any?.asStringList(): List<String> {
    if (this == null || this == JSONObject.NULL) {
        return emptyList()
    }
    return when (this) {
        is List<*> -> map { it.asString("") }.filter { it.isNotBlank() }
        is Array<*> -> map { it.asString("") }.filter { it.isNotBlank() }
        is JSONArray -> toListValue().map { it.asString("") }.filter { it.isNotBlank() }
        is String -> {
            val value = trim()
            // Only bracketed text is parsed as a JSON array, and a parse failure gives an empty
            // list. Any other text becomes a single entry.
            if (value.startsWith("[") && value.endsWith("]")) {
                runCatching { JSONArray(value).toListValue().map { it.asString("") }.filter { it.isNotBlank() } }
                    .getOrDefault(emptyList())
            } else {
                listOf(value).filter { it.isNotBlank() }
            }
        }
        else -> emptyList()
    }
}
