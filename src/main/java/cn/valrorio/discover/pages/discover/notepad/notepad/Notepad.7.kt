package cn.valrorio.discover.pages.discover.notepad.notepad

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
import cn.valrorio.common.services.bookService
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
private fun NotepadLoadMoreView(
    isLastPage: Boolean,
    isLoading: Boolean,
    isRefreshing: Boolean
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .padding(top = 10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        when {
            isLastPage -> {
                Text(
                    text = "-- 没有更多了 --",
                    color = colorResource(id = R.color.color_C4C4C4),
                    fontSize = displayService.getFontSize(14.0f).sp,
                    lineHeight = displayService.getFontSize(16.0f).sp
                )
            }

            // The footer spinner stays hidden during pull-to-refresh, so only one loading
            // indicator shows; the last-page text takes precedence over both.
            isLoading && !isRefreshing -> {
                CircularProgressIndicator(
                    modifier = Modifier
                        .padding(end = 6.dp)
                        .size(16.dp),
                    color = colorResource(id = R.color.color_C4C4C4),
                    strokeWidth = 2.dp
                )
                Text(
                    text = "正在拼命拉取...",
                    color = colorResource(id = R.color.color_C4C4C4),
                    fontSize = displayService.getFontSize(14.0f).sp,
                    lineHeight = displayService.getFontSize(16.0f).sp
                )
            }
        }
    }
}

private suspend fun fetchNotepadList(
    page: Int,
    pageSize: Int,
    search: String
): NotepadListResult {
    // The request runs on the IO dispatcher so the caller's coroutine is not blocked while waiting
    // on the network.
    val response = withContext(Dispatchers.IO) {
        httpManager.post(
            "accountBook/get/notepads",
            mapOf(
                "bookId" to bookService.bookId,
                "userId" to userService.runtimeUserId,
                "search" to search,
                "currentPage" to page,
                "pageSize" to pageSize
            )
        )
    }
    val code = responseCode(response)
    // Both 200 and 0 count as success; any other code throws, with a fixed message when "msg" is
    // blank.
    if (code != 200 && code != 0) {
        throw IllegalStateException(
            response["msg"].asString().ifBlank { "获取笔记列表失败" }
        )
    }
    return response["data"].toNotepadListResult(pageSize)
}

private fun Any?.toNotepadListResult(
    pageSize: Int
): NotepadListResult {
    // A bare array in "data" is read as the page itself; an empty array falls through to the map
    // checks, and a non-map value ends paging with no items.
    val directList = this.asRecordList()
    if (directList.isNotEmpty()) {
        val items = directList.map { it.toNotepadUiItem() }
        // A full page, e.g. 20 rows for pageSize 20, is never treated as last, so one more request
        // may come back empty before paging stops.
        return NotepadListResult(items, directList.size < pageSize)
    }

    val payload = this.asMap() ?: return NotepadListResult(isLastPage = true)
    // Some responses nest the paged payload one level deeper under "data".
    val wrappedPayload = if (payload.containsKey("list") || payload.containsKey("pageInfo")) {
        payload
    } else {
        payload["data"].asMap() ?: payload
    }

    val rows = wrappedPayload["list"].asRecordList()
    val pageInfo = wrappedPayload["pageInfo"].asMap()
    // isLastPage wins over lastPage, which wins over a top-level isLastPage; only when all three
    // are absent is a short page taken as the end, e.g. 7 rows with pageSize 10 ends paging.
    val isLastPage = pageInfo?.get("isLastPage").asBoolean(
        default = pageInfo?.get("lastPage").asBoolean(
            default = wrappedPayload["isLastPage"].asBoolean(rows.size < pageSize)
        )
    )
    return NotepadListResult(
        items = rows.map { it.toNotepadUiItem() },
        isLastPage = isLastPage
    )
}

private fun Map<String, Any?>.toNotepadUiItem(): NotepadUiItem {
    // Each field takes the first non-null of several key names, so keys from either response shape
    // map to the same item.
    val sourceDate = this["date"] ?: this["notepadDate"] ?: this["createTime"]
    val date = sourceDate.asString()
    val dateStr = (this["dateStr"] ?: this["dateString"] ?: this["showDate"])
        .asString()
        .ifBlank { date }
    val alarmDate = (this["alarmDate"] ?: this["notepadAlarmDate"]).asString()

    return NotepadUiItem(
        id = (this["id"] ?: this["notepadId"]).asLong(),
        name = (this["name"] ?: this["notepadName"] ?: this["title"]).asString(),
        date = date,
        dateStr = dateStr,
        content = (this["content"] ?: this["notepadContent"]).asString(),
        imgList = (this["imgList"] ?: this["notepadImgList"] ?: this["imgs"]).toNotepadImageList(),
        isAlarm = (this["isAlarm"] ?: this["toAlarm"] ?: this["alarm"]).asBoolean(
            default = alarmDate.isNotBlank()
        ),
        alarmDate = alarmDate,
        period = (this["period"] ?: this["notepadPeriod"]).asInt()
    )
}
