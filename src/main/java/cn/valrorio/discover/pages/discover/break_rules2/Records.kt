/*
 * Shows a searchable, paged list of violation-query history records with pull-to-refresh, endless
 * scrolling and a retry state for an empty list that failed to load. The page composable holds
 * every piece of list state in remembered MutableStates and passes them all to loadRules, which
 * fetches one page off the main thread and either replaces the rows or appends them through
 * mergeRows. The same key function drives both LazyColumn item keys and the merge de-duplication.
 * A tapped row goes to openRecord, which picks between the result route, a modal and a toast.
 */
package cn.valrorio.discover.pages.discover.break_rules2

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni
import cn.valrorio.discover.R
import cn.valrorio.discover.services.BreakRulesHistoryRecord
import cn.valrorio.discover.services.toRouteParams

import coil.compose.AsyncImage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.util.WeakHashMap

/**
 * Used to turn the number of rows held into the next page number; it must match the page size the
 * history source returns.
 */
private const val BREAK_RULES_HISTORY_PAGE_SIZE = 10
private const val BREAK_RULES_HISTORY_RESULT_ROUTE = "pages/discover/break-rules2/result"

// Keyword that the rows currently held in each records state were loaded with.
private val loadedKeywords = WeakHashMap<MutableState<List<BreakRulesHistoryRecord>>, String>()

@Composable
fun DiscoverBreakRules2RecordsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val searchValue = remember { mutableStateOf("") }
    val records = remember { mutableStateOf<List<BreakRulesHistoryRecord>>(emptyList()) }
    val isLoading = remember { mutableStateOf(false) }
    val isLastPage = remember { mutableStateOf(false) }
    val isRefreshing = remember { mutableStateOf(false) }
    val loadFailed = remember { mutableStateOf(false) }

    // Runs the first reset load on entry, and again whenever a different params map arrives.
    LaunchedEffect(params) {
        loadRules(scope, isLoading, isLastPage, records, isRefreshing, loadFailed, searchValue, listState, true)
    }

    // Loads the next page once the list is scrolled close to its end.
    LaunchedEffect(listState, records.value.size, isLastPage.value) {
        // Emits -1 while no item is laid out. The effect is keyed on the row count and isLastPage,
        // so the collector restarts after each page arrives and the new end of the list is checked
        // again.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
            .distinctUntilChanged()
            .collect { lastIndex ->
                val shouldLoadMore =
                    !isLoading.value &&
                        !isLastPage.value &&
                        lastIndex >= records.value.size - 2 &&
                        records.value.isNotEmpty()
                if (shouldLoadMore) {
                    // loadRules repeats these guards itself, so a second trigger before isLoading
                    // turns true is dropped there.
                    loadRules(
                        scope = scope,
                        isLoading = isLoading,
                        isLastPage = isLastPage,
                        records = records,
                        isRefreshing = isRefreshing,
                        loadFailed = loadFailed,
                        searchValue = searchValue,
                        listState = listState,
                        reset = false,
                    )
                }
            }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0))
            .navigationBarsPadding(),
    ) {
        NavBar(title = "查询记录", onBackClick = onBack)

        SearchInputBar(
            modifier = Modifier.padding(horizontal = 15.dp, vertical = 10.dp),
            placeholder = "快速搜索",
            text = searchValue.value,
            inputBarHeight = 36f,
            inputBarBorderRadius = 36f,
            inputBarBackgroundColor = colorResource(R.color.color_FFFFFF),
            enterKeyType = ImeAction.Search,
            onTextChange = { searchValue.value = it },
            onTextSubmit = {
                submitSearch(scope, isLoading, isLastPage, records, isRefreshing, loadFailed, searchValue, listState)
            },
        )

        // Takes all the height left under the search bar, so both the empty state and the list
        // fill the rest of the screen.
        Box(modifier = Modifier.weight(1f)) {
            // An empty list shows EmptyRules instead of the Refresher, so pull-to-refresh only
            // exists once rows are present; the retry link covers the empty case.
            if (records.value.isEmpty()) {
                EmptyRules(
                    isLoading = isLoading.value,
                    loadFailed = loadFailed.value,
                    onRetry = {
                        loadRules(scope, isLoading, isLastPage, records, isRefreshing, loadFailed, searchValue, listState, true)
                    },
                )
            } else {
                // Only this path passes refreshing = true. The indicator flag is cleared when the
                // request finishes, whether it succeeds or fails.
                Refresher(
                    refreshing = isRefreshing.value,
                    onRefresh = {
                        loadRules(
                            scope = scope,
                            isLoading = isLoading,
                            isLastPage = isLastPage,
                            records = records,
                            isRefreshing = isRefreshing,
                            loadFailed = loadFailed,
                            searchValue = searchValue,
                            listState = listState,
                            reset = true,
                            refreshing = true,
                        )
                    },
                    modifier = Modifier.fillMaxSize(),
                ) {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                        contentPadding = PaddingValues(start = 15.dp, end = 15.dp, bottom = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Keys come from recordStableKey, the same function mergeRows uses to drop
                        // duplicates. This keeps keys unique, which LazyColumn requires.
                        items(
                            count = records.value.size,
                            key = { index -> recordStableKey(records.value[index], index) },
                        ) { index ->
                            RuleListItem(
                                item = records.value[index],
                                onClick = { openRecord(onNavigate, records.value[index]) },
                            )
                        }
                        // The footer is one extra item after the rows, at index records.size,
                        // which the scroll check above counts on.
                        item {
                            ListFooter(isLoading = isLoading.value, isLastPage = isLastPage.value)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Starts one page request and writes the outcome back into the shared states. reset = true loads
 * page 1 with the current search text and replaces the rows. reset = false appends the next page
 * under the keyword the current rows were loaded with.
 */
internal fun loadRules(
    scope: kotlinx.coroutines.CoroutineScope,
    isLoading: MutableState<Boolean>,
    isLastPage: MutableState<Boolean>,
    records: MutableState<List<BreakRulesHistoryRecord>>,
    isRefreshing: MutableState<Boolean>,
    loadFailed: MutableState<Boolean>,
    searchValue: MutableState<String>,
    listState: LazyListState,
    reset: Boolean,
    refreshing: Boolean = false,
) {
    // Any call is ignored while a request is in flight, including a refresh. An append is also
    // ignored on the last page or when there are no rows to continue from.
    if (isLoading.value || (!reset && (isLastPage.value || records.value.isEmpty()))) {
        return
    }
    // These flags are set synchronously before the coroutine starts, so a call that arrives next
    // sees isLoading and returns early.
    isLoading.value = true
    isRefreshing.value = refreshing
    loadFailed.value = false
    // For example, 23 rows gives (23 + 9) / 10 = 3, so page 4 is requested, and 20 rows gives page
    // 3. A partly filled page is not fetched again.
    val nextPage = if (reset) 1 else ((records.value.size + BREAK_RULES_HISTORY_PAGE_SIZE - 1) / BREAK_RULES_HISTORY_PAGE_SIZE) + 1
    // The keyword is captured before launching, so text typed while a request runs applies only to
    // the next search or refresh; appends reuse the keyword of the rows already held.
    val currentKeyword = if (reset) searchValue.value.trim() else loadedKeywords[records] ?: searchValue.value.trim()
    // Runs in the composition's scope. Only the fetch moves to the IO dispatcher, so the state
    // writes below happen back on the calling context.
    scope.launch {
        val result = withContext(Dispatchers.IO) {
            fetchHistoryResponse(currentKeyword, nextPage)
        }
        // Both flags are cleared before the result is checked, so a failure also stops the
        // spinners.
        isLoading.value = false
        isRefreshing.value = false
        if (!result.success) {
            // The failure view only replaces the screen when nothing is shown. With rows already
            // present they stay visible, and only the toast reports the error.
            loadFailed.value = records.value.isEmpty()
            Uni.showFailToast(if (result.message.isNullOrBlank()) "查询记录获取失败" else result.message)
            return@launch
        }
        if (reset) {
            // The keyword is stored only after a successful reset, so later appends keep matching
            // the rows on screen even if the search box has changed since.
            loadedKeywords[records] = currentKeyword
        }
        records.value = if (reset) {
            result.records
        } else {
            mergeRows(records.value, result.records)
        }
        // Taken from the response as it stands; this stops further appends and switches the footer
        // text.
        isLastPage.value = result.isLastPage
        if (reset && records.value.isNotEmpty()) {
            // Returns to the top after a new search or refresh. This only happens when rows came
            // back, since scrolling an empty list is pointless.
            listState.scrollToItem(0)
        }
    }
}

/**
 * Closes the soft keyboard and then runs a reset load with the trimmed search text.
 */
private fun submitSearch(
    scope: kotlinx.coroutines.CoroutineScope,
    isLoading: MutableState<Boolean>,
    isLastPage: MutableState<Boolean>,
    records: MutableState<List<BreakRulesHistoryRecord>>,
    isRefreshing: MutableState<Boolean>,
    loadFailed: MutableState<Boolean>,
    searchValue: MutableState<String>,
    listState: LazyListState,
) {
    Uni.hideKeyboard()
    loadRules(scope, isLoading, isLastPage, records, isRefreshing, loadFailed, searchValue, listState, true)
}

/**
 * A row counts as successful when it has a result object and either resultStatus is 200 or the
 * status text equals the success label; RuleListItem uses the same test for its colour. Status 217
 * shows the row's message in a modal, with a fallback text if the message is blank. Everything
 * else shows a failure toast.
 */
internal fun openRecord(
    onNavigate: (String, Map<String, Any>) -> Unit,
    item: BreakRulesHistoryRecord,
) {
    val result = item.result
    if (result != null && (item.resultStatus == 200 || item.status == "查询成功")) {
        onNavigate(BREAK_RULES_HISTORY_RESULT_ROUTE, result.toRouteParams())
        return
    }
    if (item.resultStatus == 217) {
        Uni.showModal(
            title = "违章信息",
            content = if (item.resultMessage.isNullOrBlank()) "暂无可查看的违章信息" else item.resultMessage.orEmpty(),
            showCancel = false,
        )
        return
    }
    Uni.showToast("查询失败")
}

/**
 * Three states: a spinner while loading, a failure message with a retry link, or a plain empty
 * message.
 */
@Composable
private fun EmptyRules(
    isLoading: Boolean,
    loadFailed: Boolean,
    onRetry: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(top = 90.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(32.dp),
                color = colorResource(R.color.color_C40000),
                strokeWidth = 3.dp,
            )
            Text(
                text = "正在加载查询记录...",
                modifier = Modifier.padding(top = 12.dp),
                color = colorResource(R.color.color_8B8B8B),
                fontSize = displayService.getFontSize(13f).sp,
            )
        } else {
            Text(
                text = if (loadFailed) "查询记录加载失败" else "暂无查询记录",
                color = colorResource(R.color.color_8B8B8B),
                fontSize = displayService.getFontSize(14f).sp,
            )
            if (loadFailed) {
                // The retry link calls a reset load, so a successful retry also records its
                // keyword for later appends.
                Text(
                    text = "点击重试",
                    modifier = Modifier.padding(top = 12.dp).clickable { onRetry() },
                    color = colorResource(R.color.color_C40000),
                    fontSize = displayService.getFontSize(14f).sp,
                )
            }
        }
    }
}

@Composable
private fun RuleListItem(
    item: BreakRulesHistoryRecord,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(colorResource(R.color.color_FFFFFF))
            .clickable { onClick() }
            .padding(15.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = item.licensePlate.ifBlank { "未知车牌" },
                modifier = Modifier.weight(1f),
                color = colorResource(R.color.color_333333),
                fontSize = displayService.getFontSize(17f).sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A blank status text falls back to a label based on resultStatus; the colour is grey
            // for success and red otherwise.
            Text(
                text = item.status.ifBlank { if (item.resultStatus == 200) "查询成功" else "查询失败" },
                modifier = Modifier.padding(start = 10.dp),
                color = if (item.resultStatus == 200 || item.status == "查询成功") {
                    colorResource(R.color.color_8B8B8B)
                } else {
                    colorResource(R.color.color_C40000)
                },
                fontSize = displayService.getFontSize(14f).sp,
            )
        }
        Row(
            modifier = Modifier.padding(top = 15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            UserAvatar(item = item)
            Text(
                text = item.user.name.ifBlank { "--" },
                modifier = Modifier.padding(start = 8.dp).weight(1f),
                color = colorResource(R.color.color_606060),
                fontSize = displayService.getFontSize(14f).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = item.date.ifBlank { "--" },
                modifier = Modifier.padding(start = 8.dp),
                color = colorResource(R.color.color_8B8B8B),
                fontSize = displayService.getFontSize(13f).sp,
                textAlign = TextAlign.End,
            )
        }
    }
}

@Composable
private fun UserAvatar(item: BreakRulesHistoryRecord) {
    // A non-blank portrait URL is loaded as a cropped circle. Otherwise a red circle shows the
    // first character of the trimmed name, or a fixed character when the name is blank.
    if (!item.user.portraitUrl.isNullOrBlank()) {
        AsyncImage(
            model = item.user.portraitUrl,
            contentDescription = null,
            modifier = Modifier.size(34.dp).clip(androidx.compose.foundation.shape.CircleShape),
            contentScale = ContentScale.Crop,
        )
    } else {
        Box(
            modifier = Modifier
                .size(34.dp)
                .clip(androidx.compose.foundation.shape.CircleShape)
                .background(colorResource(R.color.color_C40000)),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = item.user.name.trim().take(1).ifBlank { "车" },
                color = colorResource(R.color.color_FFFFFF),
                fontSize = displayService.getFontSize(13f).sp,
            )
        }
    }
}

@Composable
private fun ListFooter(isLoading: Boolean, isLastPage: Boolean) {
    Row(
        modifier = Modifier.fillMaxWidth().height(48.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner shows only while a request runs and more pages remain. If not loading and
        // not on the last page, the text still reads as loading.
        if (isLoading && !isLastPage) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = colorResource(R.color.color_C4C4C4),
                strokeWidth = 2.dp,
            )
            Spacer(modifier = Modifier.width(7.dp))
        }
        Text(
            text = if (isLastPage) "-- 没有更多了 --" else "正在加载...",
            color = colorResource(R.color.color_C4C4C4),
            fontSize = displayService.getFontSize(13f).sp,
        )
    }
}

/**
 * A LinkedHashMap keeps the first position of each key. A later row with the same key replaces the
 * stored row in place and adds no new entry, so the result never holds duplicate keys.
 */
private fun mergeRows(
    source: List<BreakRulesHistoryRecord>,
    append: List<BreakRulesHistoryRecord>,
): List<BreakRulesHistoryRecord> {
    val output = LinkedHashMap<String, BreakRulesHistoryRecord>()
    source.forEachIndexed { index, item -> output[recordStableKey(item, index)] = item }
    // Offsetting the fallback index by source.size stops new rows without an id from taking a key
    // already held. For example, with 10 rows, the first appended row without an id gets index 10,
    // not 0.
    append.forEachIndexed { index, item -> output[recordStableKey(item, source.size + index)] = item }
    return output.values.toList()
}

/**
 * Uses the record id when it is not blank. Otherwise the key is built from plate, date and the
 * given index, so two id-less rows with the same plate and date still get different keys.
 */
private fun recordStableKey(
    item: BreakRulesHistoryRecord,
    fallbackIndex: Int,
): String {
    return item.id.ifBlank {
        "${item.licensePlate}|${item.date}|$fallbackIndex"
    }
}
