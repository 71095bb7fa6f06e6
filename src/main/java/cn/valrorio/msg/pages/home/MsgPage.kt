/*
 * Renders the message conversation list with a search entry, pull-to-refresh, paged loading and a
 * scroll-to-top button, keeping its mutable data in a MsgPageState so it survives recomposition
 * and re-entry. Loaded items flow from MessageService through convertRecords, mergeRecords and
 * ensureCustomerServiceLast into state.msgRecords, which the LazyColumn renders. A reload bumps
 * reloadGeneration so that any paged load already in flight discards its result. A tap records a
 * pressed key and a transition request id, waits two frames, then navigates; a route-finished
 * event carrying that id clears the pending request. Event bus handlers reload, delete or recount
 * entries, and the scroll position is mirrored into MessageListPositionCache per user.
 */
package cn.valrorio.msg.pages.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.LoadMore
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowActionSheetResult
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.msg.R
import cn.valrorio.msg.services.MessageItem
import cn.valrorio.msg.services.MessageService
import cn.valrorio.msg.utils.normalizeMessageConversationType
import cn.valrorio.msg.utils.resolveMessageConversationTitle
import coil.compose.AsyncImage
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * Page size sent to getMessageList; a response shorter than this marks the last page, so 20 items
 * means more pages may follow and 12 means the last page.
 */
private const val PAGE_SIZE = 20

/**
 * Fallback row that ensureCustomerServiceLast appends when a loaded list has no row whose
 * normalized type is "客服", so every loaded list ends with exactly one such row.
 */
private val defaultCustomerServiceRecord = MessageViewRecord(
    id = 100005,
    idText = "customer_service",
    type = "客服",
    title = "车商记客服",
)

@Composable
fun rememberMsgPageState(): MsgPageState {
    return remember { MsgPageState() }
}

@Composable
fun MsgPage(
    state: MsgPageState = rememberMsgPageState(),
    multiPane: Boolean = false,
    detailVisible: Boolean = false,
    onNavigate: (path: String, params: Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Scope tied to this composition; every load, delete, mark-read and navigation coroutine
    // launched from this page is cancelled when MsgPage leaves composition.
    val scope = rememberCoroutineScope()
    // The event subscriptions below are keyed only on state, so their lambdas read multiPane
    // through this updated holder rather than the value captured when they were registered.
    val currentMultiPane by rememberUpdatedState(multiPane)
    // Current user, used as the key for the cached list position
    val userId = getUserService().user.userId
    // Restore scroll position from the cache unless the state already holds one
    val listPosition = remember(userId) {
        // A saved position of index 0 and offset 0 counts as none, so the per-user cache is
        // consulted; any nonzero position already in state wins, e.g. scrollIndex 4 with offset 0
        // is used directly.
        if (state.scrollIndex <= 0 && state.scrollOffset <= 0) {
            MessageListPositionCache.read(userId)
        } else {
            MessageListPosition(state.scrollIndex, state.scrollOffset)
        }
    }
    // This is only the initial position; later scrolling is tracked by the snapshotFlow effect
    // below.
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = listPosition.index,
        initialFirstVisibleItemScrollOffset = listPosition.offset,
    )

    // Show the "scroll to top" button once the list has scrolled down
    val showToTop by remember {
        // derivedStateOf recomposes only when the boolean flips, not on every scrolled pixel; the
        // button appears past the second item, or once the first visible item is scrolled by at
        // least 100 px.
        derivedStateOf {
            listState.firstVisibleItemIndex > 1 || listState.firstVisibleItemScrollOffset >= 100
        }
    }
    val whiteColor = colorResource(R.color.color_FFFFFF)
    val searchBg = colorResource(R.color.color_F0F0F0)
    val hintColor = colorResource(R.color.color_A9A9A9)

    // Obtained once per composition and passed into every data helper below.
    val messageService = remember { MessageService.getInstance() }

    fun reload() {
        reloadMessages(state, scope, messageService)
    }

    fun loadMore() {
        loadMoreMessages(state, scope, messageService)
    }

    // Writes the position to both the state and the per-user cache; called before navigating and
    // on dispose, alongside the continuous scroll tracking.
    fun saveListPosition() {
        state.scrollIndex = listState.firstVisibleItemIndex
        state.scrollOffset = listState.firstVisibleItemScrollOffset
        MessageListPositionCache.update(userId, state.scrollIndex, state.scrollOffset)
    }

    fun openMessage(index: Int, record: MessageViewRecord) {
        // A nonzero request id means a navigation is still pending, so further taps are ignored
        // until the route-finished event or a failed index check resets it to 0.
        if (state.navigationTransitionRequestId != 0L) return

        // Save scroll position before navigating
        saveListPosition()

        // nanoTime gives a nonzero id that differs from tap to tap; it is sent as
        // __routeTransitionRequestId and later matched against the id carried by the
        // route-finished event.
        val requestId = System.nanoTime()
        state.navigationPressedKey = recordKey(record)
        state.navigationTransitionRequestId = requestId

        scope.launch {
            // Waiting two frames lets the pressed highlight set above be composed and drawn before
            // navigation starts.
            withFrameNanos { }
            withFrameNanos { }
            // If the request was cleared or replaced during those frames, this navigation is
            // dropped.
            if (state.navigationTransitionRequestId != requestId) return@launch
            onMessageClick(state, index, scope, messageService, requestId, onNavigate)
        }
    }

    // ---- Load data on first composition ----
    LaunchedEffect(state) {
        // The flag lives on the state, so returning to the page with the same state does not
        // trigger a second initial load.
        if (!state.initialized) {
            reload()
            refreshUnreadCount(state, scope, messageService)
            state.initialized = true
        }
    }

    // ---- Save scroll position when user scrolls ----
    LaunchedEffect(listState, userId) {
        // Emits only when the index or offset actually changes, so the cache is written once per
        // distinct position rather than once per frame.
        snapshotFlow {
            listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset
        }
            .distinctUntilChanged()
            .collect { (index, offset) ->
                state.scrollIndex = index
                state.scrollOffset = offset
                MessageListPositionCache.update(userId, index, offset)
            }
    }

    LaunchedEffect(multiPane, detailVisible) {
        // Clears the highlight unless a detail pane is showing beside the list; in multi-pane mode
        // with a visible detail, the opened row stays marked.
        if (!multiPane || !detailVisible) {
            state.navigationPressedKey = ""
        }
    }

    // ---- Event subscriptions ----
    DisposableEffect(state) {
        // Switching to the message tab reloads the list and re-syncs the unread count, whereas
        // "message.reload" below only reloads.
        val onTab = EventUtil.on("msg.onTab") {
            reload()
            refreshUnreadCount(state, scope, messageService)
        }
        val onReload = EventUtil.on("message.reload") {
            reload()
        }
        val onDel = EventUtil.on("message.del") { payload ->
            deleteRecordByEvent(state, payload)
        }
        val onUnreadUpdated = EventUtil.on("message.new-message.updated") { payload ->
            updateUnreadCount(state, payload)
        }
        // Clears the pending request only when the event carries this page's current id; a zero or
        // stale id is ignored. In single-pane mode the pressed highlight is cleared too, while
        // multi-pane mode keeps it for the open detail.
        val onRouteTransitionFinished = EventUtil.on("main.routeTransition.finished") { payload ->
            val eventData = payload.asMap()
            val requestId = eventData?.get("__routeTransitionRequestId").asLong()
            if (requestId != 0L && requestId == state.navigationTransitionRequestId) {
                if (!currentMultiPane) {
                    state.navigationPressedKey = ""
                }
                state.navigationTransitionRequestId = 0L
            }
        }

        // Unsubscribes every handler registered above and stores the final scroll position, so the
        // next composition can restore it from state or cache.
        onDispose {
            EventUtil.off(onTab)
            EventUtil.off(onReload)
            EventUtil.off(onDel)
            EventUtil.off(onUnreadUpdated)
            EventUtil.off(onRouteTransitionFinished)
            saveListPosition()
        }
    }

    // ---- Scroll → load more detection ----
    LaunchedEffect(listState.firstVisibleItemIndex, state.msgRecords.size) {
        // Paging starts when the first visible row is within three of the last record and further
        // down than the row that triggered the previous load. Example: 21 records give lastIndex
        // 20, so loading starts once row 17 is first visible, and row 17 cannot trigger it again.
        val records = state.msgRecords
        val first = listState.firstVisibleItemIndex
        if (records.isNotEmpty() &&
            first >= records.lastIndex - 3 &&
            first > state.loadBaseIndex
        ) {
            // Recording the trigger index before loading stops the same position from starting a
            // second page request; reloadMessages resets it to 0.
            state.loadBaseIndex = first
            loadMore()
        }
    }

    // ---- UI ----
    Box(modifier = Modifier.fillMaxSize().background(whiteColor)) {
        Column(modifier = Modifier.fillMaxSize().background(whiteColor)) {
            // Search bar
            Column(
                modifier = Modifier.fillMaxWidth().background(whiteColor).statusBarsPadding()
                    .padding(start = 15.dp, end = 15.dp, top = 8.dp, bottom = 8.dp),
            ) {
                // Tapping the search bar clears any row highlight, then navigates with no
                // parameters.
                Row(
                    modifier = Modifier.fillMaxWidth().height(32.dp)
                        .clip(RoundedCornerShape(17.dp))
                        .background(searchBg)
                        .combinedClickable(onClick = {
                            state.navigationPressedKey = ""
                            onNavigate("pages/msg/search/search", emptyMap<String, Any>())
                        }),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        painter = painterResource(R.drawable.search),
                        contentDescription = null,
                        modifier = Modifier.padding(end = 8.dp, start = 15.dp).size(14.dp),
                        tint = hintColor,
                    )
                    Text(
                        text = "快速搜索",
                        color = hintColor,
                        fontSize = getDisplayService().getFontSize(13f).sp,
                    )
                }
            }

            // Message list
            Refresher(
                refreshing = state.refreshing,
                onRefresh = {
                    state.refreshing = true
                    reload()
                },
                modifier = Modifier.weight(1f).fillMaxWidth(),
            ) {
                // Every completed load leaves at least the customer service row, so this branch
                // shows before the first load completes or after deletions have removed every row.
                if (state.msgRecords.isEmpty()) {
                    // Empty / loading state
                    EmptyMessageContent(state.loading, modifier = Modifier.fillMaxSize())
                } else {
                    LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
                        // The item key includes count, so marking a row read gives it a new key;
                        // recordKey is used separately for the pressed highlight, merging and
                        // deletion.
                        itemsIndexed(
                            items = state.msgRecords,
                            key = { _, msg -> "${msg.id}_${msg.idText}_${msg.type}_${msg.count}" },
                        ) { index, msg ->
                            MsgPageItem(
                                record = msg,
                                time = formatMessageTime(msg.date),
                                pressed = state.navigationPressedKey == recordKey(msg),
                                onClick = { openMessage(index, msg) },
                                onLongClick = { onMessageLongPress(state, index, scope, messageService) },
                            )
                        }

                        // Footer after all rows; it receives the in-progress text and, as its
                        // second text, a no-more or pull-up hint chosen by isLastPage.
                        item {
                            LoadMore(
                                loading = state.loadingMore,
                                loadingText = listOf("正在拼命拉取...", if (state.isLastPage) "-- 没有更多了 --" else "-- 上拉加载更多 --"),
                            )
                        }
                    }
                }
            }
        }

        // "Scroll to top" floating button
        if (showToTop) {
            Image(
                painter = painterResource(id = R.drawable.totop),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .navigationBarsPadding()
                    .padding(end = 16.dp, bottom = 80.dp)
                    .size(45.dp)
                    .clip(RoundedCornerShape(45.dp))
                    .combinedClickable(onClick = {
                        scope.launch {
                            // Animated scroll to the first row; the snapshotFlow effect then
                            // records the new position.
                            listState.animateScrollToItem(0)
                        }
                    }),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

@Composable
private fun EmptyMessageContent(loading: Boolean, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Shows the animated loading image while a load runs, otherwise the no-data image with its
        // caption.
        if (loading) {
            AsyncImage(
                model = R.drawable.loading2,
                modifier = Modifier
                    .padding(top = 200.dp)
                    .size(width = 90.dp, height = 60.dp),
                contentDescription = null,
                contentScale = ContentScale.Fit,
            )
        } else {
            androidx.compose.foundation.Image(
                painter = painterResource(id = R.drawable.no_data),
                modifier = Modifier.padding(top = 200.dp).size(125.dp),
                contentDescription = null,
                contentScale = ContentScale.Fit,
            )
            Text(
                text = "暂无消息",
                color = colorResource(R.color.color_DCDCDC),
                fontSize = getDisplayService().getFontSize(15f).sp,
                modifier = Modifier.padding(top = 5.dp),
            )
        }
    }
}

// ================================================================
// Internal helpers for data operations
// ================================================================

private fun reloadMessages(
    state: MsgPageState,
    scope: CoroutineScope,
    messageService: MessageService,
) {
    // A reload that is already running absorbs this call; for pull-to-refresh, the refreshing flag
    // set by the caller is then cleared by that running load's finally block.
    if (state.loading) return
    state.loading = true
    // Bumping the generation makes any loadMoreMessages coroutine started earlier discard its page
    // and leave loadingMore to this load.
    state.reloadGeneration++
    state.pageNum = 1
    state.loadBaseIndex = 0
    scope.launch {
        try {
            val items = messageService.getMessageList(state.pageNum, PAGE_SIZE)
            val next = convertRecords(items)
            // Merging into an empty list collapses rows that share a record key within the page,
            // then the customer service row is moved to the end.
            state.msgRecords = ensureCustomerServiceLast(mergeRecords(emptyList(), next))
            // Marks the last page when fewer than PAGE_SIZE items come back.
            state.isLastPage = items.size >= PAGE_SIZE == false
        } finally {
            // All three flags are reset even if getMessageList throws, including the loadingMore
            // flag of a page load this reload superseded.
            state.loading = false
            state.refreshing = false
            state.loadingMore = false
        }
    }
}

private fun loadMoreMessages(
    state: MsgPageState,
    scope: CoroutineScope,
    messageService: MessageService,
) {
    // Paging never overlaps a full reload, another page load, or a page already known to be the
    // last.
    if (state.loading || state.loadingMore || state.isLastPage) return
    state.loadingMore = true
    val generation = state.reloadGeneration
    scope.launch {
        try {
            val nextPage = state.pageNum + 1
            val items = messageService.getMessageList(nextPage, PAGE_SIZE)
            // A reload started while this request was in flight makes its result stale: the page
            // is dropped and pageNum stays as the reload set it.
            if (generation != state.reloadGeneration) return@launch
            // An empty page leaves pageNum unchanged and, being shorter than PAGE_SIZE, marks the
            // last page below.
            if (items.isNotEmpty()) {
                // New rows replace existing rows with the same record key in place or are
                // appended, then the customer service row is moved back to the end.
                state.msgRecords = ensureCustomerServiceLast(mergeRecords(state.msgRecords, convertRecords(items)))
                state.pageNum = nextPage
            }
            state.isLastPage = items.size >= PAGE_SIZE == false
        } finally {
            // Only the current generation clears the flag; a superseded load leaves that to the
            // reload's finally block.
            if (generation == state.reloadGeneration) state.loadingMore = false
        }
    }
}

private fun refreshUnreadCount(
    state: MsgPageState,
    scope: CoroutineScope,
    messageService: MessageService,
) {
    scope.launch {
        // The service's unread count is narrowed to Int; "message.new-message.updated" events also
        // write this field.
        state.unreadCount = messageService.syncUnreadCount().toInt()
    }
}

private fun convertRecords(items: List<MessageItem>): List<MessageViewRecord> {
    // The type is normalized from the raw type and title, and the title is resolved from the raw
    // title and that normalized type, so routing, keys and menus all compare the same type
    // strings.
    return items.map { item ->
        MessageViewRecord(
            id = item.id,
            idText = item.idText,
            type = normalizeType(item.type, item.title),
            title = resolveMessageConversationTitle(item.title, normalizeType(item.type, item.title)),
            icon = item.icon,
            content = item.content,
            date = item.date,
            count = item.count,
        )
    }
}

private fun normalizeType(rawType: String, rawTitle: String): String {
    return normalizeMessageConversationType(rawType, rawTitle)
}

private fun mergeRecords(
    oldList: List<MessageViewRecord>,
    newList: List<MessageViewRecord>,
): List<MessageViewRecord> {
    // Keeps the order of oldList; each new item either overwrites the first old row with the same
    // recordKey at its position or is appended. Example: old keys [a, b] plus new [b', c] give [a,
    // b', c]. Cost grows with the product of the two list sizes.
    val result = oldList.toMutableList()
    for (item in newList) {
        val key = recordKey(item)
        val idx = result.indexOfFirst { recordKey(it) == key }
        if (idx >= 0) {
            result[idx] = item
        } else {
            result.add(item)
        }
    }
    return result
}

private fun ensureCustomerServiceLast(
    records: List<MessageViewRecord>,
): List<MessageViewRecord> {
    // The first row whose normalized type is "客服" is kept; if there is none, the default record is
    // used.
    val serviceRecord = records.firstOrNull {
        normalizeMessageConversationType(it.type, it.title) == "客服"
    } ?: defaultCustomerServiceRecord

    // Every customer service row is removed here, so duplicates collapse into the single row
    // appended at the end.
    val withoutService = records.filter {
        normalizeMessageConversationType(it.type, it.title) != "客服"
    }
    return withoutService + serviceRecord
}

/**
 * Row identity used for merging, highlighting and deletion. All "系统" rows share one key, so
 * merging keeps a single system row; other rows use the trimmed idText, or the id when idText is
 * blank, plus the type. Example: id 42, blank idText and type "客户" give "42_客户".
 */
internal fun recordKey(msg: MessageViewRecord): String {
    val type = msg.type.trim()
    if (type == "系统") {
        return "system_notice"
    }
    val idText = msg.idText.trim()
    val identity = if (idText.isNotEmpty()) idText else msg.id.toString()
    return "${identity}_$type"
}

private fun deleteRecordByEvent(state: MsgPageState, payload: Any?) {
    // Expects a map payload with "idText" and/or "id"; id may be a number or a numeric string.
    val data = payload.asMap()
    val idText = data?.get("idText").asText().trim()
    val id = data?.get("id").asLong()

    // With neither identifier there is nothing to match, so nothing is removed.
    if (idText.isEmpty() && id <= 0) return

    // A row is removed if its non-blank idText equals the payload's or its id equals a positive
    // payload id; every matching row is dropped.
    val next = state.msgRecords.filterNot { record ->
        val rIdText = record.idText.trim()
        (idText.isNotEmpty() && rIdText.isNotEmpty() && rIdText == idText) ||
            (id > 0 && record.id == id)
    }
    // The state is reassigned only when a row was actually removed, which avoids a needless
    // recomposition.
    if (next.size != state.msgRecords.size) {
        state.msgRecords = next
    }
}

private fun onMessageClick(
    state: MsgPageState,
    index: Int,
    scope: CoroutineScope,
    messageService: MessageService,
    transitionRequestId: Long,
    onNavigate: (path: String, params: Map<String, Any?>) -> Unit,
) {
    // The list may have changed during the two-frame wait, so an out-of-range index resets the
    // navigation state that openMessage set and lets the next tap through.
    if (index < 0 || index >= state.msgRecords.size) {
        state.navigationPressedKey = ""
        state.navigationTransitionRequestId = 0L
        return
    }

    val record = state.msgRecords[index]

    // Mark as read locally (optimistic update)
    if (record.count > 0) {
        // A copied list is assigned so the state receives a new value; the row's count drops to 0
        // before the server call is made.
        val updated = state.msgRecords.toMutableList()
        updated[index] = record.copy(count = 0)
        state.msgRecords = updated

        // Sync to server in background
        scope.launch {
            // A positive id is sent as a number; otherwise the trimmed idText is sent, or the id
            // as text when idText is blank.
            val markId: Any = if (record.id > 0) record.id else {
                val idText = record.idText.trim()
                if (idText.isNotEmpty()) idText else record.id.toString()
            }
            messageService.markAsRead(markId)
        }
    }

    // Route mapping
    val itemData = buildRouteItemData(record)
    // The request id is added to the route parameters so the route-finished handler can match the
    // event to this tap.
    val routeParams = itemData.toMap() + mapOf("__routeTransitionRequestId" to transitionRequestId)
    // Matches the normalized type from convertRecords, and unlisted types fall back to the generic
    // message page. For "客服" and "咨询客服" the destination depends on the current user's id, and the
    // user-services page receives only the request id.
    when (record.type) {
        "客户" -> onNavigate("pages/msg/message/message", routeParams)
        "微店" -> onNavigate("pages/msg/message/message", routeParams)
        "批发" -> onNavigate("pages/msg/message/message", routeParams)
        "系统" -> onNavigate("pages/msg/message/message", routeParams)
        "聊天" -> onNavigate("pages/msg/chat/chat", routeParams)
        "客服" -> {
            // 判断当前用户是否为客服账号
            if (getUserService().user.userId == 100005L) {
                // 客服用户 → 客服聊天页面
                onNavigate("pages/msg/service/service", routeParams)
            } else {
                // 普通用户 → 跳转到用户客服页面
                onNavigate("pages/user/services/services", mapOf("__routeTransitionRequestId" to transitionRequestId))
            }
        }
        "账套" -> onNavigate("pages/msg/message/message", routeParams)
        "账本" -> onNavigate("pages/msg/message/message", routeParams)
        "车商内网" -> onNavigate("pages/msg/message/message", routeParams)
        "咨询客服" -> {
            // 判断当前用户是否为客服账号
            if (getUserService().user.userId == 100005L) {
                // 客服用户 → 客服聊天页面
                onNavigate("pages/msg/service/service", routeParams)
            } else {
                // 普通用户 → 跳转到用户客服页面
                onNavigate("pages/user/services/services", mapOf("__routeTransitionRequestId" to transitionRequestId))
            }
        }
        else -> onNavigate("pages/msg/message/message", routeParams)
    }
}

/**
 * Copies the row's fields and builds the target from the same row: userId from id, nickname from
 * title and portraitUrl from icon, with an empty phone.
 */
private fun buildRouteItemData(msg: MessageViewRecord): MessageRouteItemData {
    return MessageRouteItemData(
        id = msg.id,
        idText = msg.idText,
        type = msg.type,
        title = msg.title,
        icon = msg.icon,
        content = msg.content,
        date = msg.date,
        count = msg.count,
        target = MessageRouteTarget(
            userId = msg.id,
            phone = "",
            nickname = msg.title,
            portraitUrl = msg.icon,
        ),
    )
}

internal fun onMessageLongPress(
    state: MsgPageState,
    index: Int,
    scope: CoroutineScope,
    messageService: MessageService,
) {
    if (index < 0 || index >= state.msgRecords.size) return
    val record = state.msgRecords[index]
    // Rows of type "客服", "咨询客服" and "系统" offer no delete menu.
    if (record.type == "客服" || record.type == "咨询客服" || record.type == "系统") return

    // The sheet has a single entry, so tapIndex 0 is the delete choice; cancelling does nothing.
    Uni.showActionSheet(
        itemList = listOf("删除历史消息"),
        cancelText = "取消",
        success = { result: UniShowActionSheetResult ->
            if (result.tapIndex == 0) {
                confirmDeleteMessage(state, index, scope, messageService)
            }
        },
    )
}

private fun confirmDeleteMessage(
    state: MsgPageState,
    index: Int,
    scope: CoroutineScope,
    messageService: MessageService,
) {
    // The index captured at long press is checked again because the list may have changed while
    // the sheet was open.
    if (index < 0 || index >= state.msgRecords.size) return
    val record = state.msgRecords[index]

    // Chat rows get a generic prompt, while other rows name their title in the prompt.
    val content = if (record.type == "聊天") {
        "确定删除该聊天记录吗？"
    } else {
        "确定删除【${record.title}】的消息记录吗？"
    }

    Uni.showModal(
        content = content,
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定",
    ) { result: UniShowModalResult ->
        if (result.confirm) {
            scope.launch {
                // Records without a positive id are deleted by type, the rest by id. On success
                // the row is removed by its record key, so a shifted list still drops the right
                // row.
                val ok = if (record.id <= 0) {
                    messageService.deleteChatsByType(record.type)
                } else {
                    messageService.deleteMessage(record.id)
                }
                if (ok) {
                    // 本地移除
                    val updated = state.msgRecords.toMutableList()
                    val current = updated.indexOfFirst { recordKey(it) == recordKey(record) }
                    if (current >= 0) updated.removeAt(current)
                    state.msgRecords = updated
                }
            }
        }
    }
}

// ================================================================
// Utility
// ================================================================

internal fun formatMessageTime(value: String): String {
    // Expects a date and a time separated by a space, with the date part in DATE_FORMATTER's
    // yyyy-MM-dd form; blank input gives an empty label.
    if (value.isBlank()) return ""
    val parts = value.split(" ")
    val datePart = parts.getOrElse(0) { "" }
    val timePart = parts.getOrElse(1) { "" }

    val today = DATE_FORMATTER.format(Date())
    if (datePart == today) {
        // Today's messages show the time cut to five characters, so a time part of 14:05:33 shows
        // as 14:05; a shorter time part is returned as it is.
        return if (timePart.length >= 5) timePart.substring(0, 5) else timePart
    }

    val cal = Calendar.getInstance()
    // Yesterday is found by subtracting one calendar day from now, which also crosses month and
    // year boundaries.
    cal.add(Calendar.DATE, -1)
    val yesterday = DATE_FORMATTER.format(cal.time)
    if (datePart == yesterday) {
        return "昨天"
    }
    // Older dates, or values whose date part does not match either day, show only the first
    // space-separated part.
    return datePart
}

/**
 * Shared formatter that produces today's and yesterday's date strings for formatMessageTime.
 */
private val DATE_FORMATTER = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)

// ================================================================
// Data bridge
// ================================================================

private fun MessageRouteItemData.toMap(): Map<String, Any?> = mapOf(
    "id" to id,
    "idText" to idText,
    "type" to type,
    "title" to title,
    "icon" to icon,
    "content" to content,
    "date" to date,
    "count" to count,
    "target" to mapOf(
        "userId" to target.userId,
        "phone" to target.phone,
        "nickname" to target.nickname,
        "portraitUrl" to target.portraitUrl,
    ),
)

private fun updateUnreadCount(state: MsgPageState, payload: Any?) {
    // Accepts a bare number or a map; in a map, "count" wins and "newCount" is the fallback, so
    // {"newCount": "3"} yields 3. Any other payload resolves to -1.
    val count = when (payload) {
        is Int -> payload
        is Long -> payload.toInt()
        is Number -> payload.toInt()
        is Map<*, *> -> payload["count"].asInt(payload["newCount"].asInt(-1))
        else -> payload.asMap()?.get("count").asInt(-1)
    }
    // A negative result means there is no usable count, so the previous value is kept.
    if (count >= 0) {
        state.unreadCount = count
    }
}

// ================================================================
// Self-contained helpers (no external util dependency)
// ================================================================

private fun Any?.asMap(): Map<String, Any?>? {
    // Keys are turned into strings with a template, so a null key becomes "null"; non-map values
    // give null.
    return when (this) {
        is Map<*, *> -> entries.associate { "${it.key}" to it.value }
        else -> null
    }
}

private fun Any?.asText(): String {
    // Only strings, numbers and booleans have text; every other value, including null, becomes
    // empty.
    return when (this) {
        null -> ""
        is String -> this
        is Number, is Boolean -> toString()
        else -> ""
    }
}

private fun Any?.asLong(defaultValue: Long = 0L): Long {
    // Numbers are truncated, numeric strings are parsed and booleans map to 1 or 0; any other
    // value gives the default.
    return when (this) {
        is Number -> toLong()
        is String -> toLongOrNull() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

private fun Any?.asInt(defaultValue: Int = 0): Int {
    // Strings fall back to decimal parsing followed by truncation, so "3.7" gives 3; unparseable
    // strings give the default.
    return when (this) {
        is Number -> toInt()
        is String -> toIntOrNull() ?: toDoubleOrNull()?.toInt() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}
