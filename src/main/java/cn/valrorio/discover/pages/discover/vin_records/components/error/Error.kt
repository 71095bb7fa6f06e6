/*
 * Shows a paged list of error-correction records for the current user. load requests a page
 * through fetchVinErrorList, replaces or extends the list, and then advances page, so page always
 * holds the next page to ask for. Loading starts at composition, restarts from page one on each
 * error.reload event, and continues whenever the list cannot scroll further and the last page has
 * not been reached. isLoading gates every request, so at most one is in flight at a time.
 */
package cn.valrorio.discover.pages.discover.vin_records.components.error

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.LoadMore
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.services.httpManager
import cn.valrorio.discover.R
import cn.valrorio.discover.services.asBoolean
import cn.valrorio.discover.services.asInt
import cn.valrorio.discover.services.asMap
import cn.valrorio.discover.services.asRecordList
import cn.valrorio.discover.services.asString
import kotlinx.coroutines.launch

/**
 * Requested page size, also used by fetchVinErrorList to guess the last page when the response has
 * no page info.
 */
private const val PAGE_SIZE = 20

/** 纠错记录页：分页列出纠错申请，“error.reload” 事件后从第一页重载。 */
@Composable
fun ErrorRecord(
    params: Map<String, Any?> = mapOf(),
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val list = remember { mutableStateOf(emptyList<VinErrorItem>()) }
    val isLoading = remember { mutableStateOf(false) }
    val isLastPage = remember { mutableStateOf(false) }
    val page = remember { mutableStateOf(1) }
    val loadFailed = remember { mutableStateOf(false) }

    // reset = true starts over from page 1 and replaces the list; reset = false appends the page
    // held in page.
    fun load(reset: Boolean) {
        // A call made while a page is loading is dropped, not queued, so an error.reload during an
        // in-flight request does not restart the list.
        if (isLoading.value) return
        isLoading.value = true
        loadFailed.value = false
        if (reset) page.value = 1
        scope.launch {
            // page is read inside the coroutine after reset has set it to 1, so a reset always
            // requests page 1.
            runCatching { fetchVinErrorList(userService.runtimeUserId, page.value) }.onSuccess { result ->
                list.value = if (reset) result.list else list.value + result.list
                isLastPage.value = result.isLastPage
                // page only advances on success. A failed request leaves it unchanged, so the next
                // load asks for the same page again. For example, a reset fetches page 1 and
                // leaves page at 2, and the following load(false) fetches page 2.
                page.value += 1
                if (reset && list.value.isNotEmpty()) scrollToTop(listState)
            }.onFailure { loadFailed.value = true }
            // Cleared after both success and failure so later scroll or reload triggers are not
            // blocked.
            isLoading.value = false
        }
    }

    // Initial load, run once when the composable enters composition.
    LaunchedEffect(Unit) { load(true) }
    DisposableEffect(Unit) {
        // A DisposableEffect block must return a DisposableEffectResult, so ErrorReloadDisposable
        // wraps the value returned by EventUtil.on as that result.
        ErrorReloadDisposable(EventUtil.on("error.reload") { load(true) })
    }
    // Keyed on list size as well, so a page that still fits on screen triggers the next one. For
    // example, 5 short items leave canScrollForward false; after the append the size changes to
    // 25, the effect reruns and loads again if the list still cannot scroll.
    LaunchedEffect(listState.canScrollForward, list.value.size) {
        // The non-empty check keeps an empty or failed first load from looping here; the initial
        // load and reloads come only from the reset paths.
        if (list.value.isNotEmpty() && !listState.canScrollForward && !isLastPage.value) load(false)
    }

    Box(Modifier.fillMaxSize().background(colorResource(R.color.color_FFFFFF))) {
        // Placeholder only once loading has stopped with nothing to show; loadFailed picks the
        // failure text over the empty text.
        if (list.value.isEmpty() && !isLoading.value) {
            Text(
                text = if (loadFailed.value) "加载失败" else "暂无记录",
                fontSize = displayService.getFontSize(14f).sp,
                color = colorResource(R.color.color_A9A9A9),
                modifier = Modifier.align(Alignment.TopCenter).padding(top = 150.dp)
            )
        }
        LazyColumn(Modifier.fillMaxSize(), listState) {
            val items = list.value
            // Keys come from each item's stableKey through ItemKeyProvider; LazyColumn throws on
            // duplicate keys, so no two records may share one.
            items(
                count = items.size,
                key = ItemKeyProvider({ _, item -> item.stableKey }, items),
                contentType = ItemContentKeyProvider(items)
            ) { index -> ErrorItemContent(items, index, onNavigate) }
            // Always added after the records, even when the list is empty, with the current
            // loading and last-page flags.
            item { LoadMore(isLoading.value, isLastPage.value) }
        }
    }
}

/** 纠错记录条目：车架号、提交时间、车型与审核状态，失败时显示原因。 */
@Composable
internal fun ErrorRecordItem(item: VinErrorItem, onClick: () -> Unit) {
    // clickable comes before padding, so the whole padded area of the entry responds to taps.
    Column(Modifier.fillMaxWidth().clickable { onClick() }.padding(horizontal = 15.dp, vertical = 12.5.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = item.vin,
                fontSize = displayService.getFontSize(16f).sp,
                color = colorResource(R.color.color_A9A9A9),
                modifier = Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Text(text = item.createTime, fontSize = displayService.getFontSize(12f).sp, color = colorResource(R.color.color_A9A9A9))
        }
        Row(Modifier.padding(top = 5.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = item.carName,
                fontSize = displayService.getFontSize(13f).sp,
                color = colorResource(R.color.color_000000),
                modifier = Modifier.weight(1f).padding(end = 10.dp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // Status text is red only for the exact string "失败"; every other status is shown in
            // green.
            Text(
                text = item.status,
                fontSize = displayService.getFontSize(12f).sp,
                fontWeight = FontWeight.Bold,
                color = colorResource(if (item.status == "失败") R.color.color_C40000 else R.color.color_00B26A)
            )
        }
        // The reason line appears only for failed entries whose reason has non-whitespace text.
        if (item.status == "失败" && item.failReason.isNotBlank()) {
            Text(
                text = "原因：${item.failReason}",
                fontSize = displayService.getFontSize(12f).sp,
                color = colorResource(R.color.color_C40000),
                modifier = Modifier.padding(top = 5.dp)
            )
        }
    }
    // Emitted after the Column as a sibling, so it is drawn below each entry by the surrounding
    // layout.
    HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
}

private suspend fun fetchVinErrorList(userId: Long, currentPage: Int): VinErrorListResult {
    val response = httpManager.post<Map<String, Any?>>(
        "vin/get/errors",
        mapOf("userId" to userId, "currentPage" to currentPage, "pageSize" to PAGE_SIZE)
    )
    val data = response["data"]
    // Records come from data.list. When that yields nothing, data itself is read as a list, which
    // covers both response shapes.
    val records = data.asMap()?.get("list").asRecordList().ifEmpty { data.asRecordList() }
    return VinErrorListResult(
        list = records.map {
            // Positional arguments must stay in the order of VinErrorItem's parameters; the raw
            // record map is passed last.
            VinErrorItem(
                it["id"].asInt(), it["vin"].asString(), it["createTime"].asString(), it["pinpai"].asString(),
                it["chexi"].asString(), it["niankuan"].asString(), it["chexing"].asString(), it["status"].asString(),
                it["failReason"].asString(), it["img"].asString(), it
            )
        },
        isLastPage = data.asMap()?.get("pageInfo").asMap()?.get("isLastPage").asBoolean(records.size < PAGE_SIZE)
    )
}
