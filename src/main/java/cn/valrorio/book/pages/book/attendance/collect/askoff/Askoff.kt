/*
 * Shows a paged, pull-to-refresh list of leave records for the target id read from params, and
 * opens an approval route when a card is tapped. Each of the four other public composables
 * delegates to BookAttendanceCollectAskoffAskoffPage, which holds the list state and starts loads
 * from two places: a refresh when params change or the user pulls down, and a next page when a
 * scroll watcher sees the footer. Both paths go through loadData, which blocks overlapping loads,
 * fetches a page on the IO dispatcher through requestCollectAskoffRecords, and replaces or merges
 * the list. The remaining helpers turn loosely typed maps or JSON into CollectAskoffRecord values
 * with tolerant key lookups.
 */
package cn.valrorio.book.pages.book.attendance.collect.askoff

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
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger

import kotlin.math.floor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Endpoint passed to httpManager.post in requestCollectAskoffRecords together with the request
 * map.
 */
private const val API_GET_ASKOFF = "attendance/get/askoff?"

/**
 * Route handed to onNavigate when a card is tapped, together with the record's raw map and its
 * groupId.
 */
private const val APPROVAL_ROUTE = "pages/book/attendance/askoff/approval/approval"

/**
 * Number of silent retries loadData makes after a failed request, so one load makes at most three
 * attempts before a toast is shown.
 */
private const val MAX_RETRY_COUNT = 2

/**
 * Sent to the server as the page size, and also drives paging: loadData derives the next page
 * number from the list size and treats a shorter page as the last one.
 */
private const val PAGE_SIZE = 10

/**
 * 汇总管理：请假记录。
 */
@Composable
fun Askoff(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Passes every argument through unchanged to the page composable, as each of the other entry
    // points does.
    BookAttendanceCollectAskoffAskoffPage(
        params = params,
        modifier = modifier,
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

/**
 * 汇总管理：请假记录。
 */
@Composable
fun CollectAskoffPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookAttendanceCollectAskoffAskoffPage(
        params = params,
        modifier = modifier,
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

@Composable
fun AttendanceCollectAskoffAskoffPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookAttendanceCollectAskoffAskoffPage(
        params = params,
        modifier = modifier,
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

@Composable
fun CashbookAttendanceCollectAskoffAskoffPageBuilder(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookAttendanceCollectAskoffAskoffPage(
        params = params,
        modifier = modifier,
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

/**
 * Keeps all list state in remembered state holders and passes them to the top-level loaders, which
 * write to them directly; the loaders therefore see and change the same values the UI reads.
 */
@Composable
fun BookAttendanceCollectAskoffAskoffPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val logger = remember { Logger("CollectAskoff") }
    val coroutineScope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Click handlers read this holder so they call the latest onNavigate passed in, even when the
    // item lambdas were built during an earlier composition.
    val currentOnNavigate = rememberUpdatedState(onNavigate)
    // Keyed on params so a new params map creates a fresh holder; firstLong yields 0 when targetId
    // is missing or unparseable.
    val targetId = remember(params) {
        androidx.compose.runtime.mutableStateOf(firstLong(params, "targetId"))
    }
    val recordList = remember {
        androidx.compose.runtime.mutableStateOf(emptyList<CollectAskoffRecord>())
    }
    val noMore = remember { androidx.compose.runtime.mutableStateOf(false) }
    // Footer status: 0 while more may load, 1 once the end is reached, 2 after a load failed past
    // its retries. It starts at 1, and the params effect sets it to 0 before the first load.
    val loadMoreStatus = remember {
        androidx.compose.runtime.mutableIntStateOf(1)
    }
    // Stays false until the first load finishes, by success or failure, so the empty state shows
    // the loading image instead of the no-data image until then.
    val initialized = remember { androidx.compose.runtime.mutableStateOf(false) }
    val isLoading = remember { androidx.compose.runtime.mutableStateOf(false) }
    val isRefreshing = remember { androidx.compose.runtime.mutableStateOf(false) }
    // Counts consecutive failed attempts of the current load; loadData resets it to 0 on success
    // and when it gives up.
    val errIndex = remember { androidx.compose.runtime.mutableIntStateOf(0) }
    // The offset is in pixels: the button appears once the first item has scrolled out or moved up
    // by at least 100 px, and it stays hidden while the list is empty.
    val showTop by remember {
        derivedStateOf {
            recordList.value.isNotEmpty() &&
                (listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset >= 100)
        }
    }
    // Jumps to the first item without animation.
    val scrollToTop: () -> Unit = {
        coroutineScope.launch { listState.scrollToItem(0) }
    }

    // Runs on first composition and again whenever params change; it clears the list, flags and
    // retry counter before the refresh, so no record from the previous target stays on screen
    // while the new one loads.
    LaunchedEffect(params) {
        targetId.value = firstLong(params, "targetId")
        recordList.value = emptyList()
        noMore.value = false
        loadMoreStatus.intValue = 0
        initialized.value = false
        errIndex.intValue = 0
        loadData(
            logger = logger,
            isLoading = isLoading,
            noMore = noMore,
            errIndex = errIndex,
            isRefreshing = isRefreshing,
            loadMoreStatus = loadMoreStatus,
            recordList = recordList,
            targetId = targetId,
            initialized = initialized,
            refresh = true,
        )
    }

    // The keys restart the scroll watcher whenever the list size or end-of-list flag changes. This
    // makes the bottom check run again even if the user has not scrolled since.
    LaunchedEffect(listState, recordList.value.size, noMore.value) {
        // Emits the last visible index and the total item count; with nothing laid out the index
        // falls back to 0. collectLatest cancels a check that is still running when a newer pair
        // arrives.
        snapshotFlow {
            val lastVisibleIndex = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            lastVisibleIndex to listState.layoutInfo.totalItemsCount
        }.collectLatest { (lastVisibleIndex, totalItems) ->
            loadMoreIfNeeded(
                lastVisibleIndex = lastVisibleIndex,
                totalItems = totalItems,
                logger = logger,
                isLoading = isLoading,
                noMore = noMore,
                errIndex = errIndex,
                isRefreshing = isRefreshing,
                loadMoreStatus = loadMoreStatus,
                recordList = recordList,
                targetId = targetId,
                initialized = initialized,
            )
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        contentAlignment = Alignment.TopStart,
    ) {
        // Pull-to-refresh runs the same refresh load as the params effect, in the remembered
        // scope, which is cancelled when this page leaves composition.
        Refresher(
            refreshing = isRefreshing.value,
            onRefresh = {
                coroutineScope.launch {
                    loadData(
                        logger = logger,
                        isLoading = isLoading,
                        noMore = noMore,
                        errIndex = errIndex,
                        isRefreshing = isRefreshing,
                        loadMoreStatus = loadMoreStatus,
                        recordList = recordList,
                        targetId = targetId,
                        initialized = initialized,
                        refresh = true,
                    )
                }
            },
            modifier = Modifier.fillMaxSize(),
        ) {
            // An empty list replaces the LazyColumn entirely, so the scroll watcher then reads an
            // empty layout.
            if (recordList.value.isEmpty()) {
                CollectAskoffEmptyState(
                    loading = isLoading.value || !initialized.value,
                )
            } else {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(colorResource(R.color.color_F0F0F0)),
                    state = listState,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The index is part of the key because the merge never deduplicates ids of 0
                    // or below, so several records can share an id.
                    itemsIndexed(
                        items = recordList.value,
                        key = { index, item -> "${item.id}_$index" },
                    ) { _, item ->
                        CollectAskoffCard(
                            record = item,
                            onClick = {
                                currentOnNavigate.value(
                                    APPROVAL_ROUTE,
                                    mapOf(
                                        "askoff" to item.raw,
                                        "groupId" to firstLong(item.raw, "groupId"),
                                    ),
                                )
                            },
                        )
                    }
                    // The footer is the last list item; loadMoreIfNeeded relies on it to detect
                    // that the bottom was reached.
                    item {
                        CollectAskoffFooter(loadMoreStatus.intValue)
                    }
                }
            }
        }

        // Drawn after the Refresher inside the Box, so the button sits above the list at the
        // bottom end.
        if (showTop) {
            Image(
                painter = painterResource(R.drawable.totop),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 10.dp, bottom = 70.dp)
                    .size(43.dp)
                    .clip(CircleShape)
                    .clickable(onClick = scrollToTop),
                contentScale = ContentScale.Fit,
            )
        }
    }
}

/**
 * Centred placeholder showing the loading drawable while a load is pending or nothing has loaded
 * yet, and the no-data drawable otherwise, each with its own size and bottom padding.
 */
@Composable
private fun CollectAskoffEmptyState(loading: Boolean) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(if (loading) R.drawable.loading2 else R.drawable.no_info),
            contentDescription = null,
            modifier = if (loading) {
                Modifier
                    .padding(bottom = 120.dp)
                    .size(90.dp, 60.dp)
            } else {
                Modifier
                    .padding(bottom = 150.dp)
                    .size(100.dp)
            },
            contentScale = ContentScale.Fit,
        )
    }
}

/**
 * Lays out one record: portrait, name and phone on the left, the day count on the right, and the
 * date range below. A status badge is drawn over the centre of the card for statuses 0 to 2.
 */
@Composable
internal fun CollectAskoffCard(
    record: CollectAskoffRecord,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.color_FFFFFF))
                .padding(top = 10.dp, bottom = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.End,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    CollectAskoffPortrait(
                        portrait = record.asker.portrait,
                        modifier = Modifier.padding(start = 15.dp, end = 8.dp),
                    )
                    Column(horizontalAlignment = Alignment.Start) {
                        Text(
                            text = record.asker.name,
                            color = colorResource(R.color.color_000000),
                            fontSize = displayService.getFontSize(15f).sp,
                            fontWeight = FontWeight.Bold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                        Text(
                            text = record.asker.phone,
                            color = colorResource(R.color.color_A9A9A9),
                            fontSize = displayService.getFontSize(13f).sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                }
                Row(
                    modifier = Modifier.padding(end = 15.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Column(
                        modifier = Modifier.padding(end = 10.dp),
                        horizontalAlignment = Alignment.End,
                    ) {
                        Text(
                            text = "请假",
                            color = colorResource(R.color.color_000000),
                            fontSize = displayService.getFontSize(14f).sp,
                        )
                        // daysText drops the fraction for whole-day values, so 2.0 shows as 2 and
                        // 1.5 stays 1.5.
                        Text(
                            text = "${daysText(record)}天",
                            color = colorResource(R.color.color_C40000),
                            fontSize = displayService.getFontSize(15f).sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    Icon(
                        symbol = "\uEAC3",
                        iconSize = 13f,
                        iconColor = colorResource(R.color.color_A9A9A9),
                    )
                }
            }
            Text(
                text = "${record.startDate} ~ ${record.endDate}",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 15.dp, top = 4.dp, end = 32.dp),
                color = colorResource(R.color.color_A9A9A9),
                fontSize = displayService.getFontSize(14f).sp,
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // Drawn after the Column, so the badge overlays the text at the Box's centre; other status
        // values draw nothing.
        statusImageRes(record)?.let { imageRes ->
            Image(
                painter = painterResource(imageRes),
                contentDescription = null,
                modifier = Modifier.size(60.dp),
                contentScale = ContentScale.Fit,
            )
        }
    }
}

/**
 * Builds a 40 dp avatar: a backdrop image, then a 37 dp round picture on top. A blank portrait
 * shows the default drawable, and any other value loads a remote thumbnail.
 */
@Composable
private fun CollectAskoffPortrait(
    portrait: String,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier.size(40.dp),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(R.drawable.portrait_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
        )
        if (portrait.isBlank()) {
            Image(
                painter = painterResource(R.drawable.default_portrait),
                contentDescription = null,
                modifier = Modifier
                    .size(37.dp)
                    .clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
        } else {
            // A corner radius of half the 37 dp size makes the thumbnail round, matching the
            // clipped default image.
            ImageThumb(
                src = portrait,
                imageWidth = 37.dp,
                imageHeight = 37.dp,
                imageBorderRadius = 18.5.dp,
                objectFit = ContentScale.Crop,
            )
        }
    }
}

@Composable
private fun CollectAskoffFooter(loadMoreStatus: Int) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp)
            .padding(top = 20.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Status 1 means the end of the list was reached and shows the end-of-list text. Any other
        // value shows the loading text.
        Text(
            text = if (loadMoreStatus != 1) "正在拼命拉取..." else "-- 没有更多了 --",
            color = colorResource(R.color.color_C4C4C4),
            fontSize = displayService.getFontSize(14f).sp,
        )
    }
}

/**
 * Loads page 1 for a refresh or the next page otherwise, replaces or merges the list, updates
 * noMore and the footer status, and retries itself on failure. A call returns at once while
 * another load holds isLoading, and a page load returns once noMore is set. A refresh clears
 * noMore first, so pulling down can reload after the end was reached.
 */
private suspend fun loadData(
    logger: Logger,
    isLoading: androidx.compose.runtime.MutableState<Boolean>,
    noMore: androidx.compose.runtime.MutableState<Boolean>,
    errIndex: androidx.compose.runtime.MutableIntState,
    isRefreshing: androidx.compose.runtime.MutableState<Boolean>,
    loadMoreStatus: androidx.compose.runtime.MutableIntState,
    recordList: androidx.compose.runtime.MutableState<List<CollectAskoffRecord>>,
    targetId: androidx.compose.runtime.MutableState<Long>,
    initialized: androidx.compose.runtime.MutableState<Boolean>,
    refresh: Boolean = false,
) {
    if (isLoading.value) return
    if (!refresh && noMore.value) return

    // isLoading is raised on every attempt, a silent retry included.
    isLoading.value = true
    // The refresh indicator shows only for refresh loads; a page load lowers it.
    isRefreshing.value = refresh
    loadMoreStatus.intValue = 0
    if (refresh) noMore.value = false

    try {
        // The page number comes from the number of records held, for example 20 records give page
        // 3; a refresh always asks for page 1.
        val nextPage = if (refresh) 1 else recordList.value.size / PAGE_SIZE + 1
        // The request runs on the IO dispatcher, and the state writes after it happen back in the
        // caller's context.
        val result = withContext(Dispatchers.IO) {
            requestCollectAskoffRecords(targetId = targetId.value, page = nextPage)
        }
        recordList.value = if (refresh) {
            result.list
        } else {
            mergeCollectAskoffRecords(recordList.value, result.list)
        }
        // A short page ends paging: 7 results set noMore, while exactly 10 leave it false, so a
        // list that ends on a full page takes one more request that returns nothing.
        noMore.value = result.list.size < PAGE_SIZE
        // The finally block overwrites this value with 1 or 0, chosen from noMore.
        loadMoreStatus.intValue = 1
        initialized.value = true
        errIndex.intValue = 0
    } catch (error: Exception) {
        val failureMessage = error.message
        logger.error("[CollectAskoff] loadData error", failureMessage.orEmpty())
        // Trace with the limit of 2: the first failure raises the counter to 1 and retries, the
        // second raises it to 2 and retries, and the third gives 3, which exceeds the limit, so
        // the third failed attempt shows the toast.
        val nextErrIndex = errIndex.intValue + 1
        // 静默重试，超过次数后再提示
        if (nextErrIndex <= MAX_RETRY_COUNT) {
            errIndex.intValue = nextErrIndex
            delay(500)
            // Both flags are lowered before the recursive call because loadData returns at once
            // while isLoading is true.
            isLoading.value = false
            isRefreshing.value = false
            loadData(
                logger = logger,
                isLoading = isLoading,
                noMore = noMore,
                errIndex = errIndex,
                isRefreshing = isRefreshing,
                loadMoreStatus = loadMoreStatus,
                recordList = recordList,
                targetId = targetId,
                initialized = initialized,
                refresh = refresh,
            )
            // The finally block of this attempt still runs after the retry returns, so the flags
            // end lowered and the footer status ends as the retry left it.
            return
        }
        // Resetting the counter gives the next load the full retry allowance. The toast uses the
        // exception message when it is not blank, and the fixed text otherwise.
        errIndex.intValue = 0
        loadMoreStatus.intValue = 2
        Uni.showToast(failureMessage?.takeIf { it.isNotBlank() } ?: "查询请假记录失败")
    } finally {
        // Runs on success, on giving up and after a retry returns. initialized therefore ends true
        // even when nothing loaded, and the empty state switches to the no-data image.
        initialized.value = true
        isLoading.value = false
        isRefreshing.value = false
        // Only a failure status is kept; otherwise the footer reads 1 when noMore is set and 0
        // when more may come.
        if (loadMoreStatus.intValue != 2) {
            loadMoreStatus.intValue = if (noMore.value) 1 else 0
        }
    }
}

/**
 * Called by the scroll watcher for each new layout pair and only ever starts a page load, never a
 * refresh. With an empty layout, index 0 is compared against a count of 0, which passes the bottom
 * check.
 */
private suspend fun loadMoreIfNeeded(
    lastVisibleIndex: Int,
    totalItems: Int,
    logger: Logger,
    isLoading: androidx.compose.runtime.MutableState<Boolean>,
    noMore: androidx.compose.runtime.MutableState<Boolean>,
    errIndex: androidx.compose.runtime.MutableIntState,
    isRefreshing: androidx.compose.runtime.MutableState<Boolean>,
    loadMoreStatus: androidx.compose.runtime.MutableIntState,
    recordList: androidx.compose.runtime.MutableState<List<CollectAskoffRecord>>,
    targetId: androidx.compose.runtime.MutableState<Long>,
    initialized: androidx.compose.runtime.MutableState<Boolean>,
) {
    // totalItems counts the footer item, so reaching the footer (the last index) starts the next
    // page. After a failed load (status 2) no page is started here until a new load begins.
    if (lastVisibleIndex >= totalItems - 1 && !noMore.value && !isLoading.value &&
        loadMoreStatus.intValue != 2
    ) {
        loadData(
            logger = logger,
            isLoading = isLoading,
            noMore = noMore,
            errIndex = errIndex,
            isRefreshing = isRefreshing,
            loadMoreStatus = loadMoreStatus,
            recordList = recordList,
            targetId = targetId,
            initialized = initialized,
        )
    }
}

/**
 * Posts one page request for the current user and book and returns the parsed records. When userId
 * or bookId is not positive, it returns an empty page without a request; loadData takes that as
 * success and marks the end. A code other than 200 throws through error() with the server message,
 * which loadData catches to retry or show.
 */
private suspend fun requestCollectAskoffRecords(
    targetId: Long,
    page: Int,
): CollectAskoffPageResult {
    val userId = userService.getUser().userId
    val bookId = bookService.getBookId()
    if (userId <= 0L || bookId <= 0L) {
        return CollectAskoffPageResult()
    }

    val body = httpManager.post<Map<String, Any?>>(
        API_GET_ASKOFF,
        mapOf(
            "userId" to userId,
            "bookId" to bookId,
            "askId" to targetId,
            "isAll" to false,
            "currentPage" to page,
            "pageSize" to PAGE_SIZE,
        ),
    )
    if (responseCode(body) != 200) {
        error(messageText(body, "查询请假记录失败"))
    }

    // A missing or non-map data field, or a missing list, yields an empty page rather than an
    // error.
    val data = asMap(body["data"])
    val list = asRecordList(data?.get("list")).map { it.toCollectAskoffRecord() }
    return CollectAskoffPageResult(list = list)
}

/**
 * Keeps the current order and appends new records; an incoming record whose positive id is already
 * held replaces that entry in place. For example, current ids [5, 6] and incoming [6, 7, 0] give
 * [5, 6 (new copy), 7, 0], and a second 0 would be appended again.
 */
private fun mergeCollectAskoffRecords(
    current: List<CollectAskoffRecord>,
    incoming: List<CollectAskoffRecord>,
): List<CollectAskoffRecord> {
    val result = current.toMutableList()
    incoming.forEach { item ->
        val existingIndex = result.indexOfFirst { it.id == item.id && it.id > 0L }
        if (existingIndex >= 0) {
            result[existingIndex] = item
        } else {
            result.add(item)
        }
    }
    return result
}

/**
 * Maps one response entry, trying alternative keys for each field; missing fields become empty
 * strings or zero. raw keeps the whole normalized entry, so the approval route receives every
 * field, not only the ones read here.
 */
private fun Map<String, Any?>.toCollectAskoffRecord(): CollectAskoffRecord {
    val asker = asMap(this["asker"]).orEmpty()
    // portrait is tried alone first, then portraitUrl and avatar, so a blank portrait falls
    // through to the others.
    val portrait = firstString(asker, "portrait").ifBlank {
        firstString(asker, "portraitUrl", "avatar")
    }
    return CollectAskoffRecord(
        id = firstLong(this, "id", "askoffId"),
        asker = CollectAskoffUser(
            userId = firstLong(asker, "userId", "id"),
            name = firstString(asker, "name", "nickname", "userName"),
            portrait = portrait,
            phone = firstString(asker, "phone", "mobile"),
        ),
        days = firstDouble(this, "days"),
        startDate = firstString(this, "startDate"),
        endDate = firstString(this, "endDate"),
        status = firstInt(this, "status"),
        raw = this,
    )
}

/**
 * Values within 0.0001 above their floor print as whole numbers, so 2.00005 shows 2. Values just
 * below a whole number, such as 1.99999, keep their fraction because floor gives 1.
 */
private fun daysText(record: CollectAskoffRecord): String {
    val roundedDays = floor(record.days)
    return if (kotlin.math.abs(record.days - roundedDays) < 0.0001) {
        roundedDays.toLong().toString()
    } else {
        record.days.toString()
    }
}

/**
 * Maps status 0, 1 and 2 to badge drawables; null means no badge.
 */
private fun statusImageRes(record: CollectAskoffRecord): Int? {
    return when (record.status) {
        0 -> R.drawable.approval
        1 -> R.drawable.pass_icon
        2 -> R.drawable.refuse_icon
        else -> null
    }
}

/**
 * Reads code, then falls back to status when code is absent or not numeric, and to 0 when neither
 * is usable. Numbers are truncated to Int, so a code of 200.0 counts as 200.
 */
private fun responseCode(body: Map<String, Any?>): Int {
    return asInt(body["code"], asInt(body["status"], 0))
}

/**
 * Blank messages count as missing, so the first non-blank of msg, message and errMsg wins, and the
 * fallback applies when none has text.
 */
private fun messageText(body: Map<String, Any?>, fallback: String): String {
    return firstString(body, "msg", "message", "errMsg").ifBlank { fallback }
}

/**
 * Blank values are skipped like missing ones. Numbers and booleans count as text, so a numeric
 * name becomes its string form.
 */
private fun firstString(map: Map<String, Any?>, vararg keys: String): String {
    for (key in keys) {
        val value = asString(map[key])
        if (value.isNotBlank()) return value
    }
    return ""
}

/**
 * Long.MIN_VALUE marks a key as absent or unparseable, so the next key is tried; a value that
 * really equals Long.MIN_VALUE is skipped the same way. For example, the string 12 gives 12, abc
 * falls through, and with no usable key the result is 0.
 */
private fun firstLong(map: Map<String, Any?>, vararg keys: String): Long {
    for (key in keys) {
        val value = asLong(map[key], Long.MIN_VALUE)
        if (value != Long.MIN_VALUE) return value
    }
    return 0L
}

/**
 * Uses the same sentinel scheme as firstLong with Int.MIN_VALUE, so a Double such as 1.9 is
 * truncated to 1.
 */
private fun firstInt(map: Map<String, Any?>, vararg keys: String): Int {
    for (key in keys) {
        val value = asInt(map[key], Int.MIN_VALUE)
        if (value != Int.MIN_VALUE) return value
    }
    return 0
}

/**
 * NaN marks a missing key here, so a stored NaN is also skipped; the result is 0.0 when no key
 * gives a number.
 */
private fun firstDouble(map: Map<String, Any?>, vararg keys: String): Double {
    for (key in keys) {
        val value = asDouble(map[key], Double.NaN)
        if (!value.isNaN()) return value
    }
    return 0.0
}

private fun unwrapData(value: Any?): Any? {
    val map = asMap(value)
    return if (map != null && map["data"] != null) map["data"] else value
}

/**
 * Normalizes any map-like value to string keys: map keys go through toString, a JSONObject is
 * converted, and a string is parsed as a JSON object. Blank strings, parse failures and other
 * types give null.
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> value.entries.associate { entry -> entry.key.toString() to normalizeJsonValue(entry.value) }
        is JSONObject -> value.toMapValue()
        is String -> {
            val text = value.trim()
            if (text.isEmpty()) {
                null
            } else {
                runCatching { JSONObject(text).toMapValue() }.getOrNull()
            }
        }
        else -> null
    }
}

/**
 * Accepts a list, a JSONArray, or a string that holds either an array or an object whose list
 * field holds the records. Elements that are not maps are dropped, and a parse failure or any
 * other type gives an empty list.
 */
private fun asRecordList(value: Any?): List<Map<String, Any?>> {
    return when (value) {
        is List<*> -> value.mapNotNull(::asMap)
        is JSONArray -> (0 until value.length()).mapNotNull { index -> asMap(value.opt(index)) }
        is String -> {
            val text = value.trim()
            if (text.isEmpty()) {
                emptyList()
            } else {
                runCatching {
                    if (text.startsWith("[")) {
                        asRecordList(JSONArray(text))
                    } else {
                        asRecordList(JSONObject(text).toMapValue()["list"])
                    }
                }.getOrDefault(emptyList())
            }
        }
        else -> emptyList()
    }
}

/**
 * Walks every key and converts nested values recursively, so the result holds only plain maps,
 * lists and scalars.
 */
private fun JSONObject.toMapValue(): Map<String, Any?> {
    return keys().asSequence().associateWith { key -> normalizeJsonValue(opt(key)) }
}

private fun JSONArray.toListValue(): List<Any?> {
    return (0 until length()).map { index -> normalizeJsonValue(opt(index)) }
}

/**
 * JSONObject.NULL becomes null, so callers see JSON nulls and absent fields alike; nested objects
 * and arrays are converted, and other values pass through unchanged.
 */
private fun normalizeJsonValue(value: Any?): Any? {
    return when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> value.toMapValue()
        is JSONArray -> value.toListValue()
        else -> value
    }
}

/**
 * Only strings, numbers and booleans produce text; null, maps and lists give the default.
 */
private fun asString(value: Any?, defaultValue: String = ""): String {
    return when (value) {
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> defaultValue
    }
}

/**
 * Numbers are truncated, so 3.7 becomes 3; unparseable strings give the default, and booleans map
 * to 1 and 0.
 */
private fun asLong(value: Any?, defaultValue: Long = 0L): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Applies the same conversions as asLong at Int width.
 */
private fun asInt(value: Any?, defaultValue: Int = 0): Int {
    return when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}

/**
 * String forms such as 1.5 parse to numbers, and booleans become 1.0 or 0.0.
 */
private fun asDouble(value: Any?, defaultValue: Double = 0.0): Double {
    return when (value) {
        is Number -> value.toDouble()
        is String -> value.toDoubleOrNull() ?: defaultValue
        is Boolean -> if (value) 1.0 else 0.0
        else -> defaultValue
    }
}
