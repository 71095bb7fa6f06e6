package cn.valrorio.discover.pages.discover.report_records.components.battery

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import cn.valrorio.discover.R
import cn.valrorio.discover.services.asBoolean
import cn.valrorio.discover.services.asInt
import cn.valrorio.discover.services.asLong
import cn.valrorio.discover.services.asMap
import cn.valrorio.discover.services.asRecordList
import cn.valrorio.discover.services.asString
import cn.valrorio.discover.services.responseCode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
private fun BatteryFooter(isLastPage: Boolean) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(50.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        // The spinner shows while more pages may follow, and the end text shows once the last page
        // is reached.
        if (!isLastPage) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = colorResource(id = R.color.color_8B8B8B),
                strokeWidth = 2.dp
            )
            Text(
                text = "正在拼命拉取...",
                modifier = Modifier.padding(start = 5.dp),
                color = colorResource(id = R.color.color_C4C4C4),
                fontSize = displayService.getFontSize(14f).sp
            )
        } else {
            Text(
                text = "-- 没有更多了 --",
                color = colorResource(id = R.color.color_C4C4C4),
                fontSize = displayService.getFontSize(14f).sp
            )
        }
    }
}

// Items with the same stable key are replaced by the newer one, keeping first-seen order.
private fun mergeBatteryReports(
    oldList: List<BatteryReportItem>,
    newList: List<BatteryReportItem>
): List<BatteryReportItem> {
    // An empty page leaves the current list unchanged instead of rebuilding it.
    if (newList.isEmpty()) return oldList
    val mergedMap = LinkedHashMap<Any, BatteryReportItem>()
    (oldList + newList).forEach { item ->
        mergedMap[item.stableKey] = item
    }
    // Reassigning an existing key keeps its original slot, so old [A, B] plus new [B', C] gives
    // [A, B', C].
    return mergedMap.values.toList()
}

private suspend fun fetchBatteryReports(
    bookId: Long,
    otherPerson: BatteryPerson,
    searchText: String,
    currentPage: Int
): BatteryReportsResult = withContext(Dispatchers.IO) {
    // The page size of 10 has to match the short-page test in the isLastPage fallback below.
    val postBody = mapOf(
        "bookId" to bookId,
        "userId" to userService.getRuntimeUserId(),
        "otherId" to otherPerson.userId,
        "search" to searchText,
        "currentPage" to currentPage,
        "pageSize" to 10
    )
    val response = httpManager.post("batteryReport/queryReports", postBody)
    if (response.responseCode() != 200) {
        // A failed first page is not reported as the last page, but a failure past page 1 is, so
        // paging stops there.
        return@withContext BatteryReportsResult(isLastPage = currentPage > 1)
    }
    val data = response["data"].asMap()
    val rawList = data?.get("list").asRecordList()
    val list = rawList.map { it.toBatteryReportItem() }
    val pageInfo = data?.get("pageInfo").asMap()
    // Without page info, a short page is taken as the last one.
    val isLastPage = pageInfo?.get("isLastPage").asBoolean(list.size < 10)
    BatteryReportsResult(list, isLastPage)
}

private suspend fun fetchBatteryReportDetail(bookId: Long, id: String): Map<String, Any?> =
    withContext(Dispatchers.IO) {
        val postBody = mapOf(
            "bookId" to bookId,
            "userId" to userService.getRuntimeUserId(),
            "id" to id
        )
        val response = httpManager.post("batteryReport/getReportById", postBody)
        if (response.responseCode() != 200) {
            // A non-200 reply throws with the server message, or a default text when that message
            // is blank.
            throw IllegalStateException(response["msg"].asString().ifBlank { "获取详情失败" })
        }
        // A 200 reply with no data map gives an empty map, not an error.
        response["data"].asMap() ?: emptyMap()
    }

private fun Any?.toBatteryPerson(): BatteryPerson {
    // Anything that is not a map gives a default BatteryPerson.
    val map = this.asMap() ?: return BatteryPerson()
    // Falls back to "id" when "userId" is absent or null.
    val userId = (map["userId"] ?: map["id"]).asLong()
    return BatteryPerson(
        userId = userId,
        name = map["name"].asString(),
        raw = map
    )
}

private fun Map<String, Any?>.toBatteryReportItem(): BatteryReportItem {
    // Without a "user" map, the item still gets a BatteryUser whose raw map is empty.
    val userMap = this["user"].asMap()
    return BatteryReportItem(
        id = this["id"].asString(),
        orderId = this["orderId"].asString(),
        brandLogo = this["brandLogo"].asString(),
        brand = this["brand"].asString(),
        vin = this["vin"].asString(),
        price = this["price"].asString(),
        count = this["count"].asInt(),
        date = this["date"].asString(),
        result = this["result"].asString(),
        user = BatteryUser(
            name = userMap?.get("name").asString(),
            portrait = userMap?.get("portrait").asString(),
            raw = userMap ?: emptyMap()
        ),
        raw = this
    )
}
