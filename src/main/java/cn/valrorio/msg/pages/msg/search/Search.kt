/*
 * Renders a screen for searching message records: the user types a query, submitting it trims it
 * into submittedText and reloads page one from MessageService, and scrolling near the end fetches
 * more pages that are merged into the list. All mutable data lives in MsgSearchPageState, which
 * the composable, the reload and load-more coroutines and the click handler all read and write;
 * the loading flags and the captured-query checks keep a stale response from overwriting a newer
 * search. Just before navigating, the page state and scroll position are stored in
 * PageReturnStateStore under a key built from params, and they are restored when the page is
 * composed again with equal params. A click tags its navigation with a nanoTime request id, which
 * blocks further clicks until a matching route-transition event arrives. Raw server maps become
 * SearchMessageRecord through lenient converters that accept maps, JSONObjects, JSON strings,
 * numbers and booleans.
 */
package cn.valrorio.msg.pages.msg.search

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.LoadMore
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.PageReturnStateStore
import cn.valrorio.common.utils.Uni
import cn.valrorio.msg.R
import cn.valrorio.msg.services.MessageService
import cn.valrorio.msg.utils.isMessageRecordConversationType
import cn.valrorio.msg.utils.normalizeMessageConversationType
import cn.valrorio.msg.utils.resolveMessageConversationTitle

import coil.compose.AsyncImage

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Page size sent with every search request; pages are numbered from 1, so load-more asks for
 * pageIndex + 1.
 */
private const val SEARCH_PAGE_SIZE = 20
/**
 * Produces today's day string, which formatSearchTime compares with the day part of each record's
 * date.
 */
private val SEARCH_DATE_FORMATTER = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)

/**
 * Page entry point; params only feed the return-state key, onBack runs after the saved snapshot is
 * discarded, and onNavigate receives a route path and a payload map.
 */
@Composable
fun MsgSearchPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Equal params give the same key, so a snapshot saved here is found again when the page is
    // rebuilt; for example, empty params hash to 0, giving "msg-search|0".
    val returnStateKey = remember(params) { "msg-search|${params.hashCode()}" }
    val savedState = remember(returnStateKey) {
        // An absent entry casts to null, which leaves the page state at its defaults.
        PageReturnStateStore.take(returnStateKey) as MsgSearchReturnSnapshot?
    }
    // The snapshot seeds the state once per key; refreshing, loading, loadingMore and the pressed
    // key are not copied, so they start at their defaults after a return.
    val state = remember(returnStateKey) {
        MsgSearchPageState().also { pageState ->
            savedState?.let { snapshot ->
                pageState.records = snapshot.records
                pageState.searchText = snapshot.searchText
                pageState.submittedText = snapshot.submittedText
                pageState.isLastPage = snapshot.isLastPage
                pageState.pageIndex = snapshot.pageIndex
                pageState.loadBaseIndex = snapshot.loadBaseIndex
            }
        }
    }
    val scope = rememberCoroutineScope()
    // Initial scroll values apply only when the list state is first created, which restores the
    // position saved before the last navigation.
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = savedState?.listIndex ?: 0,
        initialFirstVisibleItemScrollOffset = savedState?.listOffset ?: 0
    )
    val messageService = remember { MessageService.getInstance() }

    // Clears the pressed highlight once the navigation started from this page has finished.
    DisposableEffect(state) {
        // The payload goes through asMap, so a map, JSONObject or JSON string all work; a missing
        // id parses as 0 and never matches, because an active request id is nonzero.
        val listenerId = EventUtil.on("main.routeTransition.finished") { payload ->
            val data = asMap(payload)
            val requestId = asLong(data?.get("__routeTransitionRequestId"))
            if (requestId != 0L && requestId == state.navigationTransitionRequestId) {
                state.navigationPressedKey = ""
                state.navigationTransitionRequestId = 0L
            }
        }
        onDispose { EventUtil.off(listenerId) }
    }

    // Passed as onBeforeNavigate, so it captures records and scroll position at the moment a
    // record is opened.
    fun saveReturnState() {
        PageReturnStateStore.put(
            returnStateKey,
            MsgSearchReturnSnapshot(
                records = state.records,
                searchText = state.searchText,
                submittedText = state.submittedText,
                isLastPage = state.isLastPage,
                pageIndex = state.pageIndex,
                loadBaseIndex = state.loadBaseIndex,
                listIndex = listState.firstVisibleItemIndex,
                listOffset = listState.firstVisibleItemScrollOffset
            )
        )
    }
    // Dropping the snapshot on back means a later visit with the same params starts empty instead
    // of restoring old results.
    fun exitPage() {
        PageReturnStateStore.remove(returnStateKey)
        onBack()
    }
    fun reload() {
        reloadSearchRecords(state, scope, messageService)
    }
    fun loadMore() {
        loadMoreSearchRecords(state, scope, messageService)
    }
    fun submitSearch() {
        // searchText keeps the raw input while submittedText holds the trimmed query that reloads
        // and response checks compare against.
        state.submittedText = state.searchText.trim()
        Uni.hideKeyboard()
        reload()
    }

    // Loads the next page once the list has scrolled close to its last records.
    LaunchedEffect(listState.firstVisibleItemIndex, state.records.size) {
        if (state.records.isNotEmpty()) {
            // With 20 records lastIndex is 19, so the threshold is index 16 or later.
            val needLoadMore = listState.firstVisibleItemIndex >= state.records.lastIndex - 3
            // loadBaseIndex records the index that last triggered a load, so recompositions at the
            // same index don't fire again; with 3 records the threshold is -1, but index 0 is not
            // above 0, so nothing loads.
            if (needLoadMore && listState.firstVisibleItemIndex > state.loadBaseIndex) {
                state.loadBaseIndex = listState.firstVisibleItemIndex
                loadMore()
            }
        }
    }

    val backgroundColor = colorResource(R.color.color_F0F0F0)
    val whiteColor = colorResource(R.color.color_FFFFFF)
    val textColor = colorResource(R.color.color_333333)
    val subTextColor = colorResource(R.color.color_8B8B8B)
    val lightBackgroundColor = colorResource(R.color.color_F0F0F0)
    // Derived state lets the footer recompose only when emptiness flips, not on every records
    // change.
    val hasRecords by remember { derivedStateOf { state.records.isNotEmpty() } }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundColor)
    ) {
        NavBar(
            title = "查找聊天记录",
            navBackgroundColor = whiteColor,
            titleColor = textColor,
            backIconColor = textColor,
            onBackClick = ::exitPage
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(whiteColor)
                .padding(start = 15.dp, top = 5.dp, end = 15.dp, bottom = 10.dp)
        ) {
            SearchInputBar(
                text = state.searchText,
                placeholder = "输入用户名",
                inputBarBackgroundColor = lightBackgroundColor,
                placeholderColor = subTextColor,
                inputColor = textColor,
                iconColor = subTextColor,
                enterKeyType = ImeAction.Search,
                onTextChange = { state.searchText = it },
                onTextSubmit = { submitSearch() },
                onTextBlur = {
                    if (state.searchText.trim().isEmpty()) {
                        state.submittedText = ""
                        state.records = emptyList()
                        state.pageIndex = 1
                        state.isLastPage = true
                        state.loadBaseIndex = 0
                    } else {
                        submitSearch()
                    }
                }
            )
        }

        Refresher(
            refreshing = state.refreshing,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            onRefresh = {
                state.refreshing = true
                reload()
            }
        ) {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .navigationBarsPadding()
                    .background(whiteColor),
                state = listState
            ) {
                // The single placeholder shows a loading image, a no-results message once a query
                // was submitted, or a search icon before any search.
                if (state.records.isEmpty()) {
                    item {
                        SearchEmptyContent(loading = state.loading, searched = state.submittedText.trim().isNotEmpty())
                    }
                } else {
                    itemsIndexed(
                        items = state.records,
                        key = { index, record -> "${record.id}_${record.type}_$index" }
                    ) { index, record ->
                        val pressEnabled = state.navigationTransitionRequestId == 0L
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = 16.dp, end = 16.dp, bottom = 10.dp)
                                .background(
                                    colorResource(
                                        if (state.navigationPressedKey == navigationPressKey(record, index)) R.color.color_F0F0F0 else R.color.color_FFFFFF
                                    ),
                                    RoundedCornerShape(5.dp)
                                )
                                .clickable(enabled = pressEnabled) {
                                    onSearchRecordClick(
                                        state = state,
                                        index = index,
                                        scope = scope,
                                        messageService = messageService,
                                        onBeforeNavigate = ::saveReturnState,
                                        onNavigate = onNavigate
                                    )
                                }
                                .padding(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            AsyncImage(
                                model = record.icon,
                                contentDescription = null,
                                modifier = Modifier
                                    .size(56.dp)
                                    .clip(RoundedCornerShape(10.dp)),
                                contentScale = ContentScale.Crop
                            )
                            Spacer(modifier = Modifier.width(10.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(
                                        text = record.title,
                                        color = colorResource(R.color.color_333333),
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                        fontSize = getDisplayService().getFontSize(15.0f).sp,
                                        modifier = Modifier.weight(1f)
                                    )
                                    Text(
                                        text = formatSearchTime(record.date),
                                        color = colorResource(R.color.color_8B8B8B),
                                        maxLines = 1,
                                        fontSize = getDisplayService().getFontSize(12.0f).sp
                                    )
                                }
                                Spacer(modifier = Modifier.height(8.dp))
                                Text(
                                    text = record.content,
                                    color = colorResource(R.color.color_8B8B8B),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    fontSize = getDisplayService().getFontSize(13.0f).sp
                                )
                            }
                        }
                    }
                }
                // The footer only appears under real records, so the empty placeholder never shows
                // a load-more label.
                if (hasRecords) {
                    item {
                        LoadMore(
                            loading = state.loadingMore,
                            loadingText = listOf(
                                "正在拼命拉取...",
                                if (state.isLastPage) "-- 没有更多了 --" else "-- 上拉加载更多 --"
                            )
                        )
                    }
                }
            }
        }
    }
}

/**
 * Fixed-height empty state that centres one of three indicators, chosen by the loading and
 * searched flags.
 */
@Composable
private fun SearchEmptyContent(loading: Boolean, searched: Boolean) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(320.dp)
            .background(colorResource(R.color.color_FFFFFF)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.Center
        ) {
            if (loading) {
                AsyncImage(
                    model = R.drawable.loading2,
                    contentDescription = null,
                    modifier = Modifier.size(90.dp, 60.dp),
                    contentScale = ContentScale.Fit
                )
            } else {
                if (searched) {
                    Text(
                        text = "未搜索到相关消息",
                        color = colorResource(R.color.color_8B8B8B),
                        fontSize = getDisplayService().getFontSize(14f).sp
                    )
                } else {
                    Image(
                        painter = painterResource(R.drawable.search),
                        contentDescription = null,
                        modifier = Modifier.size(28.dp),
                        contentScale = ContentScale.Fit
                    )
                }
            }
        }
    }
}

private fun reloadSearchRecords(
    state: MsgSearchPageState,
    scope: CoroutineScope,
    messageService: MessageService
) {
    // While a reload is running, a new call returns; the running coroutine rechecks submittedText
    // when it ends and reloads again if the query changed.
    if (state.loading) return
    // A blank query resets paging and flags locally without calling the service.
    if (state.submittedText.trim().isEmpty()) {
        state.records = emptyList()
        state.pageIndex = 1
        state.isLastPage = true
        state.refreshing = false
        state.loadingMore = false
        state.loadBaseIndex = 0
        return
    }
    state.loading = true
    // The query is captured so the response can be compared with whatever submittedText holds when
    // it arrives.
    val query = state.submittedText
    scope.launch {
        try {
            val data = messageService.searchMessageRecords(query, 1, SEARCH_PAGE_SIZE)
            // A response for a superseded query is dropped; for example, submitting "ab" while "a"
            // loads discards the "a" results and then reloads "ab".
            if (query == state.submittedText) {
                state.records = data.list.map(::toSearchMessageRecord)
                state.pageIndex = 1
                state.isLastPage = data.isLastPage
                state.loadBaseIndex = 0
            }
        } finally {
            state.loading = false
            state.refreshing = false
            state.loadingMore = false
        }
        // This runs after loading is false, so the recursive call passes the guard and searches
        // the current text.
        if (query != state.submittedText) {
            reloadSearchRecords(state, scope, messageService)
        }
    }
}

private fun loadMoreSearchRecords(
    state: MsgSearchPageState,
    scope: CoroutineScope,
    messageService: MessageService
) {
    // Only one page request runs at a time, and none starts during a reload or after the last
    // page.
    if (state.loading || state.loadingMore || state.isLastPage) return
    if (state.submittedText.trim().isEmpty()) return
    state.loadingMore = true
    val query = state.submittedText
    scope.launch {
        try {
            // pageIndex is read inside the coroutine, after any earlier load-more has already
            // advanced it.
            val nextPage = state.pageIndex + 1
            val data = messageService.searchMessageRecords(query, nextPage, SEARCH_PAGE_SIZE)
            // Returning from launch still runs the finally block, so loadingMore is reset for
            // superseded queries too.
            if (query != state.submittedText) return@launch
            // New records replace old ones with the same positive id and type in place; records
            // without an id are appended.
            state.records = mergeSearchRecords(state.records, data.list.map(::toSearchMessageRecord))
            // An empty page leaves pageIndex unchanged, so a later load-more asks for the same
            // page again unless the response marked it as the last page.
            if (data.list.isNotEmpty()) {
                state.pageIndex = nextPage
            }
            state.isLastPage = data.isLastPage
        } finally {
            state.loadingMore = false
        }
    }
}

/**
 * Opens a record: it blocks further clicks, clears the unread count, saves return state, then
 * picks a route from the record type.
 */
private fun onSearchRecordClick(
    state: MsgSearchPageState,
    index: Int,
    scope: CoroutineScope,
    messageService: MessageService,
    onBeforeNavigate: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    // The index comes from a composed row, and records may have been replaced since then, so it is
    // range-checked.
    if (index !in state.records.indices) return
    if (state.navigationTransitionRequestId != 0L) return
    Uni.hideKeyboard()
    val record = state.records[index]
    // The request id ties the later route-transition event back to this click.
    val requestId = System.nanoTime()
    state.navigationPressedKey = navigationPressKey(record, index)
    state.navigationTransitionRequestId = requestId
    // The unread count is zeroed in a new list so Compose sees the change, and markAsRead runs in
    // the background without waiting.
    if (record.count > 0) {
        val nextList = state.records.toMutableList()
        nextList[index] = record.copy(count = 0)
        state.records = nextList
        scope.launch {
            messageService.markAsRead(record.id)
        }
    }
    // The payload carries the raw fields, the normalized record fields and the request id the
    // transition event will echo back.
    val payload = toRouteData(record) + mapOf("__routeTransitionRequestId" to requestId)
    // Saving after the count is zeroed means a restored page shows the record as read.
    onBeforeNavigate()
    // Message-record types and unknown types open the message page, the chat type opens the chat
    // page, and the two service types branch on the current user's id.
    when {
        isMessageRecordType(record.type) -> onNavigate("pages/msg/message/message", payload)
        record.type == "聊天" -> onNavigate("pages/msg/chat/chat", payload)
        record.type == "客服" || record.type == "咨询客服" -> {
            if (getUserService().getUser().userId == 100005L) {
                onNavigate("pages/msg/service/service", payload)
            } else {
                // This route gets only the request id, no record data.
                onNavigate("pages/user/services/services", mapOf("__routeTransitionRequestId" to requestId))
            }
        }
        else -> onNavigate("pages/msg/message/message", payload)
    }
}

/**
 * Records with a positive id get a stable key from id and type, such as "message_search_42_" plus
 * the type; others fall back to type, title, content hash and index.
 */
internal fun navigationPressKey(record: SearchMessageRecord, index: Int): String {
    return if (record.id > 0L) {
        "message_search_${record.id}_${record.type}"
    } else {
        "message_search_${record.type}_${record.title}_${record.content.hashCode()}_$index"
    }
}

/**
 * Starts from the raw server map so extra fields reach the next page, then overwrites the
 * normalized fields.
 */
private fun toRouteData(record: SearchMessageRecord): Map<String, Any?> {
    val data = record.raw.toMutableMap()
    // A raw id that is not a positive number, such as "abc", is kept when record.id is 0; a
    // missing or blank raw id is replaced with 0.
    if (record.id > 0 || asText(data["id"]).isBlank()) {
        data["id"] = record.id
    }
    data["type"] = record.type
    data["title"] = record.title
    data["icon"] = record.icon
    data["content"] = record.content
    data["date"] = record.date
    data["count"] = record.count
    return data
}

/**
 * For example, old [A(id 5), B(id 0)] merged with new [A'(id 5), C(id 0)] gives [A', B, C]; A'
 * takes A's position.
 */
private fun mergeSearchRecords(
    oldRecords: List<SearchMessageRecord>,
    newRecords: List<SearchMessageRecord>
): List<SearchMessageRecord> {
    val merged = oldRecords.toMutableList()
    newRecords.forEach { record ->
        val index = if (record.id > 0L) merged.indexOfFirst { it.id == record.id && it.type == record.type } else -1
        if (index >= 0) {
            merged[index] = record
        } else {
            merged.add(record)
        }
    }
    return merged
}

private fun isMessageRecordType(type: String): Boolean {
    return isMessageRecordConversationType(type)
}

/**
 * Turns a raw server map into a record, taking the id from the first key that holds a positive
 * number; for example, id "0" and messageId "17" give 17.
 */
private fun toSearchMessageRecord(raw: Map<String, Any?>): SearchMessageRecord {
    val type = normalizeSearchType(asText(raw["type"]), asText(raw["title"]))
    return SearchMessageRecord(
        id = firstPositiveLong(raw["id"], raw["messageId"], raw["targetId"], raw["msgId"], raw["mid"], raw["conversationId"], raw["recordId"]),
        type = type,
        title = resolveMessageConversationTitle(raw["title"], type),
        icon = asText(raw["icon"]),
        content = resolveRecordContent(raw),
        date = asText(raw["date"]),
        count = asInt(raw["count"]),
        raw = raw
    )
}

/**
 * Plain content wins; content that is a map or a JSON-object string is skipped at first, so
 * message, msg, target and title are tried next.
 */
private fun resolveRecordContent(raw: Map<String, Any?>): String {
    firstNonEmptyText(
        raw["content"].takeIf { asMap(it) == null },
        raw["message"],
        raw["msg"],
        raw["target"],
        raw["title"]
    ).takeIf { it.isNotEmpty() }?.let { return it }
    // Only when all top-level fields are empty is the nested content object searched; for example,
    // content "{\"text\":\"hi\"}" with an empty title yields "hi".
    val content = asMap(raw["content"]) ?: return ""
    return firstNonEmptyText(
        content["text"],
        content["content"],
        content["target"],
        content["title"],
        content["message"],
        content["msg"]
    )
}

private fun normalizeSearchType(rawType: String, rawTitle: String): String {
    return normalizeMessageConversationType(rawType, rawTitle)
}

/**
 * Returns 0 when no value converts to a positive number.
 */
private fun firstPositiveLong(vararg values: Any?): Long {
    values.forEach {
        val number = asLong(it)
        if (number > 0L) {
            return number
        }
    }
    return 0L
}

/**
 * Values are trimmed before the check, so whitespace-only text is skipped and the result has no
 * outer spaces.
 */
private fun firstNonEmptyText(vararg values: Any?): String {
    values.forEach {
        val text = asText(it).trim()
        if (text.isNotEmpty()) {
            return text
        }
    }
    return ""
}

/**
 * The value is split on the first space into day and time; for today's records only the first five
 * characters of the time show, so "13:45:20" becomes "13:45", and for other days only the day part
 * shows.
 */
internal fun formatSearchTime(value: String): String {
    if (value.isBlank()) return ""
    val parts = value.split(" ")
    val day = parts.getOrNull(0).orEmpty()
    val time = parts.getOrNull(1).orEmpty()
    val today = SEARCH_DATE_FORMATTER.format(Date())
    return if (day == today) {
        if (time.length >= 5) time.substring(0, 5) else time
    } else {
        day
    }
}

/**
 * Map keys are turned into strings, JSONObjects and JSON-object strings are converted, and any
 * other value or an unparseable string gives null.
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> value.entries.associate { entry -> "${entry.key}" to entry.value }
        is JSONObject -> value.toMap()
        is String -> runCatching { JSONObject(value).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * A linked map keeps the key order of the JSON object.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val output = linkedMapOf<String, Any?>()
    keys().forEach { key ->
        output[key] = this.opt(key).normalizeJsonValue()
    }
    return output
}

/**
 * JSON null becomes Kotlin null and nested objects are converted recursively; arrays and other
 * values pass through unchanged.
 */
private fun Any?.normalizeJsonValue(): Any? {
    return when (this) {
        JSONObject.NULL -> null
        is JSONObject -> toMap()
        else -> this
    }
}

/**
 * Maps, lists and other types give "", so callers treat them the same as a missing field.
 */
private fun asText(value: Any?): String {
    return when (value) {
        null -> ""
        is String -> value
        is Number -> value.toString()
        is Boolean -> value.toString()
        else -> ""
    }
}

/**
 * Numeric strings with a fraction are truncated, so "12.7" gives 12; true gives 1, and unparseable
 * text gives the default.
 */
private fun asLong(value: Any?, defaultValue: Long = 0L): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: value.toDoubleOrNull()?.toLong() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Works like asLong but yields an Int, so "3.9" gives 3 and false gives 0.
 */
private fun asInt(value: Any?, defaultValue: Int = 0): Int {
    return when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: value.toDoubleOrNull()?.toInt() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}
