package cn.valrorio.book.pages.book.daily.bills

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.services.BookDailyBillService
import cn.valrorio.common.models.DailyFilterParams
import cn.valrorio.common.models.DailyItemData
import cn.valrorio.common.models.DailyPersonFilterRef
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.DateUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

private val dailyBillCreateTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

@Composable
private fun DailyBillsEmptyState(loading: Boolean) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(260.dp)
            .background(colorResource(id = R.color.color_F0F0F0)),
        contentAlignment = Alignment.Center
    ) {
        // Shows the spinner in the empty area while loading, instead of the no-records image.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(28.dp),
                color = colorResource(id = R.color.color_C40000),
                strokeWidth = 2.dp
            )
        } else {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Image(
                    painter = painterResource(id = R.drawable.no_bill_date2),
                    contentDescription = null,
                    modifier = Modifier.size(width = 120.dp, height = 90.dp),
                    contentScale = ContentScale.Fit
                )
                Text(
                    text = "暂无日常记账",
                    modifier = Modifier.padding(top = 6.dp),
                    color = colorResource(id = R.color.color_C4C4C4),
                    fontSize = getDisplayService().getFontSize(15f).sp
                )
            }
        }
    }
}

/**
 * Lists are rebuilt, and person and each persons entry copied, so the snapshot shares no list with
 * the source.
 */
private fun DailyFilterParams.copyValue(): DailyFilterParams {
    return copy(
        person = person.copy(),
        persons = persons.map { it.copy() },
        links = links.toList(),
        item = item.toList(),
        payType = payType.toList(),
        appr = appr.toList()
    )
}

fun BookDailyBillService.restoreParams(params: DailyFilterParams) {
    // Keys are the DailyFilterParams property names.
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
            "searchVal" to params.searchVal
        )
    )
}

private fun Map<String, Any?>.routeType(): String {
    // A missing or blank type falls back to "今日", which the date-range mapping turns into today.
    return this["type"].asString().trim().ifBlank { "今日" }
}

// Maps a date-range label to its start and end dates; unknown labels give today for both.
private fun String.toDailyDateRange(): Pair<String, String> {
    val calendar = Calendar.getInstance()
    val year = calendar.get(Calendar.YEAR)
    val month = calendar.get(Calendar.MONTH)
    val today = DateUtils.formatDate(calendar.time)

    return when (this) {
        "本周" -> {
            val dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK)
            // Weeks start on Monday: Wednesday (DAY_OF_WEEK 4) gives 2 - 4 = -2, and Sunday goes
            // back 6 days, so the range is Monday to Sunday.
            val startOffset = if (dayOfWeek == Calendar.SUNDAY) -6 else 2 - dayOfWeek
            calendar.add(Calendar.DAY_OF_MONTH, startOffset)
            val startDate = DateUtils.formatDate(calendar.time)
            calendar.add(Calendar.DAY_OF_MONTH, 6)
            val endDate = DateUtils.formatDate(calendar.time)
            startDate to endDate
        }

        "上月" -> {
            calendar.set(Calendar.YEAR, year)
            // The day is set to 1 before the month moves back, so a date such as March 31 cannot
            // overflow into a nonexistent February 31.
            calendar.set(Calendar.DAY_OF_MONTH, 1)
            // In January this gives -1, which the lenient Calendar rolls to December of the
            // previous year.
            calendar.set(Calendar.MONTH, month - 1)
            val startDate = DateUtils.formatDate(calendar.time)
            // The month length is read after the month is set, e.g. 29 for February 2024.
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH))
            val endDate = DateUtils.formatDate(calendar.time)
            startDate to endDate
        }

        "本月" -> {
            calendar.set(Calendar.DAY_OF_MONTH, 1)
            val startDate = DateUtils.formatDate(calendar.time)
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH))
            val endDate = DateUtils.formatDate(calendar.time)
            startDate to endDate
        }

        "今年" -> {
            String.format("%04d-01-01", year) to String.format("%04d-12-31", year)
        }

        else -> {
            today to today
        }
    }
}

private fun List<DailyItemData>.sortByCreateTimeDesc(): List<DailyItemData> {
    // sortedWith is stable, so bills with equal times keep their incoming order.
    return sortedWith { left, right ->
        compareValues(
            right.createTime.toDailyCreateMs(),
            left.createTime.toDailyCreateMs()
        )
    }
}

private fun String.toDailyCreateMs(): Long {
    // 19 is the length of "yyyy-MM-dd HH:mm:ss", so any trailing fraction or zone is cut off;
    // slash-separated dates are also accepted.
    val value = trim().take(19)
    if (value.isBlank()) return 0L
    // Blank or unparsable times become 0, so those bills sort last.
    return runCatching {
        dailyBillCreateTimeFormat.parse(value.replace("/", "-"))?.time ?: 0L
    }.getOrDefault(0L)
}

/**
 * A bill whose billId is already present is replaced in place, keeping its position; other bills
 * are appended in order.
 */
private fun mergeBills(current: List<DailyItemData>, next: List<DailyItemData>): List<DailyItemData> {
    // Returns the same list instance when there is nothing to merge.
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

fun DailyItemData.dailyBillsPressKey(): String {
    val billIdKey = billId.trim()
    if (billIdKey.isNotEmpty()) return "daily_bill_${billIdKey}"
    // Without a billId, several fields are combined to keep the key distinct.
    return "daily_bill_${refundId}_${createTime}_${date}_${itemName}"
}

private fun DailyItemData.dailyBillItemKey(index: Int): String {
    val key = dailyBillsPressKey()
    // Fallback keys can still collide, so the list index is added to keep list keys unique.
    return if (billId.isBlank()) "${key}_$index" else key
}

// Reads the route transition request id from a route argument map; 0 when absent or unparsable.
private fun Any.dailyBillsTransitionRequestId(): Long {
    val map = this as? Map<*, *>
    return when (val value = map?.get("__routeTransitionRequestId")) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: 0L
        else -> 0L
    }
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
        "approval" to approval.toRouteMap(),
        "imgList" to imgList,
        "click" to click,
        "closed" to closed
    )
}
