/*
 * Shows a searchable, paged list of VIN query records and, when one is tapped, hands it back to
 * the calling page. The composable keeps the list, search text, loading flag and last-page flag as
 * remembered MutableStates and passes them to plain functions that change them from coroutines
 * launched in the composition's scope. Data goes from fetchVinQueryList through
 * toVinQueryListResult and toVinQueryItem, and loadList then either replaces the list or merges
 * the new items into it. The next page number is worked out from the current list size, so the
 * list should only grow by server pages.
 */
package cn.valrorio.discover.pages.discover.vin_records.components.query

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import cn.valrorio.discover.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.LoadMore
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.discover.services.asBoolean
import cn.valrorio.discover.services.asInt
import cn.valrorio.discover.services.asMap
import cn.valrorio.discover.services.asRecordList
import cn.valrorio.discover.services.asString
import cn.valrorio.discover.services.responseCode
import java.net.URLEncoder
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Sent as the request pageSize, used to derive the next page number, and used as the fallback
 * last-page test when fewer rows than this come back.
 */
private const val PAGE_SIZE = 20
private val logger = Logger("DiscoverVinRecordsQuery")

/**
 * 讲解：查询记录页入口，支持搜索、分页与点击记录后返回。
 */
@Composable
fun QueryRecord(
    params: Map<String, Any?> = mapOf(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    // Passes all arguments through unchanged.
    VinRecordsQueryRecord(params, onBack, onNavigate)
}

/**
 * 讲解：查询结果页面。
 *
 */
@Composable
fun VinRecordsQueryRecord(
    params: Map<String, Any?> = mapOf(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    // Loads, scroll animations and the delayed back navigation all run in this scope, so they are
    // cancelled when this screen leaves composition.
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    val density = LocalDensity.current
    // The bottom navigation-bar inset, converted from pixels to dp, lifts the back-to-top button
    // above that bar.
    val statusBarHeight = with(density) { WindowInsets.navigationBars.getBottom(this).toDp() }

    var list = remember { mutableStateOf(emptyList<VinQueryItem>()) }
    // The search text starts from params["search"]. Typing only updates this state; the list
    // reloads only when the search is submitted.
    var search = remember { mutableStateOf(params["search"].asString()) }
    var isLoading = remember { mutableStateOf(false) }
    var isLastPage = remember { mutableStateOf(false) }

    // 【计算】是否显示回到顶部按钮
    val showBackToTop by remember { derivedStateOf { listState.firstVisibleItemIndex > 5 } }
    // 【计算】是否应该加载更多
    val shouldLoadMore by remember {
        // This recomputes whenever any state it reads changes, but the effect below restarts only
        // when the Boolean result flips. Example: with 20 items, a last visible index of 18 gives
        // 18 >= 18, which is true. An empty list never satisfies it, so the first page must come
        // from the initial LaunchedEffect.
        derivedStateOf {
            val hasList = list.value.isNotEmpty()
            val notLoading = !isLoading.value
            val notLastPage = !isLastPage.value
            val visible = listState.layoutInfo.visibleItemsInfo
            // The LoadMore footer sits at index list.size, so once the footer is visible the
            // threshold test also passes.
            val lastVisibleIndex = visible.lastOrNull()?.index ?: 0
            hasList && notLoading && notLastPage && lastVisibleIndex >= list.value.size - 2
        }
    }

    // 首次进入时加载第一页
    LaunchedEffect(Unit) { reloadList(scope, isLoading, list, listState, search, isLastPage) }
    // 滚动到列表末尾附近时加载下一页
    LaunchedEffect(shouldLoadMore) {
        // Runs only when the value becomes true. If a page finishes loading and the end of the
        // list is still in view, the value turns true again after isLoading clears, and the next
        // page is requested.
        if (shouldLoadMore) {
            loadList(scope, isLoading, list, listState, search, isLastPage, false)
        }
    }

    // The column holds the search bar and the list; the back-to-top button is layered on top of it
    // in the same Box.
    Box(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_FFFFFF))) {
        Column(Modifier.fillMaxSize()) {
            // 搜索输入框
            SearchInputBar(
                Modifier.padding(start = 15.dp, end = 15.dp, top = 5.dp, bottom = 5.dp),
                "搜索车型名称或车架号",
                search.value,
                inputBarHeight = 32f,
                inputBarBorderRadius = 32f,
                inputBarBackgroundColor = colorResource(R.color.color_F0F0F0),
                inputColor = colorResource(R.color.color_272727),
                placeholderColor = colorResource(R.color.color_8B8B8B),
                iconColor = colorResource(R.color.color_8B8B8B),
                enterKeyType = ImeAction.Search,
                onTextChange = { search.value = it },
                onTextSubmit = { submitSearch(scope, isLoading, list, listState, search, isLastPage) },
            )
            // 列表内容
            Box(Modifier.weight(1f)) {
                when {
                    // The empty state shows a spinner during a load and "no records" text
                    // otherwise, so a first load that fails ends on the empty text.
                    list.value.isEmpty() -> QueryEmptyView(isLoading.value)
                    else -> {
                        LazyColumn(Modifier.fillMaxSize(), listState) {
                            // When an item's stableKey is blank, the key falls back to one built
                            // from its position in the list.
                            itemsIndexed(
                                list.value,
                                key = { index, item ->
                                    item.stableKey.ifBlank { "vin-query-$index" }
                                }
                            ) { _, item ->
                                QueryRecordItem(item) { onClickItem(params, scope, onBack, item) }
                            }
                            // The footer is always the last item and receives the loading and
                            // last-page flags.
                            item { LoadMore(isLoading.value, isLastPage.value) }
                        }
                    }
                }
            }
        }

        // 回到顶部按钮
        if (showBackToTop) {
            // Appears once the first visible item index is past 5. Tapping it animates the list
            // back to item 0.
            Box(
                Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 10.dp, bottom = statusBarHeight + 70.dp)
                    .size(42.5.dp)
                    .shadow(5.dp,
                        CircleShape,
                        clip = false,
                        ambientColor = Color(0x1A000000),
                        spotColor = Color(0x1A000000))
                    .clip(CircleShape)
                    .background(colorResource(R.color.color_FFFFFF))
                    .clickable { scope.launch { listState.animateScrollToItem(0) } },
                contentAlignment = Alignment.Center
            ) { Icon("\ueab6", 20f, colorResource(R.color.color_8B8B8B)) }
        }
    }
}

/**
 * 讲解：查询结果空列表占位。
 *
 */
@Composable
private fun QueryEmptyView(isLoading: Boolean) {
    Column(
        Modifier.fillMaxSize().padding(top = 150.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        when {
            // The spinner takes the place of the empty text only while isLoading is true.
            isLoading -> CircularProgressIndicator(
                modifier = Modifier.size(34.dp),
                strokeWidth = 3.dp,
                color = colorResource(R.color.color_A9A9A9),
            )

            else -> Text(
                text = "暂无记录",
                fontSize = displayService.getFontSize(14f).sp,
                color = colorResource(R.color.color_A9A9A9),
            )
        }
    }
}

/**
 * 讲解：查询结果列表项。
 *
 */
@Composable
private fun QueryRecordItem(item: VinQueryItem, onClick: () -> Unit) {
    // The whole row, including its divider, is the click target.
    Column(Modifier.fillMaxWidth().clickable { onClick() }, Arrangement.Top, Alignment.Start) {
        // 内容区域
        Row(
            Modifier.fillMaxWidth().padding(top = 12.5.dp, bottom = 12.5.dp),
            Arrangement.Start,
            Alignment.CenterVertically
        ) {
            // 图标区域
            AsyncImage(
                model = if (item.img.isBlank()) R.drawable.empty_img else normalizeImageUrl(item.img),
                contentDescription = null,
                placeholder = painterResource(R.drawable.empty_img),
                error = painterResource(R.drawable.empty_img),
                modifier = Modifier.padding(start = 15.dp).size(width = 53.dp, height = 40.dp)
                    .clip(RoundedCornerShape(5.dp)),
                contentScale = ContentScale.Crop,
            )
            // 文本区域
            Column(
                Modifier.weight(1f).padding(start = 10.dp, end = 15.dp),
                Arrangement.Top,
                Alignment.Start
            ) {
                // 车架号
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Takes the remaining width and is cut to one line, so the date beside it
                    // keeps its full width.
                    Text(
                        text = item.vin,
                        fontSize = displayService.getFontSize(16f).sp,
                        lineHeight = displayService.getFontSize(18f).sp,
                        color = colorResource(R.color.color_A9A9A9),
                        modifier = Modifier.weight(1f),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    // 日期
                    Text(
                        text = formatVinQueryDate(item.createTime),
                        fontSize = displayService.getFontSize(12f).sp,
                        lineHeight = displayService.getFontSize(14f).sp,
                        color = colorResource(R.color.color_A9A9A9),
                        maxLines = 1,
                    )
                }
                Row(
                    Modifier.fillMaxWidth().padding(top = 5.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // 车型
                    Text(
                        text = item.carName,
                        fontSize = displayService.getFontSize(13f).sp,
                        lineHeight = displayService.getFontSize(15f).sp,
                        color = colorResource(R.color.color_000000),
                        modifier = Modifier.weight(1f).padding(end = 10.dp),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    // 结果状态
                    val isValid = item.chexing.isNotBlank()
                    // Success is judged only by a non-blank chexing. For example, a record with an
                    // empty chexing is shown as a failure in red.
                    Text(
                        text = if (isValid) "查询成功" else "查询失败",
                        fontSize = displayService.getFontSize(12f).sp,
                        lineHeight = displayService.getFontSize(14f).sp,
                        color = if (isValid) colorResource(R.color.color_00B26A) else colorResource(
                            R.color.color_C40000),
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                    )
                }
            }
        }
        // 底部线条
        HorizontalDivider(
            thickness = 0.5.dp,
            modifier = Modifier.padding(start = 78.dp),
            color = colorResource(R.color.color_DCDCDC)
        )
    }
}

/**
 * 讲解：重新加载第一页列表。
 *
 */
private fun reloadList(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    list: MutableState<List<VinQueryItem>>,
    listState: LazyListState,
    search: MutableState<String>,
    isLastPage: MutableState<Boolean>,
) {
    // reset = true requests page 1 and replaces the list instead of merging into it.
    loadList(scope, isLoading, list, listState, search, isLastPage, true)
}

/**
 * 讲解：提交搜索并回到第一页。
 *
 */
private fun submitSearch(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    list: MutableState<List<VinQueryItem>>,
    listState: LazyListState,
    search: MutableState<String>,
    isLastPage: MutableState<Boolean>,
) {
    // The keyboard is hidden first. The reload reads search.value when its coroutine runs.
    Uni.hideKeyboard()
    reloadList(scope, isLoading, list, listState, search, isLastPage)
}

/**
 * 讲解：加载查询记录分页数据。
 *
 */
private fun loadList(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    list: MutableState<List<VinQueryItem>>,
    listState: LazyListState,
    search: MutableState<String>,
    isLastPage: MutableState<Boolean>,
    reset: Boolean
) {
    // A call made while another load is in flight returns immediately. This applies to submitted
    // searches as well as page loads.
    if (isLoading.value) return
    // The flag is set synchronously, before anything is launched, so a repeated call and
    // shouldLoadMore see it at once.
    isLoading.value = true
    // Ceiling division gives the next page. With 20 items, 1 + (20 + 19) / 20 = 2; with 25 items,
    // 1 + 44 / 20 = 3, which moves past a partly filled page.
    val page = when {
        reset -> 1
        else -> 1 + (list.value.size + PAGE_SIZE - 1) / PAGE_SIZE
    }
    // Scrolls to the top only when there is something to scroll. This runs in its own coroutine,
    // alongside the fetch.
    if (reset && list.value.isNotEmpty()) {
        scope.launch { listState.animateScrollToItem(0) }
    }
    // runCatching catches anything fetchVinQueryList throws, including the error raised for a bad
    // response code.
    scope.launch {
        runCatching {
            fetchVinQueryList(userService.runtimeUserId, search.value, page)
        }.onSuccess { fetchResult ->
            list.value = when {
                reset -> fetchResult.list
                else -> mergeVinQueryItems(list.value, fetchResult.list)
            }
            isLastPage.value = fetchResult.isLastPage
        }.onFailure { error ->
            logger.error("[QueryRecord] fetchList error", error.message)
        }
        // Cleared after both success and failure, so another load can start. On failure the list
        // and isLastPage keep their old values.
        isLoading.value = false
    }
}

/**
 * 讲解：点击查询记录后发送结果事件并返回上一页。
 *
 */
private fun onClickItem(
    params: Map<String, Any?>,
    scope: CoroutineScope,
    onBack: () -> Unit,
    item: VinQueryItem
) {
    // The event name comes from params["resultEvent"] when it is non-blank, otherwise the default
    // name is used.
    val completeEvent = params["resultEvent"].asString().takeIf { it.isNotBlank() }
        ?: "car-details.reset"
    // The payload is whatever toCarResetPayload builds from the tapped item.
    EventUtil.fireSticky(completeEvent, item.toCarResetPayload())
    // Goes back after 1000 ms. Because this runs in the composition scope, onBack does not run if
    // the screen leaves composition first.
    scope.launch {
        // 延迟片刻后再返回
        delay(1000L)
        onBack()
    }
}

/**
 * 讲解：请求 VIN 查询记录列表并统一分页字段。
 *
 */
private suspend fun fetchVinQueryList(
    userId: Long,
    search: String,
    targetPage: Int
): VinQueryListResult {
    // The post runs on the IO dispatcher. Its body carries the user id, the search text, the
    // target page and PAGE_SIZE.
    val response = withContext(Dispatchers.IO) {
        httpManager.post<Map<String, Any?>>(
            url = "vin/get/records",
            data = mapOf(
                "userId" to userId,
                "search" to search,
                "currentPage" to targetPage,
                "pageSize" to PAGE_SIZE
            )
        )
    }
    val responseCode = response.responseCode()
    // Both 200 and 0 count as success. Any other code throws an IllegalStateException with the
    // server's msg, or the default text when msg is blank, and loadList catches and logs it.
    if (responseCode != 200 && responseCode != 0) {
        val errorMessage = response["msg"].asString().ifBlank { "获取查询记录失败" }
        error(errorMessage)
    }
    // 【判断】兼容数组或分页对象结构。
    return response["data"].toVinQueryListResult()
}

/**
 * 讲解：把服务端响应统一整理为列表和是否尾页。
 *
 */
private fun Any?.toVinQueryListResult(): VinQueryListResult {
    // A bare array is one page. Seven rows mean it is the last page; 20 rows mean more may follow.
    // An empty array falls through to the object case below.
    val directList = asRecordList()
    if (directList.isNotEmpty()) {
        return VinQueryListResult(
            list = directList.map { it.toVinQueryItem() },
            isLastPage = directList.size < PAGE_SIZE,
        )
    }
    // Data that is neither a non-empty record list nor a map produces a VinQueryListResult built
    // with its default arguments.
    val data = asMap() ?: return VinQueryListResult()
    val records = data["list"].asRecordList()
    val pageInfo = data["pageInfo"].asMap()
    return VinQueryListResult(
        list = records.map { it.toVinQueryItem() },
        isLastPage = pageInfo?.get("isLastPage").asBoolean(records.size < PAGE_SIZE),
    )
}

/**
 * 讲解：把 VIN 查询记录字段映射为查询列表模型。
 *
 */
private fun Map<String, Any?>.toVinQueryItem(): VinQueryItem {
    // Arguments are positional, so their order must match the parameter order of the VinQueryItem
    // constructor.
    return VinQueryItem(
        this["id"].asInt(),
        this["vin"].asString(),
        this["createTime"].asString(),
        this["pinpai"].asString(),
        this["chexi"].asString(),
        this["niankuan"].asString(),
        this["chexing"].asString(),
        this["zhidaojia"].asString(),
        this["pinpaiId"].asString(),
        this["chexiId"].asString(),
        this["chexingId"].asString(),
        this["img"].asString(),
    )
}

/**
 * 讲解：合并分页结果并按 ID 去重。
 *
 */
private fun mergeVinQueryItems(
    oldList: List<VinQueryItem>,
    newList: List<VinQueryItem>
): List<VinQueryItem> {
    // Items with a positive id replace any entry with the same id in place; items with an id of 0
    // or below are always appended. For example, old ids [1, 2] plus new ids [2, 3] give [1, the
    // new 2, 3].
    val merged = oldList.toMutableList()
    newList.forEach { item ->
        val index = merged.indexOfFirst { item.id > 0 && it.id == item.id }
        if (index >= 0) merged[index] = item else merged.add(item)
    }
    return merged
}

/**
 * 讲解：查询日期转成列表展示格式。
 *
 */
private fun formatVinQueryDate(createTime: String): String {
    // Takes createTime to be in the form "YYYY-MM-DD hh:mm:ss". Another year shows "YYYY/MM/DD",
    // another day this year shows "MM/DD", and today shows "hh:mm". The year and date checks match
    // anywhere in the string.
    if (createTime.isBlank()) return ""
    val today = LocalDate.now()
    val currentYear = "${today.year}"
    val currentDate = today.toString()
    return when {
        !createTime.contains(currentYear) -> createTime.substringBefore(" ").replace("-", "/")
        !createTime.contains(currentDate) -> createTime.substringBefore(" ").split("-")
            .takeIf { it.size >= 3 }
            ?.let { "${it[1]}/${it[2]}" } ?: createTime.substringBefore(" ")

        else -> createTime.substringAfter(" ", "").split(":").takeIf { it.size >= 2 }
            ?.let { "${it[0]}:${it[1]}" }.orEmpty()
    }
}

/**
 * 将后端返回的图片 URL 规范化，对其中的空白字符和中文做编码。
 */
private fun normalizeImageUrl(raw: String): String {
    // A blank input returns an empty string.
    if (raw.isBlank()) return ""
    val sb = StringBuilder(raw.length)
    var i = 0
    while (i < raw.length) {
        // The loop steps by code point, so characters outside the Basic Multilingual Plane, such
        // as Ext B, are encoded as one character and not as two surrogate halves.
        val cp = raw.codePointAt(i)
        val chunk = String(Character.toChars(cp))
        // 空白字符与中文走 UTF-8 百分号编码，空格编码为 %20
        if (Character.isWhitespace(cp) || isHanCodePoint(cp)) {
            // URLEncoder writes a space as "+", which is changed to "%20"; a Han character becomes
            // its UTF-8 bytes as %XX escapes. Every other character, including any '%' or '+'
            // already in the URL, is copied unchanged.
            sb.append(URLEncoder.encode(chunk, "UTF-8").replace("+", "%20"))
        } else {
            sb.append(chunk)
        }
        i += Character.charCount(cp)
    }
    return sb.toString()
}

/**
 * All ranges are inclusive. Code points above 0xFFFF arrive here whole, because the caller uses
 * codePointAt.
 */
private fun isHanCodePoint(codePoint: Int): Boolean {
    return (codePoint in 0x3400..0x4DBF) || // CJK Ext A
            (codePoint in 0x4E00..0x9FFF) || // CJK
            (codePoint in 0xF900..0xFAFF) || // CJK Compatibility
            (codePoint in 0x20000..0x2EBEF) || // CJK Ext B-F
            (codePoint in 0x2F800..0x2FA1F) || // CJK Compatibility Supplement
            (codePoint in 0x30000..0x323AF)  // CJK Ext G-H
}
