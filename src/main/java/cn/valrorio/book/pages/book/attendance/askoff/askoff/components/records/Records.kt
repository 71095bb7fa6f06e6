/*
 * Renders a pull-to-refresh, paged list of attendance askoff records for the current user and
 * book. Each card shows the asker, the day count, the date range and a status badge, and tapping a
 * card opens the approval route with the record's raw data. On entering composition, Records
 * resolves a group id and loads page 1. From then on, a layout-driven flow calls loadData(false)
 * to append further pages. loadData is the only path that fetches records: it guards on the shared
 * loading flag, derives the page number from the list size, and replaces or merges the list. The
 * helpers at the bottom turn loosely typed HTTP responses (maps, JSONObject, JSONArray or JSON
 * text) into plain maps and lists, and read fields through fallback keys and defaults.
 */
package cn.valrorio.book.pages.book.attendance.askoff.askoff.components.records

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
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

import cn.valrorio.common.components.GifResourceImage
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.book.R

import kotlin.math.abs
import kotlin.math.floor

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * All screen state is held in remember inside this composable. The local functions loadData and
 * openApproval close over that state, so they must only run from this composition's coroutines or
 * callbacks. onNavigate receives a route path and its params, and its default does nothing.
 */
@Composable
fun Records(
    modifier: Modifier = Modifier,
    onNavigate: (path: String, params: Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val logger = remember { Logger("AskoffRecords") }
    val scope = rememberCoroutineScope()
    val lazyListState = rememberLazyListState()

    // Stays 0 until the first LaunchedEffect resolves it. It is sent to the approval route as it
    // is at tap time.
    var groupId by remember { mutableStateOf(0L) }
    // Holds only records with id > 0, because requestAskoffRecords filters the rest out. Its size
    // decides which page is fetched next.
    var recordList by remember { mutableStateOf<List<AskoffRecordItem>>(emptyList()) }
    var managers by remember { mutableStateOf<List<AskoffRecordsManager>>(emptyList()) }
    // Becomes true once a page returns fewer than PAGE_SIZE records. After that, append loads stop
    // until a pull-down brings back a full page.
    var noMore by remember { mutableStateOf(false) }
    // False until the first load attempt ends, whether it succeeds or fails. Together with
    // loading, it chooses between the spinner and the no-info image when the list is empty.
    var initLoaded by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    // pullRefresh drives the Refresher indicator for pull-down loads only. loadiing2 drives the
    // footer text for append loads on a non-empty list.
    var pullRefresh by remember { mutableStateOf(false) }
    var loadiing2 by remember { mutableStateOf(false) }
    // Counts consecutive failed attempts for the current load. It returns to 0 on success or after
    // the retries are used up.
    var errIndex by remember { mutableIntStateOf(0) }

    // derivedStateOf makes readers recompose only when the boolean flips, not on every scroll
    // pixel. For example, first item index 0 with offset 99 hides the button, and offset 100 shows
    // it.
    val showToTopButton by remember {
        derivedStateOf {
            recordList.isNotEmpty() &&
                (lazyListState.firstVisibleItemIndex > 0 || lazyListState.firstVisibleItemScrollOffset >= 100)
        }
    }

    // isPullDown = true fetches page 1 and replaces the list. false fetches the next page and
    // merges it in. An append on an empty list returns at once, so the first page only arrives
    // through a pull-down call (the startup effect or the Refresher).
    suspend fun loadData(isPullDown: Boolean) {
        // Only one load runs at a time. A pull-down that arrives while an append is in flight is
        // dropped, not queued.
        if (loading) return
        if (!isPullDown && (noMore || recordList.isEmpty())) return
        // The spinner is raised on every attempt and stays up through a retry's delay, so retries
        // do not flicker it on and off.
        loading = true
        pullRefresh = isPullDown
        loadiing2 = !isPullDown && recordList.isNotEmpty()
        try {
            // Integer division gives the next page: 20 records gives 20/10+1 = 3, and 15 records
            // gives page 2. A pull-down always asks for page 1.
            val nextPage = if (isPullDown) 1 else recordList.size / PAGE_SIZE + 1
            // The request runs on the IO dispatcher. State writes happen after withContext
            // returns, back in the calling coroutine.
            val result = withContext(Dispatchers.IO) {
                requestAskoffRecords(nextPage)
            }
            // mergeAskoffRecords keeps the existing order, replaces records whose id is already
            // present and appends new ones.
            recordList = if (isPullDown) result.list else mergeAskoffRecords(recordList, result.list)
            // For example, 7 records sets noMore and the footer shows the end text. Exactly 10
            // leaves paging open, so one more append runs and may come back empty.
            noMore = result.list.size < PAGE_SIZE
            errIndex = 0
            initLoaded = true
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            logger.error("[AskoffRecords] load data error", error.message.orEmpty())
            // Retry a limited number of times before reporting the failure
            if (errIndex + 1 <= MAX_RETRY_COUNT) {
                errIndex += 1
                pullRefresh = false
                loadiing2 = false
                delay(500)
                // loading must be cleared before the recursive call, or the guard at the top would
                // return at once. After the nested call returns, this call's finally still runs
                // and clears the flags again.
                loading = false
                loadData(isPullDown)
                return
            } else {
                // Resetting gives the next load a fresh retry budget after the toast is shown.
                errIndex = 0
                Uni.showToast("查询请假记录失败")
            }
        } finally {
            // finally runs on success, on giving up and after the retry return. Even a failed
            // first load therefore flips the empty state from the spinner to the no-info image.
            initLoaded = true
            loading = false
            pullRefresh = false
            loadiing2 = false
        }
    }

    // Ids ≤ 0 are rejected with a toast before any navigation.
    fun openApproval(item: AskoffRecordItem) {
        if (item.id <= 0L) {
            Uni.showToast("请假记录不存在")
            return
        }
        // The raw record is reduced to strings, numbers, booleans and nested maps or lists. Any
        // Throwable from navigation is logged and shown as a toast instead of propagating.
        try {
            onNavigate(
                APPROVAL_ROUTE,
                mapOf(
                    "askoff" to item.raw.toRouteSafeMap(),
                    "groupId" to groupId
                )
            )
        } catch (error: Throwable) {
            logger.error("[AskoffRecords] open approval error", error.message.orEmpty())
            Uni.showToast("打开失败")
        }
    }

    // Runs once each time Records enters composition. It clears the state, then runs three steps
    // in order: groupId first, because the managers request needs it, then managers, then page 1.
    LaunchedEffect(Unit) {
        initLoaded = false
        recordList = emptyList()
        managers = emptyList()
        noMore = false
        errIndex = 0
        groupId = ensureGroupId()
        managers = requestAttendanceManagers(groupId)
        loadData(true)
    }

    // Restarts whenever the list size or paging end changes. Every layout change
    // then calls loadData, which decides for itself whether to fetch.
    LaunchedEffect(lazyListState, recordList.size, noMore) {
        // Emits (last visible index, total count) pairs. snapshotFlow skips equal consecutive
        // pairs, so only real layout changes reach loadData.
        snapshotFlow {
            val layoutInfo = lazyListState.layoutInfo
            val lastVisibleItemIndex = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            lastVisibleItemIndex to layoutInfo.totalItemsCount
        }.collectLatest {
            // collectLatest cancels a still-running loadData when a new pair arrives. The rethrown
            // CancellationException keeps that from counting as an error.
            loadData(false)
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.color_F0F0F0))
    ) {
        // onRefresh launches in the remembered scope, so the load is tied to this composition
        // rather than to the gesture callback.
        Refresher(
            refreshing = pullRefresh,
            onRefresh = { scope.launch { loadData(true) } },
            modifier = Modifier.fillMaxSize()
        ) {
            // An empty list shows the spinner while a load runs or before the first load has
            // finished, and the no-info image otherwise.
            if (recordList.isEmpty()) {
                RecordsEmptyState(loading || !initLoaded)
            } else {
                LazyColumn(
                    state = lazyListState,
                    modifier = Modifier
                        .fillMaxSize()
                        .background(colorResource(id = R.color.color_F0F0F0))
                ) {
                    // Keys use the record id, so a merged replacement keeps its slot and identity.
                    // The index is used only when the id is not positive.
                    itemsIndexed(
                        items = recordList,
                        key = { index, item -> if (item.id > 0L) item.id else index.toLong() }
                    ) { _, item ->
                        AskoffRecordCard(item = item, onClick = { openApproval(item) })
                    }
                    // The footer is always the last row. It shows the loading text only while an
                    // append load is running.
                    item {
                        RecordsFooter(loading = loadiing2)
                    }
                }
            }
        }
        if (showToTopButton) {
            Image(
                painter = painterResource(id = R.drawable.totop),
                contentDescription = null,
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 10.dp, bottom = 70.dp)
                    .size(42.5.dp)
                    .alpha(0.8f)
                    .clip(CircleShape)
                    .clickable {
                        // animateScrollToItem is a suspend function, so it is launched in the
                        // remembered scope from the click.
                        scope.launch { lazyListState.animateScrollToItem(0) }
                    }
            )
        }
    }
}

/**
 * Fills the area and centers either a GIF spinner or a static no-info image, depending on loading.
 */
@Composable
private fun RecordsEmptyState(loading: Boolean) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.color_F0F0F0)),
        contentAlignment = Alignment.Center
    ) {
        if (loading) {
            GifResourceImage(
                resId = R.drawable.loading2,
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .padding(bottom = 120.dp)
                    .size(width = 90.dp, height = 60.dp)
            )
        } else {
            Image(
                painter = painterResource(id = R.drawable.no_info),
                contentDescription = null,
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .padding(bottom = 150.dp)
                    .size(100.dp)
            )
        }
    }
}

/**
 * The Box stacks its children, so the status badge is drawn centered on top of the card's column.
 * Any click on the card calls onClick.
 */
@Composable
private fun AskoffRecordCard(
    item: AskoffRecordItem,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp)
            .background(colorResource(id = R.color.color_FFFFFF))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(id = R.color.color_FFFFFF))
                .padding(top = 10.dp, bottom = 10.dp),
            horizontalAlignment = Alignment.End
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    RecordsPortrait(
                        portrait = item.asker.portrait,
                        modifier = Modifier.padding(start = 15.dp, end = 7.5.dp)
                    )
                    Column(horizontalAlignment = Alignment.Start) {
                        Text(
                            text = item.asker.name,
                            color = colorResource(id = R.color.color_000000),
                            fontSize = displayService.getFontSize(15f).sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        Text(
                            text = item.asker.phone,
                            color = colorResource(id = R.color.color_A9A9A9),
                            fontSize = displayService.getFontSize(13f).sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
                Row(
                    modifier = Modifier.padding(end = 15.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(
                        modifier = Modifier.padding(end = 10.dp),
                        horizontalAlignment = Alignment.End
                    ) {
                        Text(
                            text = "请假",
                            color = colorResource(id = R.color.color_000000),
                            fontSize = displayService.getFontSize(14f).sp
                        )
                        // daysText drops a zero fraction, so 2.0 renders as "2" and 1.5 as "1.5".
                        Text(
                            text = "${item.days.daysText()}天",
                            color = colorResource(id = R.color.color_C40000),
                            fontSize = displayService.getFontSize(15f).sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    Icon(
                        symbol = "\ueac3",
                        iconColor = colorResource(id = R.color.color_A9A9A9),
                        iconSize = 13f
                    )
                }
            }
            Text(
                text = "${item.startDate} ~ ${item.endDate}",
                color = colorResource(id = R.color.color_A9A9A9),
                fontSize = displayService.getFontSize(14f).sp,
                textAlign = TextAlign.End,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 15.dp, end = 32.dp)
            )
        }
        // Unknown status codes map to null, so no badge is drawn for them.
        item.status.statusImageRes()?.let { imageRes ->
            Image(
                painter = painterResource(id = imageRes),
                contentDescription = null,
                contentScale = ContentScale.Fit,
                modifier = Modifier.size(60.dp)
            )
        }
    }
}

/**
 * The background image is always drawn. A 37.dp round thumbnail is layered over it only when the
 * portrait URL is not blank.
 */
@Composable
private fun RecordsPortrait(portrait: String, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier.size(40.dp),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(id = R.drawable.portrait_bg),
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

/**
 * A fixed-height final row whose text depends only on the loading flag passed in.
 */
@Composable
private fun RecordsFooter(loading: Boolean) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp)
            .padding(top = 20.dp),
        contentAlignment = Alignment.TopCenter
    ) {
        Text(
            text = if (loading) "正在拼命拉取..." else "-- 没有更多了 --",
            color = colorResource(id = R.color.color_C4C4C4),
            fontSize = displayService.getFontSize(14f).sp
        )
    }
}

/**
 * Endpoint paths are relative, given as the url to httpManager.post.
 */
private const val API_GET_SETTING = "attendance/get/setting"
private const val API_GET_MANAGERS = "attendance/group/manager/list"
private const val API_GET_ASKOFF = "attendance/get/askoff?"
private const val APPROVAL_ROUTE = "pages/book/attendance/askoff/approval/approval"
/**
 * One value drives the request's pageSize, the next-page arithmetic in loadData and the noMore
 * check. Changing it updates all three together.
 */
private const val PAGE_SIZE = 10
/**
 * The number of retries after the first failed attempt.
 */
private const val MAX_RETRY_COUNT = 2

/**
 * Resolves the group id from the settings endpoint. Returns 0 when the user or book id is not
 * positive, the code is not 200, data is missing or any Exception is thrown.
 */
private suspend fun ensureGroupId(): Long {
    val userId = userService.getUser().userId
    val bookId = bookService.getBookId()
    if (userId <= 0L || bookId <= 0L) return 0L
    return try {
        val result = httpManager.post<Map<String, Any?>>(
            url = API_GET_SETTING,
            data = mapOf("userId" to userId, "bookId" to bookId, "groupId" to 0L)
        )
        if (result.responseCode() != 200) return 0L
        // Prefers data.groupId and falls back to data.setting.groupId. Non-positive values count
        // as missing, so {"groupId":0,"setting":{"groupId":7}} gives 7.
        result.responseData()?.let { data ->
            data.firstLong("groupId").takeIf { it > 0L }
                ?: data.mapValue("setting")?.firstLong("groupId")?.takeIf { it > 0L }
        } ?: 0L
    } catch (_: Exception) {
        0L
    }
}

/**
 * Returns manager entries for the group and returns an empty list on any failure. A non-positive
 * groupId skips the request entirely.
 */
private suspend fun requestAttendanceManagers(groupId: Long): List<AskoffRecordsManager> {
    val userId = userService.getUser().userId
    val bookId = bookService.getBookId()
    if (userId <= 0L || bookId <= 0L || groupId <= 0L) return emptyList()
    return try {
        val result = httpManager.post<Map<String, Any?>>(
            url = API_GET_MANAGERS,
            data = mapOf("userId" to userId, "bookId" to bookId, "groupId" to groupId)
        )
        if (result.responseCode() != 200) return emptyList()
        // The list may sit one data level deeper and may arrive as a list, JSON array text or a
        // single object. A single object becomes a one-element list.
        result["data"].unwrapData().asRecordList().mapNotNull { record ->
            val managerFlag = record.firstBooleanValue("manager")
            val role = record.firstString("role")
            // An entry is kept when its manager flag is true or its role string equals the given
            // literal. userId becomes 0 when absent.
            if (managerFlag || role == "管理员") {
                AskoffRecordsManager(record.firstLong("userId"), managerFlag, role)
            } else null
        }
    } catch (_: Exception) {
        emptyList()
    }
}

/**
 * Unlike the other two requests, this one throws when the code is not 200, which sends loadData
 * into its retry path. A missing user or book id yields an empty page, which loadData treats as
 * success and marks noMore.
 */
private suspend fun requestAskoffRecords(page: Int): AskoffRecordsPageResult {
    val userId = userService.getUser().userId
    val bookId = bookService.getBookId()
    if (userId <= 0L || bookId <= 0L) return AskoffRecordsPageResult()
    val result = httpManager.post<Map<String, Any?>>(
        url = API_GET_ASKOFF,
        data = mapOf(
            "userId" to userId,
            "bookId" to bookId,
            "askId" to userId,
            "isAll" to false,
            "currentPage" to page,
            "pageSize" to PAGE_SIZE
        )
    )
    if (result.responseCode() != 200) {
        throw IllegalStateException(result.messageText("查询请假记录失败"))
    }
    val data = result["data"].asMap()
    // Records with non-positive ids are dropped after mapping. A page can therefore hold fewer
    // than PAGE_SIZE records, which also sets noMore.
    return AskoffRecordsPageResult(list = data?.get("list").asRecordList().map { it.toAskoffRecord() }.filter { it.id > 0L })
}

/**
 * Each incoming record replaces the first current record with the same id or is appended. The
 * order of existing records never changes, and the cost grows with current size times incoming
 * size.
 */
private fun mergeAskoffRecords(
    current: List<AskoffRecordItem>,
    incoming: List<AskoffRecordItem>
): List<AskoffRecordItem> {
    val next = current.toMutableList()
    incoming.forEach { item ->
        val index = next.indexOfFirst { it.id == item.id }
        if (index >= 0) next[index] = item else next.add(item)
    }
    return next
}

/**
 * Each field reads through fallback keys, and missing values become "", 0 or 0.0. The whole source
 * map is kept as raw for navigation.
 */
private fun Map<String, Any?>.toAskoffRecord(): AskoffRecordItem {
    val asker = mapValue("asker") ?: emptyMap()
    // The net effect matches one lookup over portrait, portraitUrl and avatar in that order,
    // taking the first non-blank value.
    val portrait = asker.firstString("portrait").ifBlank {
        asker.firstString("portraitUrl", "avatar")
    }
    return AskoffRecordItem(
        id = firstLong("id", "askoffId"),
        asker = AskoffRecordsUser(
            userId = asker.firstLong("userId", "id"),
            name = asker.firstString("name", "nickname", "userName"),
            portrait = portrait,
            phone = asker.firstString("phone", "mobile")
        ),
        days = firstDouble("days"),
        startDate = firstString("startDate"),
        endDate = firstString("endDate"),
        status = firstInt("status"),
        raw = this
    )
}

/**
 * Prints whole numbers without a fraction. 2.00001 is within 0.0001 of floor 2 and renders "2",
 * while 1.99999 is 0.99999 above floor 1 and renders "1.99999".
 */
private fun Double.daysText(): String {
    val rounded = floor(this)
    return if (abs(this - rounded) < 0.0001) rounded.toLong().toString() else this.toString()
}

/**
 * Status 0, 1 and 2 each have their own badge drawable, and any other value has none.
 */
private fun Int.statusImageRes(): Int? {
    return when (this) {
        0 -> R.drawable.approval
        1 -> R.drawable.pass_icon
        2 -> R.drawable.refuse_icon
        else -> null
    }
}

/**
 * code wins when it parses. Otherwise status is used, then 0. For example, {"status":"200"} gives
 * 200 through string parsing.
 */
private fun Map<String, Any?>.responseCode(): Int {
    return this["code"].asInt(this["status"].asInt())
}

private fun Map<String, Any?>.responseData(): Map<String, Any?>? {
    return this["data"].asMap()
}

/**
 * The first non-blank of msg, message and errMsg is used, otherwise the given default.
 */
private fun Map<String, Any?>.messageText(defaultMessage: String): String {
    return firstString("msg", "message", "errMsg").ifBlank { defaultMessage }
}

private fun Map<String, Any?>.mapValue(key: String): Map<String, Any?>? {
    return get(key).asMap()
}

/**
 * Blank values are skipped, numbers and booleans are stringified, and maps or lists read as "".
 * For example, {"name":"","nickname":"x"} gives "x".
 */
private fun Map<String, Any?>.firstString(vararg keys: String): String {
    return keys
        .asSequence()
        .map { this[it].asString() }
        .firstOrNull { it.isNotBlank() }
        .orEmpty()
}

/**
 * Long.MIN_VALUE marks a missing or unparsable key, so a real 0 still wins. {"id":0,"askoffId":5}
 * gives 0, and a decimal string such as "5.0" is skipped because toLongOrNull rejects it.
 */
private fun Map<String, Any?>.firstLong(vararg keys: String): Long {
    return keys
        .asSequence()
        .mapNotNull {
            this[it].asLong(Long.MIN_VALUE).takeIf { value -> value != Long.MIN_VALUE }
        }
        .firstOrNull() ?: 0L
}

/**
 * Same scheme as firstLong, with Int.MIN_VALUE as the marker and 0 when no key yields a value.
 */
private fun Map<String, Any?>.firstInt(vararg keys: String): Int {
    return keys
        .asSequence()
        .mapNotNull {
            this[it].asInt(Int.MIN_VALUE).takeIf { value -> value != Int.MIN_VALUE }
        }
        .firstOrNull() ?: 0
}

/**
 * NaN marks a missing or unparsable key. A present 0 is returned as found.
 */
private fun Map<String, Any?>.firstDouble(vararg keys: String): Double {
    return keys
        .asSequence()
        .mapNotNull {
            this[it].asDouble(Double.NaN).takeIf { value -> !value.isNaN() }
        }
        .firstOrNull() ?: 0.0
}

/**
 * Only keys that exist in the map take part. A present key whose value is null or an unrecognized
 * string yields false and still ends the search.
 */
private fun Map<String, Any?>.firstBooleanValue(vararg keys: String): Boolean {
    return keys
        .asSequence()
        .mapNotNull {
            if (!containsKey(it)) return@mapNotNull null
            this[it].asBoolean()
        }
        .firstOrNull() ?: false
}

/**
 * Map keys are stringified and their values normalized. A String is parsed as a JSON object, and
 * blank or invalid text gives null.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { it.key.toString() to normalizeJsonValue(it.value) }
        is JSONObject -> toMap()
        is String -> trim().takeIf { it.isNotEmpty() }?.let { raw ->
            runCatching { JSONObject(raw).toMap() }.getOrNull()
        }
        else -> null
    }
}

/**
 * Strips exactly one data wrapper. A value that is not a map, or a map whose data entry is null,
 * is returned unchanged.
 */
private fun Any?.unwrapData(): Any? {
    val map = asMap()
    return if (map != null && map["data"] != null) map["data"] else this
}

/**
 * Elements that are not map-like are dropped. Text that fails to parse as a JSON array, including
 * object text, gives an empty list.
 */
private fun Any?.asRecordList(): List<Map<String, Any?>> {
    return when (this) {
        is List<*> -> mapNotNull { it.asMap() }
        is JSONArray -> (0 until length()).mapNotNull { opt(it).asMap() }
        is String -> runCatching { JSONArray(this).asRecordList() }.getOrDefault(emptyList())
        is Map<*, *> -> listOfNotNull(asMap())
        is JSONObject -> listOf(toMap())
        else -> emptyList()
    }
}

/**
 * Converts the object recursively, so nested objects and arrays become maps and lists and
 * JSONObject.NULL becomes null.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val map = mutableMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        map[key] = normalizeJsonValue(opt(key))
    }
    return map
}

private fun JSONArray.toListValue(): List<Any?> {
    return (0 until length()).map { normalizeJsonValue(opt(it)) }
}

/**
 * Kotlin null and JSONObject.NULL both become null. Other values pass through unchanged.
 */
private fun normalizeJsonValue(value: Any?): Any? {
    return when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> value.toMap()
        is JSONArray -> value.toListValue()
        else -> value
    }
}

/**
 * Builds a new map with each value converted by toRouteSafeValue.
 */
private fun Map<String, Any?>.toRouteSafeMap(): Map<String, Any?> {
    return entries.associate { it.key to it.value.toRouteSafeValue() }
}

/**
 * Keeps strings, numbers and booleans, recurses into maps and lists, and turns any other object
 * into its toString text.
 */
private fun Any?.toRouteSafeValue(depth: Int = 0): Any? {
    // Past nesting depth 8, a value becomes asString, which gives "" for maps and lists. At depth
    // 9 only strings, numbers and booleans survive, as text.
    if (depth > 8) return asString()
    val normalized = normalizeJsonValue(this) ?: return null
    return when (normalized) {
        is String, is Number, is Boolean -> normalized
        is Map<*, *> -> normalized.entries.associate { it.key.toString() to it.value.toRouteSafeValue(depth + 1) }
        is List<*> -> normalized.map { it.toRouteSafeValue(depth + 1) }
        else -> normalized.toString()
    }
}

/**
 * Null, maps, lists and other objects return defaultValue.
 */
private fun Any?.asString(defaultValue: String = ""): String {
    return when (this) {
        is String -> this
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}

/**
 * Numbers truncate toward zero, so 3.9 gives 3. Booleans give 1 or 0, and unparsable strings give
 * defaultValue.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> toLongOrNull() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

private fun Any?.asInt(defaultValue: Int = 0): Int {
    return when (this) {
        is Number -> toInt()
        is String -> toIntOrNull() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

private fun Any?.asDouble(defaultValue: Double = 0.0): Double {
    return when (this) {
        is Number -> toDouble()
        is String -> toDoubleOrNull() ?: defaultValue
        is Boolean -> if (this) 1.0 else 0.0
        else -> defaultValue
    }
}

/**
 * Strings are trimmed and lowercased, so " TRUE" gives true and "yes" gives defaultValue. Numbers
 * are truncated to Int first, so 0.5 gives false.
 */
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> when (trim().lowercase()) {
            "1", "true" -> true
            "0", "false", "" -> false
            else -> defaultValue
        }
        else -> defaultValue
    }
}
