/*
 * Shows a pull-to-refresh, paged list of leave records for one target id, optionally only waiting
 * ones, and hands a tapped record's raw server map to the onNavigate callback. When the composable
 * enters, or when targetId or getWaiting change, a launched effect clears the state, resolves a
 * group id from the settings endpoint, fetches that group's managers and then loads page one. A
 * second effect watches the scroll position and requests the next page once the footer is visible.
 * Both effects and the refresh callback go through the local loadData, which shares the isLoading,
 * noMore and errIndex state. Server replies arrive as untyped maps or org.json values, and the
 * helpers at the bottom turn them into plain Kotlin maps, lists and scalars before they become
 * AskoffRecordItem values.
 */
package cn.valrorio.book.pages.book.attendance.askoff.records.components.records

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.GifResourceImage
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.services.getBookService
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.math.abs
import kotlin.math.floor

private const val API_GET_ASKOFF_RECORDS = "attendance/get/askoff/records?"
private const val API_GET_MANAGERS = "attendance/group/manager/list"
private const val API_GET_SETTING = "attendance/get/setting"
/**
 * Route given to onNavigate, with the record's raw map under "askoff" and the current groupId
 * under "groupId".
 */
private const val APPROVAL_ROUTE = "pages/book/attendance/askoff/approval/approval"
/**
 * Sent to the server as the page size, and also used to work out the next page number and to spot
 * the last page.
 */
private const val PAGE_SIZE = 10
/**
 * Counts retries after the first attempt, so one load makes at most three requests.
 */
private const val MAX_RETRY_COUNT = 2

/**
 * targetId is sent as "askId". targetId and getWaiting are the keys of the first effect, so
 * changing either one restarts the whole load sequence.
 */
@Composable
fun Records(
    targetId: Long = 0L,
    getWaiting: Boolean = false,
    modifier: Modifier = Modifier,
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val logger = remember { Logger("AskoffRecords") }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    // Stays 0 until ensureGroupId answers. It is passed along when a record is opened.
    var groupId by remember { mutableStateOf(0L) }
    var persons by remember { mutableStateOf(emptyList<AskoffRecordsManager>()) }
    var list by remember { mutableStateOf(emptyList<AskoffRecordItem>()) }
    var noMore by remember { mutableStateOf(false) }
    var isLoading by remember { mutableStateOf(false) }
    // Set by the finally block of loadData even when a load fails. It decides whether an empty
    // list shows the spinner or the no-info image.
    var initialized by remember { mutableStateOf(false) }
    var isRefreshing by remember { mutableStateOf(false) }
    var loadingMore by remember { mutableStateOf(false) }
    // Counts consecutive failed attempts of the current load. It is reset to 0 on success, on
    // cancellation and when the load gives up.
    var errIndex by remember { mutableIntStateOf(0) }

    // Derived state, so recomposition follows only a flip of the boolean. It becomes true once the
    // first item has scrolled past, or once the list has scrolled 100 pixels into it.
    val showBackTop by remember {
        derivedStateOf {
            list.isNotEmpty() && (listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset >= 100)
        }
    }

    // refreshing defaults to reset, so pull-to-refresh shows the indicator, while the initial load
    // passes false to hide it.
    suspend fun loadData(reset: Boolean, refreshing: Boolean = reset) {
        // A load that arrives while another is running is dropped, not queued.
        if (isLoading) return
        // Paging needs records already loaded, so an empty list can only be filled by a reset.
        if (!reset && (noMore || list.isEmpty())) return
        // Every attempt, retries included, marks the list as busy
        isLoading = true
        isRefreshing = refreshing
        loadingMore = !reset && list.isNotEmpty()

        try {
            try {
                // Pages are numbered from 1. With 20 records held, 20 / 10 + 1 requests page 3.
                // With 15 records, 15 / 10 + 1 requests page 2.
                val nextPage = if (reset) 1 else list.size / PAGE_SIZE + 1
                // Only the request runs on the IO dispatcher. The state writes after it run back
                // in the calling coroutine's context.
                val result = withContext(Dispatchers.IO) {
                    requestAskoffRecords(targetId, getWaiting, nextPage)
                }
                // A reset replaces the list. A later page is merged by id, so a record that shows
                // up on two pages stays once, in its newer form.
                list = if (reset) result.list else mergeAskoffRecords(list, result.list)
                // A short page ends paging. 7 records set noMore, but exactly 10 leave it false,
                // so one more page is requested.
                noMore = result.list.size < PAGE_SIZE
                errIndex = 0
                initialized = true
            } catch (e: CancellationException) {
                errIndex = 0
                throw e
            } catch (e: Exception) {
                logger.error("[AskoffRecords] load data error", e.message ?: "")
                // Trace: the first failure raises errIndex from 0 to 1 and retries, the second
                // raises it to 2 and retries, and the third gives nextErrIndex 3, which is above
                // 2, so the toast is shown.
                val nextErrIndex = errIndex + 1
                if (nextErrIndex <= MAX_RETRY_COUNT) {
                    errIndex = nextErrIndex
                    isRefreshing = false
                    loadingMore = false
                    // The list stays busy through the wait, so no other load starts before the retry.
                    delay(500)
                    // Cleared just before the nested call, because the guard at the top of
                    // loadData would reject it otherwise. After the nested call returns, the outer
                    // finally runs and sets the same flags again.
                    isLoading = false
                    loadData(reset, refreshing)
                    return
                }
                errIndex = 0
                // Shows the fixed failure text. The list keeps whatever it held before.
                Uni.showToast("查询请假记录失败")
            }
        } finally {
            initialized = true
            isLoading = false
            isRefreshing = false
            loadingMore = false
        }
    }

    // Starting this effect cancels any earlier run, including a loadData still in flight. The
    // steps run in order because the manager request needs the group id. Both helpers return 0 or
    // an empty list instead of throwing, so the record load always runs.
    LaunchedEffect(targetId, getWaiting) {
        list = emptyList()
        persons = emptyList()
        noMore = false
        initialized = false
        errIndex = 0
        groupId = ensureGroupId()
        persons = requestAttendanceManagers(groupId)
        loadData(reset = true, refreshing = false)
    }

    // Restarts whenever list.size or noMore changes, so the check reads fresh values.
    // collectLatest cancels a running block, together with any loadData it started, when a new
    // position arrives.
    LaunchedEffect(listState, list.size, noMore) {
        snapshotFlow {
            // The last visible index falls back to 0 when nothing is laid out. The total count
            // includes the footer, so with 10 records plus the footer, total is 11, and index 10
            // means the footer is on screen.
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()
            (last?.index ?: 0) to listState.layoutInfo.totalItemsCount
        }.collectLatest { (lastIndex, total) ->
            // Load the next page once the footer comes into view
            if (total > 0 && lastIndex >= total - 1 && !isLoading && !noMore && list.isNotEmpty()) {
                loadData(reset = false)
            }
        }
    }

    // Refresher content fills the box. The back-to-top button is drawn over it at the bottom end.
    Box(modifier = modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        Refresher(
            refreshing = isRefreshing,
            onRefresh = { scope.launch { loadData(reset = true) } },
            modifier = Modifier.fillMaxSize()
        ) {
            // An empty list shows no footer and no back-to-top button, only the empty state.
            if (list.isEmpty()) {
                AskoffRecordsEmptyState(loading = isLoading || !initialized)
            } else {
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))
                ) {
                    // The key is the server id when it is positive, and the row index otherwise. A
                    // record with id 0 at row 3 gets key 3.
                    itemsIndexed(list, key = { index, item -> if (item.id > 0L) item.id else index.toLong() }) { _, item ->
                        AskoffRecordCard(
                            item = item,
                            onClick = {
                                runCatching {
                                    // runCatching turns an exception thrown by onNavigate into a
                                    // log entry and a toast.
                                    onNavigate(APPROVAL_ROUTE, mapOf("askoff" to item.raw, "groupId" to groupId))
                                }.onFailure {
                                    logger.error("[AskoffRecords] open approval error", it.message ?: "")
                                    Uni.showToast("打开失败")
                                }
                            }
                        )
                    }
                    // The footer is always the last item, which the paging check relies on.
                    item {
                        AskoffRecordsFooter(loadingMore = loadingMore)
                    }
                }
            }
        }

        if (showBackTop) {
            // scrollToItem jumps to the top without animation.
            Image(
                painter = painterResource(R.drawable.totop),
                contentDescription = null,
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 10.dp, bottom = 70.dp)
                    .size(42.5.dp)
                    .alpha(0.8f)
                    .clip(CircleShape)
                    .clickable { scope.launch { listState.scrollToItem(0) } }
            )
        }
    }
}

/**
 * Spinner while loading or before the first load finishes, no-info image after that.
 */
@Composable
private fun AskoffRecordsEmptyState(loading: Boolean) {
    Box(
        modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0)),
        contentAlignment = Alignment.Center
    ) {
        if (loading) {
            GifResourceImage(
                resId = R.drawable.loading2,
                modifier = Modifier
                    .padding(bottom = 120.dp)
                    .size(width = 90.dp, height = 60.dp),
                contentScale = ContentScale.Fit
            )
        } else {
            Image(
                painter = painterResource(R.drawable.no_info),
                contentDescription = null,
                contentScale = ContentScale.Fit,
                modifier = Modifier.padding(bottom = 150.dp).size(100.dp)
            )
        }
    }
}

/**
 * Asker name and phone sit on the left, the day count and an icon on the right, and the date range
 * is right-aligned beneath them. The status stamp is centered over the whole card by the outer
 * box.
 */
@Composable
private fun AskoffRecordCard(item: AskoffRecordItem, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)).padding(top = 10.dp, bottom = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.End
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    AskoffRecordsPortrait(item.asker.portrait, Modifier.padding(start = 15.dp, end = 7.5.dp))
                    Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Text(item.asker.name, color = colorResource(R.color.color_000000), fontSize = getDisplayService().getFontSize(15f).sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                        Text(item.asker.phone, color = colorResource(R.color.color_A9A9A9), fontSize = getDisplayService().getFontSize(13f).sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                Row(modifier = Modifier.padding(end = 15.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Column(modifier = Modifier.padding(end = 10.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
                        Text("请假", color = colorResource(R.color.color_000000), fontSize = getDisplayService().getFontSize(14f).sp)
                        // daysText drops the fraction of whole numbers, so 2.0 days prints as
                        // "2天".
                        Text("${daysText(item)}天", color = colorResource(R.color.color_C40000), fontSize = getDisplayService().getFontSize(15f).sp, fontWeight = FontWeight.Bold)
                    }
                    Icon("\ueac3", 13f, colorResource(R.color.color_A9A9A9))
                }
            }
            Text(
                "${item.startDate} ~ ${item.endDate}",
                color = colorResource(R.color.color_A9A9A9),
                fontSize = getDisplayService().getFontSize(14f).sp,
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier.fillMaxWidth().padding(start = 15.dp, end = 32.dp)
            )
        }
        // Only status values 0, 1 and 2 draw a stamp.
        statusImageRes(item)?.let { resId ->
            Image(
                painter = painterResource(resId),
                contentDescription = null,
                contentScale = ContentScale.Fit,
                modifier = Modifier.size(60.dp)
            )
        }
    }
}

@Composable
private fun AskoffRecordsPortrait(portrait: String, modifier: Modifier = Modifier) {
    Box(modifier = modifier.size(40.dp), contentAlignment = Alignment.Center) {
        Image(
            painter = painterResource(R.drawable.portrait_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxSize()
        )
        if (portrait.isNotBlank()) {
            ImageThumb(
                src = portrait,
                imageWidth = 37.dp,
                imageHeight = 37.dp,
                imageBorderRadius = 18.5.dp,
                objectFit = ContentScale.Crop
            )
        }
    }
}

@Composable
private fun AskoffRecordsFooter(loadingMore: Boolean) {
    Box(
        modifier = Modifier.fillMaxWidth().height(60.dp).padding(top = 20.dp),
        contentAlignment = Alignment.TopCenter
    ) {
        Text(
            text = if (loadingMore) "正在拼命拉取..." else "-- 没有更多了 --",
            color = colorResource(R.color.color_C4C4C4),
            fontSize = getDisplayService().getFontSize(14f).sp
        )
    }
}

/**
 * Returns 0 when the user id or book id is not positive, when the code is not 200, when no
 * positive groupId is found, or when the request throws.
 */
private suspend fun ensureGroupId(): Long {
    val userId = getUserService().user.userId
    val bookId = getBookService().bookId
    if (userId <= 0L || bookId <= 0L) return 0L
    return try {
        val response = getHttpManager().post<Map<String, Any?>>(
            API_GET_SETTING,
            mapOf("userId" to userId, "bookId" to bookId, "groupId" to 0L)
        )
        if (responseCode(response) != 200) return 0L
        val data = responseData(response)
        // The group id may sit at the top level or inside "setting"
        firstLong(data ?: emptyMap<String, Any>(), "groupId").takeIf { it > 0L }
            ?: mapValue(data ?: emptyMap(), "setting")?.let { setting ->
                firstLong(setting, "groupId").takeIf { it > 0L }
            }
            ?: 0L
    } catch (e: Exception) {
        0L
    }
}

/**
 * Returns an empty list for a missing user, book or group, for a non-200 code, or when the request
 * throws. A row is kept if it is flagged "manager" or if its role equals the fixed admin text.
 */
private suspend fun requestAttendanceManagers(groupId: Long): List<AskoffRecordsManager> {
    val userId = getUserService().user.userId
    val bookId = getBookService().bookId
    if (userId <= 0L || bookId <= 0L || groupId <= 0L) return emptyList()
    return try {
        val response = getHttpManager().post<Map<String, Any?>>(
            API_GET_MANAGERS,
            mapOf("userId" to userId, "bookId" to bookId, "groupId" to groupId)
        )
        if (responseCode(response) != 200) return emptyList()
        asRecordList(unwrapData(response["data"]))
            .mapNotNull { row ->
                val manager = firstBoolean(row, "manager")
                val role = firstString(row, "role")
                if (manager || role == "管理员") {
                    AskoffRecordsManager(firstLong(row, "userId"), manager, role)
                } else null
            }
    } catch (e: Exception) {
        emptyList()
    }
}

/**
 * Unlike the two other requests, this one throws on a non-200 code, so loadData's retry path runs.
 * A missing user or book returns an empty page instead, which loadData treats as a success with
 * noMore set.
 */
private suspend fun requestAskoffRecords(targetId: Long, getWaiting: Boolean, page: Int): AskoffRecordsPageResult {
    val userId = getUserService().user.userId
    val bookId = getBookService().bookId
    if (userId <= 0L || bookId <= 0L) return AskoffRecordsPageResult()
    val response = getHttpManager().post<Map<String, Any?>>(
        API_GET_ASKOFF_RECORDS,
        mapOf(
            "userId" to userId,
            "bookId" to bookId,
            "askId" to targetId,
            "getWaiting" to getWaiting,
            "currentPage" to page,
            "pageSize" to PAGE_SIZE
        )
    )
    if (responseCode(response) != 200) {
        // The message is taken from "msg", "message" or "errMsg", with the fixed text as fallback.
        throw IllegalStateException(messageText(response, "查询请假记录失败"))
    }
    // Reads "list" from "data", or from "data.data" when it is nested one level deeper.
    val data = asMap(unwrapData(response["data"])) ?: emptyMap()
    return AskoffRecordsPageResult(asRecordList(data["list"]).map { toAskoffRecord(it) })
}

// Replaces records with the same id in place and appends new ones
private fun mergeAskoffRecords(current: List<AskoffRecordItem>, incoming: List<AskoffRecordItem>): List<AskoffRecordItem> {
    val merged = current.toMutableList()
    incoming.forEach { item ->
        val idx = merged.indexOfFirst { it.id == item.id }
        if (idx >= 0) merged[idx] = item else merged.add(item)
    }
    return merged
}

/**
 * Each field tries several key names in turn. The portrait takes "portrait" first, then
 * "portraitUrl" or "avatar" when that is blank. raw keeps the whole source map for the approval
 * page.
 */
private fun toAskoffRecord(source: Map<String, Any?>): AskoffRecordItem {
    val asker = asMap(source["asker"]) ?: emptyMap()
    return AskoffRecordItem(
        id = firstLong(source, "id", "askoffId"),
        asker = AskoffRecordsUser(
            firstLong(asker, "userId", "id"),
            firstString(asker, "name", "nickname", "userName"),
            firstString(asker, "portrait").ifBlank { firstString(asker, "portraitUrl", "avatar") },
            firstString(asker, "phone", "mobile")
        ),
        days = firstDouble(source, "days"),
        startDate = firstString(source, "startDate"),
        endDate = firstString(source, "endDate"),
        status = firstInt(source, "status"),
        raw = source
    )
}

private fun daysText(item: AskoffRecordItem): String {
    val value = item.days
    val floored = floor(value)
    // Values within 0.0001 of their floor print as whole numbers: 2.00001 gives "2", and 1.5 gives
    // "1.5".
    return if (abs(value - floored) < 0.0001) floored.toLong().toString() else value.toString()
}

private fun statusImageRes(item: AskoffRecordItem): Int? {
    return when (item.status) {
        0 -> R.drawable.approval
        1 -> R.drawable.pass_icon
        2 -> R.drawable.refuse_icon
        else -> null
    }
}

/**
 * Reads "code" first and falls back to "status", then to 0. {"status": "200"} gives 200.
 */
private fun responseCode(response: Map<String, Any?>): Int = asInt(response["code"], asInt(response["status"]))

private fun responseData(response: Map<String, Any?>): Map<String, Any?>? = asMap(response["data"])

private fun messageText(response: Map<String, Any?>, fallback: String): String = firstString(response, "msg", "message", "errMsg").ifBlank { fallback }

private fun mapValue(source: Map<String, Any?>, key: String): Map<String, Any?>? = asMap(source[key])

/**
 * Blank values are skipped, so {"name": " ", "nickname": "A"} gives "A". Numbers and booleans are
 * turned into text.
 */
private fun firstString(source: Map<String, Any?>, vararg keys: String): String {
    for (key in keys) {
        val value = asString(source[key])
        if (value.isNotBlank()) return value
    }
    return ""
}

/**
 * Long.MIN_VALUE marks a key that is missing or cannot be parsed, so a real 0 still stops the
 * search. {"id": "x", "askoffId": 5} gives 5.
 */
private fun firstLong(source: Map<String, Any?>, vararg keys: String): Long {
    for (key in keys) {
        val value = asLong(source[key], Long.MIN_VALUE)
        if (value != Long.MIN_VALUE) return value
    }
    return 0L
}

/**
 * Works like firstLong, with Int.MIN_VALUE as the marker and 0 when no key matches.
 */
private fun firstInt(source: Map<String, Any?>, vararg keys: String): Int {
    for (key in keys) {
        val value = asInt(source[key], Int.MIN_VALUE)
        if (value != Int.MIN_VALUE) return value
    }
    return 0
}

/**
 * NaN marks a key that is missing or cannot be parsed. When no key matches, the result is 0.0.
 */
private fun firstDouble(source: Map<String, Any?>, vararg keys: String): Double {
    for (key in keys) {
        val value = asDouble(source[key], Double.NaN)
        if (!value.isNaN()) return value
    }
    return 0.0
}

/**
 * The first key that is present decides, whatever its value. A present null gives false.
 */
private fun firstBoolean(source: Map<String, Any?>, vararg keys: String): Boolean {
    for (key in keys) {
        if (source.containsKey(key)) return asBoolean(source[key])
    }
    return false
}

/**
 * Unwraps one level only: {"data": {...}} gives the inner value, and anything else comes back
 * unchanged.
 */
private fun unwrapData(raw: Any?): Any? {
    val map = asMap(raw)
    if (map != null && map["data"] != null) return map["data"]
    return raw
}

/**
 * Keys become strings and values are normalized. A string is parsed as a JSON object, and text
 * that fails to parse gives null.
 */
private fun asMap(raw: Any?): Map<String, Any?>? = when (raw) {
    is Map<*, *> -> {
        buildMap {
            raw.forEach { (key, value) ->
                put(key.toString(), normalizeJsonValue(value))
            }
        }
    }
    is org.json.JSONObject -> raw.toMap()
    is String -> raw.trim().takeIf { it.isNotEmpty() }?.let {
        runCatching { org.json.JSONObject(it).toMap() }.getOrNull()
    }
    else -> null
}

/**
 * Elements that are not maps are dropped. A string is parsed as a JSON array, and text that fails
 * to parse gives an empty list.
 */
private fun asRecordList(raw: Any?): List<Map<String, Any?>> = when (raw) {
    is List<*> -> raw.mapNotNull { asMap(it) }
    is org.json.JSONArray -> buildList {
        for (index in 0 until raw.length()) {
            asMap(raw.opt(index))?.let(::add)
        }
    }
    is String -> runCatching { asRecordList(org.json.JSONArray(raw)) }.getOrDefault(emptyList())
    else -> emptyList()
}

private fun org.json.JSONObject.toMap(): Map<String, Any?> = buildMap {
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        put(key, normalizeJsonValue(opt(key)))
    }
}

private fun org.json.JSONArray.toListValue(): List<Any?> = buildList {
    for (index in 0 until length()) {
        add(normalizeJsonValue(opt(index)))
    }
}

/**
 * JSONObject.NULL becomes null, and nested objects and arrays are converted recursively.
 */
private fun normalizeJsonValue(value: Any?): Any? = when (value) {
    null, org.json.JSONObject.NULL -> null
    is org.json.JSONObject -> value.toMap()
    is org.json.JSONArray -> value.toListValue()
    else -> value
}

private fun asString(raw: Any?, fallback: String = ""): String = when (raw) {
    is String -> raw
    is Number, is Boolean -> raw.toString()
    else -> fallback
}

/**
 * Numbers are truncated, so 3.9 gives 3. A Boolean gives 1 or 0.
 */
private fun asLong(raw: Any?, fallback: Long = 0L): Long = when (raw) {
    is Number -> raw.toLong()
    is String -> raw.toLongOrNull() ?: fallback
    is Boolean -> if (raw) 1L else 0L
    else -> fallback
}

/**
 * Number.toInt on a Long beyond the Int range keeps only the low 32 bits.
 */
private fun asInt(raw: Any?, fallback: Int = 0): Int = when (raw) {
    is Number -> raw.toInt()
    is String -> raw.toIntOrNull() ?: fallback
    is Boolean -> if (raw) 1 else 0
    else -> fallback
}

private fun asDouble(raw: Any?, fallback: Double = 0.0): Double = when (raw) {
    is Number -> raw.toDouble()
    is String -> raw.toDoubleOrNull() ?: fallback
    is Boolean -> if (raw) 1.0 else 0.0
    else -> fallback
}

/**
 * Numbers are cut to an Int first, so 0.5 gives false. Strings other than true/1/false/0/blank
 * return the fallback.
 */
private fun asBoolean(raw: Any?, fallback: Boolean = false): Boolean = when (raw) {
    is Boolean -> raw
    is Number -> raw.toInt() != 0
    is String -> when (raw.trim().lowercase()) {
        "true", "1" -> true
        "false", "0", "" -> false
        else -> fallback
    }
    else -> fallback
}
