package cn.valrorio.book.pages.home.components

import cn.valrorio.book.services.DailyBillListResult
import cn.valrorio.book.services.bookDailyBillService
import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.common.models.DailyItemData
import cn.valrorio.common.services.bookManagerService
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

// Newest first: by bill date (or create date), then update time, then bill id.
private fun sortDailyListForBillChange(source: List<DailyItemData>): List<DailyItemData> {
    val byFilterDate = bookDailyBillService.getDailyParams().dateType == "收支日期"
    // Despite its name, this primary key is the bill date when the daily params use the "收支日期"
    // date type, otherwise the create date.
    val byUpdateTime = compareByDescending<DailyItemData> {
        (if (byFilterDate) it.date else it.createDate).asDateSortTime()
    }
    return source.sortedWith(
        byUpdateTime
            .thenByDescending { it.updateTime.asDateSortTime() }
            .thenByDescending { it.billId.toLongOrNull() ?: 0L }
    )
}

private fun String.asDateSortTime(): Long {
    // Slashes and the ISO "T" separator become the dash and space forms the patterns expect.
    val normalized = this.trim().replace('/', '-').replace('T', ' ')
    if (normalized.isBlank()) return 0L
    val safeValue = when {
        // A year-month value is pinned to the first day at midnight.
        normalized.matches(Regex("""^\d{4}-\d{2}$""")) ->
            "$normalized-01 00:00:00"

        normalized.matches(Regex("""^\d{4}-\d{2}-\d{2}$""")) ->
            "$normalized 00:00:00"

        else ->
            normalized.take(19)
    }
    // Shorter values are read as minute precision; any other shape fails to parse and yields 0.
    val pattern = if (safeValue.length >= 19) "yyyy-MM-dd HH:mm:ss" else "yyyy-MM-dd HH:mm"
    // Blank or unparseable values give 0, which puts them last in descending order.
    return runCatching {
        // Non-lenient parsing rejects out-of-range fields instead of rolling them over.
        SimpleDateFormat(pattern, Locale.getDefault()).apply { isLenient = false }
            .parse(safeValue)
            ?.time
            ?: 0L
    }.getOrDefault(0L)
}

private fun DailyItemData.dailyShakeKey(bookId: Long): String {
    // A non-positive bookId falls back to the current book.
    val safeBookId = if (bookId > 0) bookId else bookManagerService.getCurrentBookId()
    return "cashbook_daily_item_${safeBookId}_${billId}"
}

private fun DailyBillListResult.toSmoothPagedListPage(): SmoothPagedListPage<DailyItemData> {
    return SmoothPagedListPage(
        list = list,
        total = total,
        pageSize = pageSize,
        lastPage = lastPage,
        raw = this
    )
}

private fun DailyItemData.toRouteMap(): Map<String, Any?> {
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
        "approval" to mapOf(
            "status" to approval.status,
            "recheck" to approval.recheck
        ),
        "imgList" to imgList,
        "closed" to closed
    )
}

private fun Any?.toDailyItemOrNull(): DailyItemData? {
    if (this is DailyItemData) return this
    val item = asEventMap()
    val billId = item["billId"].asString()
    // Entries without a bill id, including unsupported inputs that map to empty, convert to null.
    if (billId.isBlank()) return null
    return DailyItemData(
        billId = billId,
        itemName = item["itemName"].asString(item["name"].asString()),
        moneyStr = item["moneyStr"].asString(item["money"].asString()),
        saleStatus = item["saleStatus"].asString(item["saleType"].asString()),
        bookkeeper = item["bookkeeper"].asString(),
        date = item["date"].asString(),
        createTime = item["createTime"].asString(),
        createDate = item["createDate"].asString(
            item["createTime"].asString().take(10)
        ),
        updateTime = item["updateTime"].asString(),
        remarks = item["remarks"].asString(),
        overview = item["overview"].asString(),
        refund = item["refund"].asInt(),
        refundId = item["refundId"].asInt(),
        imgList = item["imgList"].asStringList(),
        closed = item["closed"].asBoolean()
    )
}

private fun Any?.asEventMap(): Map<String, Any?> {
    return when (this) {
        is Map<*, *> -> @Suppress("UNCHECKED_CAST") (this as Map<String, Any?>)
        is JSONObject -> buildMap {
            val keys = this@asEventMap.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                put(key, this@asEventMap.opt(key))
            }
        }

        else -> emptyMap()
    }
}

private fun Any?.asString(default: String = ""): String {
    return when (this) {
        is String -> this
        null -> default
        else -> this.toString()
    }
}

private fun Any?.asLong(default: Long = 0L): Long {
    return when (this) {
        is Number -> this.toLong()
        is String -> this.toLongOrNull() ?: default
        else -> default
    }
}

private fun Any?.asInt(default: Int = 0): Int {
    return when (this) {
        is Number -> this.toInt()
        is String -> this.toIntOrNull() ?: default
        is Boolean -> if (this) 1 else 0
        else -> default
    }
}

private fun Any?.asBoolean(default: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> this.toInt() != 0
        is String -> when (this.lowercase()) {
            "1", "true", "yes" -> true
            "0", "false", "no" -> false
            else -> default
        }

        else -> default
    }
}

private fun Any?.asStringList(): List<String> {
    return when (this) {
        is List<*> -> mapNotNull { it?.toString()?.takeIf(String::isNotBlank) }
        is JSONArray -> buildList {
            for (index in 0 until length()) {
                opt(index)?.toString()?.takeIf(String::isNotBlank)?.let(::add)
            }
        }

        is String -> if (isBlank()) emptyList() else listOf(this)
        else -> emptyList()
    }
}
