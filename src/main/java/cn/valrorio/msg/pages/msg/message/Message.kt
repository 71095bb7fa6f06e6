/*
 * Shows one message conversation as a paged, pull-to-refresh list and turns a tapped message into
 * a route to the page it concerns. MsgMessagePage builds a MsgMessagePageState from the route
 * params, loads page 1 through MessageService, loads further pages when the list's last item is
 * visible, and listens for refresh and route-transition events while it is shown. saveReturnState
 * stores a snapshot under a key built from the user id and the route fields, and a page recreated
 * with the same key restores its list and scroll position instead of fetching again. The route
 * helpers read message fields from several nested places (top level, msg, data, content, bill),
 * each of which may be a map, a JSONObject or a JSON string. The converters at the end turn these
 * loose values into text, numbers, booleans and maps.
 */
package cn.valrorio.msg.pages.msg.message

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.PageReturnStateStore
import cn.valrorio.common.utils.Uni
import cn.valrorio.msg.R
import cn.valrorio.msg.services.MessageService
import androidx.compose.foundation.Image
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.msg.pages.msg.message.item.MessageDetailData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.gestures.stopScroll
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.LoadMore
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.msg.utils.resolveMessageConversationTitle
import cn.valrorio.common.models.MsgType
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.shopService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import cn.valrorio.core.services.httpManager
import cn.valrorio.common.models.getMsgTypeText
import cn.valrorio.msg.utils.normalizeMessageConversationType
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun MsgMessagePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // The message may arrive wrapped under "data", "item" or "message"; otherwise the params are the message.
    val routeData = remember(params) { (params["data"] ?: params["item"] ?: params["message"]).asMap() ?: params }
    // routeKey joins the id, idText, messageId, type and title texts, so it changes only when one
    // of those route fields changes; it keys the setup effect below.
    val routeKey = remember(routeData) { routeData.toStableRouteKey() }
    // The user id prefix keeps one user's saved return state from being restored when another user
    // opens the same conversation.
    val returnStateKey = remember(routeKey) { "msg-message|${userService.user.userId}|$routeKey" }
    // Null when no snapshot is stored for this key; the state below then keeps its defaults.
    val snapshot = remember(returnStateKey) { PageReturnStateStore.take<MsgMessageReturnSnapshot>(returnStateKey) }
    // Restoring the snapshot's initializedRouteKey lets the setup effect below treat the route as
    // already loaded and skip the fetch.
    val state = remember(returnStateKey) {
        MsgMessagePageState().apply {
            snapshot?.let {
                title = it.title
                msgType = it.msgType
                msgId = it.msgId
                msgIdText = it.msgIdText
                details = it.details
                isLastPage = it.isLastPage
                pageIndex = it.pageIndex
                initializedRouteKey = it.initializedRouteKey
            }
        }
    }
    val scope = rememberCoroutineScope()
    // The restored index and offset put the list back where the user left it; without a snapshot
    // the list starts at the top.
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = snapshot?.listIndex ?: 0,
        initialFirstVisibleItemScrollOffset = snapshot?.listOffset ?: 0
    )
    val service = remember { MessageService.getInstance() }
    // Drives the back-to-top button; isScrolledPastTop holds the threshold.
    val isNearEnd = remember { derivedStateOf { listState.isScrolledPastTop() } }
    // Keyed on state so a new page state object is the one whose flags and list are read.
    val shouldLoadMore by remember(state) { derivedStateOf { isAtEndOfList(state, listState) } }

    // Runs once per routeKey. It either resumes a restored state, or applies the route params,
    // loads page 1 and marks the conversation read.
    LaunchedEffect(routeKey) {
        // Already set up for this route (e.g. restored from a return snapshot): only reset transient flags.
        if (state.initializedRouteKey == routeKey && state.hasRouteId) {
            // Clearing the load and navigation flags lets the resumed page accept new loads, and
            // it lets taps through, because beginDetailNavigation refuses while a request id is
            // set.
            state.loading = false
            state.refreshing = false
            state.loadingMore = false
            state.navigationPressedKey = ""
            state.navigationTransitionRequestId = 0L
            return@LaunchedEffect
        }

        // applyRouteParams resets paging and returns false when the params give no usable id; the
        // page then shows an error toast and closes.
        if (!state.applyRouteParams(routeData)) {
            Uni.showFailToast("参数错误")
            exitPage(returnStateKey, onBack)
            return@LaunchedEffect
        }

        // Set before loading so that a later snapshot carries it and the event listeners below
        // register again for this route.
        state.initializedRouteKey = routeKey
        // Suspends until page 1 has been fetched, so markAsRead runs only after that and only when
        // there is an id.
        state.reloadDetails(service)
        if (state.hasRouteId) service.markAsRead(state.routeId())
    }

    // Keyed on initializedRouteKey, so the listeners are removed and added again when the page is
    // set up for a different route.
    DisposableEffect(state.initializedRouteKey) {
        disposableEffect(state, scope, service)
    }

    // Acts only when shouldLoadMore turns true. loadMoreDetails checks the same guards again, so a
    // second trigger while a load runs returns at once.
    LaunchedEffect(shouldLoadMore) {
        if (shouldLoadMore) loadMore(scope, state, service)
    }

    Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        // An empty label hides the delete action for the two customer-service conversation types.
        NavBar(
            title = state.title,
            rightText = if (state.msgType == "客服" || state.msgType == "咨询客服") "" else "删除",
            onBackClick = { exitPage(returnStateKey, onBack) },
            onRightClick = { deleteConversation(state, scope, service, returnStateKey, onBack) }
        )
        // The indicator follows state.refreshing, which refresh sets and reloadDetails clears.
        Refresher(
            refreshing = state.refreshing,
            onRefresh = { refresh(state, scope, service) },
            modifier = Modifier.weight(1f).fillMaxWidth()
        ) {
            refresherContent(listState, state, scope, service, returnStateKey, onNavigate, isNearEnd)
        }
    }
}

internal fun emptyAction() {}

internal fun ignoreRouteEvent(routeKey: String, data: Map<String, Any?>) {}

/**
 * True once the first visible index is past 1, or when the top item is scrolled by at least 100
 * px. Example: index 1 with offset 120 gives true; index 0 with offset 50 gives false.
 */
internal fun LazyListState.isScrolledPastTop() =
    firstVisibleItemIndex > 1 || firstVisibleItemScrollOffset >= 100

/**
 * Decides whether to fetch the next page. With details present, the list ends with the load-more
 * footer, so the result is true when that footer is the last visible item. Example: 20 details
 * plus the footer make 21 items, and index 20 must be visible.
 */
internal fun isAtEndOfList(pageState: MsgMessagePageState, listState: LazyListState): Boolean {
    // No paging while any load runs, after the last page, or with nothing loaded, where the only
    // item is the empty placeholder.
    if (pageState.loading ||
        pageState.refreshing ||
        pageState.loadingMore ||
        pageState.isLastPage ||
        pageState.details.isEmpty()
    ) return false

    val layoutInfo = listState.layoutInfo

    val lastVisibleItem = layoutInfo.visibleItemsInfo.lastOrNull() ?: return false

    val totalItems = layoutInfo.totalItemsCount

    return totalItems > 0 && lastVisibleItem.index == totalItems - 1
}

/**
 * Reloads page 1 without setting refreshing, so no pull-to-refresh indicator appears.
 */
private fun reload(
    scope: CoroutineScope,
    pageState: MsgMessagePageState,
    messageService: MessageService
) {
    scope.launch {
        pageState.reloadDetails(messageService)
    }
}

private fun refresh(
    pageState: MsgMessagePageState,
    scope: CoroutineScope,
    messageService: MessageService
) {
    // Ignored while any load runs, so a pull during paging does not start a second request.
    if (pageState.loading || pageState.refreshing || pageState.loadingMore) return
    // Set before launching so the indicator shows at once; reloadDetails clears it in its finally
    // block.
    pageState.refreshing = true
    scope.launch {
        pageState.reloadDetails(messageService)
    }
}

private fun loadMore(
    scope: CoroutineScope,
    pageState: MsgMessagePageState,
    messageService: MessageService
) {
    scope.launch {
        pageState.loadMoreDetails(messageService)
    }
}

/**
 * Starts a tap-to-navigate request. Only one can be in flight: while navigationTransitionRequestId
 * is non-zero this returns null and the tap is dropped. The nanoTime value becomes the id that
 * navigateTo sends along, and that onRouteTransitionFinished or cancelDetailNavigation later
 * matches to clear the pressed state.
 */
internal fun beginDetailNavigation(
    pageState: MsgMessagePageState,
    detailData: MessageDetailData,
    index: Int
): Long? {
    if (pageState.navigationTransitionRequestId != 0L) return null
    val requestId = System.nanoTime()
    pageState.navigationPressedKey = detailData.navigationPressKey(index)
    pageState.navigationTransitionRequestId = requestId
    return requestId
}

/**
 * Reverses beginDetailNavigation. A requestId that no longer matches leaves the current request
 * untouched. A matching one also removes the snapshot saved under payloadKey, so a later visit
 * does not restore it.
 */
internal fun cancelDetailNavigation(
    pageState: MsgMessagePageState,
    payloadKey: String,
    requestId: Long
) {
    if (pageState.navigationTransitionRequestId != requestId) return
    PageReturnStateStore.remove(payloadKey)
    pageState.navigationPressedKey = ""
    pageState.navigationTransitionRequestId = 0L
}

/**
 * Stores what is needed to resume without fetching again: the conversation fields, the loaded
 * details, the paging position and the scroll position. MsgMessagePage reads it back under the
 * same key when it is recreated.
 */
internal fun saveReturnState(
    payloadKey: String,
    pageState: MsgMessagePageState,
    listState: LazyListState
) {
    PageReturnStateStore.put(
        payloadKey,
        MsgMessageReturnSnapshot(
            title = pageState.title,
            msgType = pageState.msgType,
            msgId = pageState.msgId,
            msgIdText = pageState.msgIdText,
            details = pageState.details,
            isLastPage = pageState.isLastPage,
            pageIndex = pageState.pageIndex,
            initializedRouteKey = pageState.initializedRouteKey,
            listIndex = listState.firstVisibleItemIndex,
            listOffset = listState.firstVisibleItemScrollOffset
        )
    )
}

/**
 * Removes any saved snapshot before leaving, so backing out or deleting leaves nothing for a later
 * visit to restore.
 */
internal fun exitPage(
    payloadKey: String,
    onBack: () -> Unit
) {
    PageReturnStateStore.remove(payloadKey)
    onBack()
}

/**
 * Listens for as long as the effect lives; onDispose passes the tokens returned by EventUtil.on to
 * EventUtil.off.
 */
private fun DisposableEffectScope.disposableEffect(
    pageState: MsgMessagePageState,
    scope: CoroutineScope,
    messageService: MessageService
): DisposableEffectResult {
    val refreshMessageToken = EventUtil.on("message.refresh") { data ->
        onRefreshMessage(pageState, scope, messageService, data)
    }
    val routeTransitionFinishedToken = EventUtil.on("main.routeTransition.finished") { data ->
        onRouteTransitionFinished(pageState, data)
    }
    return onDispose {
        EventUtil.off(refreshMessageToken)
        EventUtil.off(routeTransitionFinishedToken)
    }
}

/**
 * The event payload is not read; any message.refresh event reloads page 1 once the page has a
 * route id.
 */
private fun onRefreshMessage(
    pageState: MsgMessagePageState,
    scope: CoroutineScope,
    messageService: MessageService,
    data: Any?
) {
    if (pageState.hasRouteId) {
        reload(scope, pageState, messageService)
    }
}

// Clears the pressed state once the route transition started from this page has finished.
private fun onRouteTransitionFinished(pageState: MsgMessagePageState, data: Any?) {
    val payload = data.asMap()
    val finishedRequestId = payload?.get("__routeTransitionRequestId").asLong()
    // A missing or unparsable id reads as 0 and is ignored, and so is an id from another
    // navigation, so only this page's own transition clears the pressed row.
    if (finishedRequestId == 0L || finishedRequestId != pageState.navigationTransitionRequestId) return
    pageState.navigationPressedKey = ""
    pageState.navigationTransitionRequestId = 0L
}

/**
 * The confirmation and deletion happen in confirmDeleteConversation; exitPage, which also removes
 * the saved snapshot, is passed to it as the trailing callback.
 */
private fun deleteConversation(
    pageState: MsgMessagePageState,
    scope: CoroutineScope,
    messageService: MessageService,
    payloadKey: String,
    onBack: () -> Unit
) {
    confirmDeleteConversation(
        pageState,
        scope,
        messageService
    ) { exitPage(payloadKey, onBack) }
}

/**
 * Hosts the list and, while showToTop is true, a round back-to-top button over its bottom-right
 * corner.
 */
@Composable
private fun BoxScope.refresherContent(
    listState: LazyListState,
    pageState: MsgMessagePageState,
    scope: CoroutineScope,
    messageService: MessageService,
    payloadKey: String,
    onSendMessage: (String, Map<String, Any?>) -> Unit,
    showToTop: State<Boolean>
) {
    Box(modifier = Modifier.Companion.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.Companion
                .fillMaxSize()
                .navigationBarsPadding(),
            state = listState,
            content = {
                MessageList(
                    pageState,
                    scope,
                    messageService,
                    payloadKey,
                    listState,
                    onSendMessage
                )
            }
        )

        if (showToTop.value) {
            Image(
                painter = painterResource(R.drawable.totop),
                contentDescription = null,
                modifier = Modifier.Companion
                    .align(Alignment.Companion.BottomEnd)
                    .navigationBarsPadding()
                    .padding(end = 16.dp, bottom = 76.dp)
                    .size(42.dp)
                    .clip(RoundedCornerShape(21.dp))
                    .combinedClickable(onClick = {
                        scrollToTop(scope, listState)
                    }),
                contentScale = ContentScale.Companion.Crop
            )
        }
    }
}

/**
 * Emits either one full-height placeholder item, or the detail rows followed by a load-more
 * footer; isAtEndOfList watches that footer.
 */
@Suppress("FunctionName")
private fun LazyListScope.MessageList(
    state: MsgMessagePageState,
    scope: CoroutineScope,
    messageService: MessageService,
    keyword: String,
    listState: LazyListState,
    onItemAction: (String, Map<String, Any?>) -> Unit
) {
    if (state.details.isEmpty()) {
        // fillParentMaxSize lets the placeholder fill the viewport, so its text is centred on
        // screen.
        item(key = "message_empty") {
            EmptyDetails(
                loading = state.loading,
                modifier = Modifier.fillParentMaxSize()
            )
        }
    } else {
        val details = state.details
        // Keys combine id, type and position of each detail.
        itemsIndexed(
            items = details,
            key = { index, item -> "${item.messageId}_${item.messageType}_$index" }
        ) { index, item ->
            with(MessageItemContent(details, state, scope, messageService, keyword, listState, onItemAction)) {
                // MessageItemContent receives the whole list, the page state and the callbacks,
                // and renders the row at index.
                Content(index)
            }
        }

        // The footer switches between a loading label and an end-of-list or pull-up hint,
        // depending on isLastPage.
        item(key = "message_load_more") {
            LoadMore(
                loading = state.loadingMore,
                loadingText = listOf(
                    "正在拼命拉取...",
                    if (state.isLastPage) "-- 没有更多了 --" else "-- 上拉加载更多 --"
                ),
            )
        }
    }
}

@Composable
private fun EmptyDetails(
    loading: Boolean,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier.background(colorResource(R.color.color_F0F0F0)),
        contentAlignment = Alignment.Center
    ) {
        // Shows a loading text while the first fetch runs and an empty-list text afterwards; the
        // size is scaled through getDisplayService.
        Text(
            text = if (loading) "加载中..." else "暂无消息",
            color = colorResource(R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(14f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

private fun scrollToTop(scope: CoroutineScope, listState: LazyListState) {
    scope.launch {
        // Stops any running fling first, so it does not compete with the scroll below.
        listState.stopScroll()
        if (listState.firstVisibleItemIndex == 0 && listState.firstVisibleItemScrollOffset == 0) {
            return@launch
        }
        // Far down the list it first jumps to item 1, so the animation stays short: from index 40
        // it jumps to 1 and then animates to 0. Within the first two items it jumps to item 0 at
        // the current offset before animating.
        if (listState.firstVisibleItemIndex == 0 || listState.firstVisibleItemIndex <= 1) {
            listState.scrollToItem(index = 0, scrollOffset = listState.firstVisibleItemScrollOffset)
        } else {
            listState.scrollToItem(index = 1)
        }
        listState.animateScrollToItem(index = 0, scrollOffset = 0)
    }
}

/**
 * Fills the state from the route params and resets paging; the result tells whether an id was
 * found.
 */
private fun MsgMessagePageState.applyRouteParams(params: Map<String, Any?>): Boolean {
    // A missing or non-numeric id falls back to the numeric messageId.
    msgId = params["id"].asLong(params["messageId"].asLong())
    msgIdText = resolveMessageIdValue(params)
    // The type is normalised twice: first against the raw title, then against the title that
    // resolveMessageConversationTitle derived from that first type.
    msgType = normalizeRouteType(params["type"].asText(), params["title"].asText())
    title = resolveMessageConversationTitle(params["title"], msgType)
    msgType = normalizeRouteType(msgType, title)
    details = emptyList()
    pageIndex = 1
    isLastPage = false
    loading = false
    loadingMore = false
    refreshing = false
    return hasRouteId
}

/**
 * Replaces the list with page 1; returns at once if loading is already set.
 */
private suspend fun MsgMessagePageState.reloadDetails(messageService: MessageService) {
    if (loading) return
    loading = true
    try {
        if (hasRouteId) {
            val result = fetchDetails(
                state = this,
                messageService = messageService,
                pageIndex = 1
            )
            details = result.list
            isLastPage = result.isLastPage
            pageIndex = 1
        } else {
            // Without an id there is nothing to fetch, so the list is emptied and marked as the
            // last page, which also stops paging.
            details = emptyList()
            isLastPage = true
        }
    } finally {
        // All three flags are cleared even when fetchDetails throws, so neither the refresh
        // indicator nor paging stays locked.
        loading = false
        refreshing = false
        loadingMore = false
    }
}

/**
 * Appends the next page. pageIndex moves forward only after a successful fetch, so a failed
 * request is retried with the same page number on the next trigger.
 */
private suspend fun MsgMessagePageState.loadMoreDetails(
    messageService: MessageService
) {
    if (loading || refreshing || loadingMore || isLastPage || !hasRouteId) return
    loadingMore = true
    try {
        val nextPage = pageIndex + 1
        val result = fetchDetails(
            state = this,
            messageService = messageService,
            pageIndex = nextPage
        )
        // mergeDetails combines the loaded rows with the new page.
        details = mergeDetails(details, result.list)
        isLastPage = result.isLastPage
        pageIndex = nextPage
    } finally {
        loadingMore = false
    }
}

/**
 * Builds the key that marks the pressed row. Rows with a positive messageId get one key per id;
 * other rows are told apart by type, date, content hash and row index.
 */
internal fun MessageDetailData.navigationPressKey(index: Int): String {
    return if (messageId > 0L) {
        "message_detail_$messageId"
    } else {
        "message_detail_${messageType}_${date}_${content.hashCode()}_$index"
    }
}

// Runs the cleanup callback if preparing the scope or navigating fails, then rethrows.
internal suspend fun navigateTo(
    item: MessageDetailData,
    onMarkNavigationInFlight: () -> Unit,
    navigate: (String, Map<String, Any?>) -> Unit,
    requestId: Long,
    onCleanupPendingNavigation: () -> Unit,
    route: Pair<String, Map<String, Any?>>
) {
    try {
        // Book or shop selection runs before navigating, so the destination opens with the
        // message's book or shop selected. The in-flight callback comes next, and the request id
        // is attached last so the transition-finished event can be matched.
        prepareNavigationScope(item)
        onMarkNavigationInFlight()
        // The appended __routeTransitionRequestId replaces any key of the same name in the route
        // params.
        navigate(route.first, route.second + mapOf("__routeTransitionRequestId" to requestId))
    } catch (error: Throwable) {
        onCleanupPendingNavigation()
        throw error
    }
}

/**
 * On the IO dispatcher, selects the message's book or shop before navigating, but only for
 * positive ids and only for types the should-select checks accept. A book is selected only if
 * bookService finds it.
 */
private suspend fun prepareNavigationScope(item: MessageDetailData) {
    val messageType = resolveItemMessageType(item)
    val bookId = resolveLongFromDetail(item, "bookId")
    if (bookId > 0 && shouldSelectBookBeforeNavigate(messageType)) {
        withContext(Dispatchers.IO) {
            if (bookService.getBookById(bookId) != null) {
                bookManagerService.selectBook(bookId)
            }
        }
    }
    val storeId = resolveLongFromDetail(item, "storeId")
    if (storeId > 0 && shouldSelectShopBeforeNavigate(messageType)) {
        withContext(Dispatchers.IO) {
            shopService.selectShop(storeId)
        }
    }
}

/**
 * Maps join-request messages to the management page of the bookset, book or shop, and returns null
 * for other types. Each route carries its id only when a positive one was found.
 */
internal fun resolveApplyMessageRoute(item: MessageDetailData): Pair<String, Map<String, Any?>>? {
    val messageType = resolveItemMessageType(item)
    return when {
        matchMessageType(messageType, MsgType.ApplyJoinBookset) -> {
            "pages/bookset/manage/contacts/contacts/contacts" to idParams("bsId", resolveLongFromDetail(item, "bsId"))
        }
        matchMessageType(messageType, MsgType.ApplyJoin) -> {
            "pages/book/manage/contacts/contacts/contacts" to idParams("bookId", resolveLongFromDetail(item, "bookId"))
        }
        matchMessageType(messageType, MsgType.ApplyJoinStore) || isApplyAgencyStoreMessage(messageType) -> {
            "pages/shop/manage/contacts/contacts/contacts" to idParams("storeId", resolveLongFromDetail(item, "storeId"))
        }
        matchMessageType(messageType, MsgType.ApplyJoinMarket) -> {
            "pages/shop/manage/markets/markets/markets" to idParams("storeId", resolveLongFromDetail(item, "storeId"))
        }
        else -> null
    }
}

/**
 * Example: ("bookId", 7) gives {bookId=7}, while ("bookId", 0) gives an empty map.
 */
private fun idParams(key: String, value: Long): Map<String, Any?> {
    return if (value > 0) mapOf(key to value) else emptyMap()
}

/**
 * Looks for a positive number under key in this order: top level, msg, data, content, then the
 * bill object at top level, in msg, in data and in content. Each container may be a map or JSON
 * text. Example: a top-level bookId of 0, with msg as JSON text holding bookId "12", gives 12. The
 * result is 0 when no value is positive.
 */
internal fun resolveLongFromDetail(item: MessageDetailData, key: String): Long {
    val raw = item.raw
    val msg = raw["msg"].asMap() ?: raw["msg"].asJsonMap()
    val data = raw["data"].asMap() ?: raw["data"].asJsonMap()
    val content = raw["content"].asMap() ?: raw["content"].asJsonMap()
    val rawBill = raw["bill"].asMap() ?: raw["bill"].asJsonMap()
    val msgBill = msg?.get("bill").asMap() ?: msg?.get("bill").asJsonMap()
    val dataBill = data?.get("bill").asMap() ?: data?.get("bill").asJsonMap()
    val contentBill = content?.get("bill").asMap() ?: content?.get("bill").asJsonMap()
    listOf(raw, msg, data, content, rawBill, msgBill, dataBill, contentBill).forEach { source ->
        val value = source?.get(key).asLong()
        if (value > 0L) return value
    }
    return 0L
}

/**
 * Same search for text, but only through top level, msg, data, content and the first bill record
 * found; the first value that is non-empty after trimming wins.
 */
internal fun resolveTextFromDetail(item: MessageDetailData, key: String): String {
    val raw = item.raw
    val msg = raw["msg"].asMap() ?: raw["msg"].asJsonMap()
    val data = raw["data"].asMap() ?: raw["data"].asJsonMap()
    val content = raw["content"].asMap() ?: raw["content"].asJsonMap()
    val bill = resolveBillRecordFromDetail(item)
    listOf(raw, msg, data, content, bill).forEach { source ->
        val value = source?.get(key).asText().trim()
        if (value.isNotEmpty()) return value
    }
    return ""
}

/**
 * Tries billId, then sbId, each across every container, and only then the bill record's own id.
 * Example: a message whose only id is in {bill:{id:5}} gives 5.
 */
internal fun resolveBillIdFromDetail(item: MessageDetailData): Long {
    val direct = firstNonZeroLong(resolveLongFromDetail(item, "billId"), resolveLongFromDetail(item, "sbId"))
    if (direct > 0) return direct
    val bill = resolveBillRecordFromDetail(item) ?: return 0L
    return firstNonZeroLong(bill["billId"], bill["sbId"], bill["id"])
}

/**
 * Returns the first bill object found, checking top level first, then inside msg, data and
 * content.
 */
internal fun resolveBillRecordFromDetail(item: MessageDetailData): Map<String, Any?>? {
    val raw = item.raw
    val msg = raw["msg"].asMap() ?: raw["msg"].asJsonMap()
    val data = raw["data"].asMap() ?: raw["data"].asJsonMap()
    val content = raw["content"].asMap() ?: raw["content"].asJsonMap()
    return raw["bill"].asMap() ?: raw["bill"].asJsonMap()
        ?: msg?.get("bill").asMap() ?: msg?.get("bill").asJsonMap()
        ?: data?.get("bill").asMap() ?: data?.get("bill").asJsonMap()
        ?: content?.get("bill").asMap() ?: content?.get("bill").asJsonMap()
}

/**
 * Tries three sources in order: a route chosen by message type, an explicit route field, and then
 * the shop car-details page for shop bills. Contract messages stop after the first step, so an
 * explicit route is never used for them. shouldStayAlertMessage can also stop the search before
 * the bill fallback.
 */
internal suspend fun resolveDirectRoute(item: MessageDetailData): Pair<String, Map<String, Any?>>? {
    resolveMessageRoute(item)?.let { return it }
    if (matchAnyMessageType(resolveItemMessageType(item), CONTRACT_TYPES)) return null
    val raw = item.raw
    // route, url and path are tried in that order; normalising drops any query string instead of
    // turning it into params.
    val explicitRoute = firstNonEmptyText(raw["route"], raw["url"], raw["path"]).trim()
    if (explicitRoute.isNotEmpty()) {
        val normalizedRoute = normalizeRoutePath(explicitRoute)
        // Params come from routeParams, then params, and otherwise the whole raw message; asMap
        // also accepts JSON text here.
        val params = raw["routeParams"].asMap() ?: raw["params"].asMap() ?: raw
        return normalizedRoute to params
    }
    if (shouldStayAlertMessage(item)) return null
    val bill = resolveBillRecordFromDetail(item)
    val billId = resolveBillIdFromDetail(item)
    if (billId > 0L && hasShopMessageType(item)) {
        return "pages/shop/car/details/details" to mapOf(
            "billId" to billId,
            "bill" to (bill ?: raw)
        )
    }
    return null
}

/**
 * Picks a destination by message type. The checks run in order and the first match returns, so a
 * type listed in two sets takes the earlier branch. Notice types return null here, which lets
 * resolveDirectRoute fall back to an explicit route field.
 */
private suspend fun resolveMessageRoute(item: MessageDetailData): Pair<String, Map<String, Any?>>? {
    val messageType = resolveItemMessageType(item)
    val bookId = resolveLongFromDetail(item, "bookId")
    val storeId = resolveLongFromDetail(item, "storeId")
    val billId = resolveBillIdFromDetail(item)

    // Bill record messages open the records page in edit mode when shouldOpenBillRecordPage
    // accepts the ids, and the create page otherwise.
    if (matchAnyMessageType(messageType, BILL_RECORD_TYPES)) {
        return if (shouldOpenBillRecordPage(bookId, billId)) {
            "pages/book/car/records/records" to mutableMapOf<String, Any?>(
                "type" to "修改",
            ).also {
                it.putPositive("billId", billId)
                it.putPositive("bookId", bookId)
            }
        } else {
            "pages/book/car/create/create" to mutableMapOf<String, Any?>()
                .also {
                    it.putPositive("billId", billId)
                    it.putPositive("bookId", bookId)
                }
        }
    }

    if (matchAnyMessageType(messageType, BILL_NOTICE_TYPES) ||
        matchAnyMessageType(messageType, DAILY_NOTICE_TYPES) ||
        matchAnyMessageType(messageType, STORE_NOTICE_TYPES)
    ) {
        return null
    }

    // These bill types open the create page; only the three price-adjust types in
    // BILL_PRICE_PANEL_TYPES also set toPrice.
    if (matchAnyMessageType(messageType, BILL_PRICE_TYPES)) {
        val priceBookId = resolveLongFromDetail(item, "bookId")
        val priceBillId = resolveBillIdFromDetail(item)
        val params = mutableMapOf<String, Any?>()
            .also {
                it.putPositive("billId", priceBillId)
                it.putPositive("bookId", priceBookId)
            }
        if (matchAnyMessageType(messageType, BILL_PRICE_PANEL_TYPES)) {
            params["toPrice"] = true
        }
        return "pages/book/car/create/create" to params
    }

    if (matchAnyMessageType(messageType, DAILY_BILL_RECORD_TYPES) || matchAnyMessageType(messageType, DAILY_APPROVAL_TYPES)) {
        return "pages/book/daily/create/create" to mutableMapOf<String, Any?>()
            .also {
                it.putPositive("billId", billId)
                it.putPositive("bookId", bookId)
            }
    }

    // Stock in/out approval requests open the approval list with tag and index 1; the CHURU_TYPES
    // branch below opens the bill instead.
    if (matchAnyMessageType(messageType, CHURU_APPROVAL_TYPES)) {
        return "pages/book/shenpi/shenpi/shenpi" to mapOf("tag" to 1, "index" to 1)
    }

    if (matchAnyMessageType(messageType, CHURU_TYPES)) {
        val churuBookId = resolveLongFromDetail(item, "bookId")
        val churuBillId = resolveBillIdFromDetail(item)
        return "pages/book/car/create/create" to mutableMapOf<String, Any?>()
            .also {
                it.putPositive("billId", churuBillId)
                it.putPositive("bookId", churuBookId)
                it["toChuru"] = true
            }
    }

    if (matchAnyMessageType(messageType, APPROVAL_ENTRY_TYPES)) {
        return "pages/book/shenpi/shenpi/shenpi" to mapOf("tag" to 1)
    }

    if (matchAnyMessageType(messageType, APPROVAL_CAR_TYPES)) {
        val approvalBookId = resolveLongFromDetail(item, "bookId")
        val approvalBillId = resolveBillIdFromDetail(item)
        return "pages/book/car/create/create" to mutableMapOf<String, Any?>()
            .also {
                it.putPositive("billId", approvalBillId)
                it.putPositive("bookId", approvalBookId)
            }
    }

    if (matchAnyMessageType(messageType, ASK_OFF_TYPES)) {
        return "pages/book/attendance/attendance/attendance" to emptyMap<String, Any?>()
    }

    if (isPreviewNoticeMessage(messageType)) {
        return "pages/shop/popularize/statistics/preview/preview/preview" to idParams("storeId", storeId)
    }

    // Besides the customer set, any type or title containing the customer word routes here, except
    // preview notices, which the branch above already handled.
    if (matchAnyMessageType(messageType, CUSTOMER_TYPES) || hasCustomerMessageType(item)) {
        return "pages/book/customer/customer/customer" to mutableMapOf<String, Any?>("index" to 0)
            .also { it.putPositive("bookId", bookId) }
    }

    if (matchMessageType(messageType, MsgType.NewStockCar) || matchMessageType(messageType, MsgType.NewSoldCar)) {
        return "pages/MainPage" to mapOf("index" to 1)
    }

    if (matchAnyMessageType(messageType, STORE_CAR_DETAIL_TYPES)) {
        return "pages/shop/car/details/details" to shopCarRouteParams(item)
    }

    if (matchMessageType(messageType, MsgType.WholesaleRecommend)) {
        return "pages/discover/wholesale/details/details" to mutableMapOf<String, Any?>()
            .also {
                it.putPositive("id", resolveLongFromDetail(item, "wholesaleId"))
                it["from"] = "消息推送"
            }
    }

    if (matchMessageType(messageType, MsgType.PayDeposit)) {
        return "pages/book/deposit/deposit/deposit" to idParams("bookId", bookId)
    }

    if (matchMessageType(messageType, MsgType.PublishClue) || matchMessageType(messageType, MsgType.ClueMsg)) {
        return "pages/discover/market/details/details" to clueRouteParams(item)
    }

    if (matchMessageType(messageType, MsgType.PersonalAuth)) {
        return "pages/book/contract/setting/info/auth/auth" to mutableMapOf<String, Any?>()
            .also {
                val authUrl = resolveTextFromDetail(item, "authUrl")
                if (authUrl.isNotBlank()) {
                    it["uri"] = authUrl
                }
            }
    }

    if (matchMessageType(messageType, MsgType.CompanyAuth)) {
        return "pages/user/corp/corps/corps" to emptyMap<String, Any?>()
    }

    // Contract messages need a server lookup, so this branch can show a toast and return null.
    if (matchAnyMessageType(messageType, CONTRACT_TYPES)) {
        return resolveContractPreviewRoute(item)
    }

    return null
}

/**
 * Fetches the contract by id and builds the preview route. It shows a toast and returns null when
 * the id is missing, when the request throws, or when the reply's code is not 200 or its data is
 * empty.
 */
private suspend fun resolveContractPreviewRoute(item: MessageDetailData): Pair<String, Map<String, Any?>>? {
    val contractId = resolveLongFromDetail(item, "contractId")
    if (contractId <= 0) {
        Uni.showFailToast("合同不存在")
        return null
    }

    val response = runCatching {
        withContext(Dispatchers.IO) {
            httpManager.post("contract/get/contractById", mapOf("id" to contractId)) as Map<String, Any?>
        }
    }.getOrElse {
        Uni.showFailToast("网络异常，请稍后再试")
        return null
    }

    val contractData = response["data"].asMap()
    // code falls back to status when code is missing or zero; a reply with neither reads as 0 and
    // fails the check.
    val code = firstNonZeroLong(response["code"], response["status"]).toInt()
    if (code != 200 || contractData == null || contractData.isEmpty()) {
        // Uses the server's msg text when it is present and not blank, and a default not-found
        // text otherwise.
        Uni.showFailToast(response["msg"].asText("合同不存在").ifBlank { "合同不存在" })
        return null
    }

    // Prefer the message's book, then the contract's, then the current book.
    val bookId = firstNonZeroLong(
        resolveLongFromDetail(item, "bookId"),
        contractData["bookId"],
        bookService.bookId
    )
    // The bill id in the message wins over the one in the contract.
    val billId = firstNonZeroLong(resolveBillIdFromDetail(item), contractData["billId"])

    // The book is added to the params only when resolveContractRouteBook returns one.
    val book = resolveContractRouteBook(bookId)

    val params = mutableMapOf<String, Any?>()
        .also {
            it["tocar"] = true
            it["userId"] = userService.user.userId
            it["contract"] = contractData
            if (book != null) {
                it["book"] = book
            }
            it.putPositive("contractId", contractId)
            it.putPositive("billId", billId)
            it.putPositive("bookId", bookId)
        }

    return "pages/book/contract/preview/preview/preview" to params
}


/**
 * Type groups for resolveMessageRoute. They are checked through matchMessageType, so each entry
 * matches both its code value and its display text.
 */
private val BILL_RECORD_TYPES = setOf(
    MsgType.CreateBill,
    MsgType.AddBillCost,
    MsgType.AddBillSale,
    MsgType.ModifyBill,
    MsgType.ModifyBillCost,
    MsgType.ModifyBillSale,
    MsgType.RestoreBill,
)

/**
 * resolveMessageRoute gives no page for deletion notices.
 */
private val BILL_NOTICE_TYPES = setOf(
    MsgType.DeleteBill,
)

private val BILL_PRICE_TYPES = setOf(
    MsgType.AdjustPrice,
    MsgType.ReducedPrice,
    MsgType.RisePrice,
    MsgType.CarStatusPerson,
    MsgType.AnnuIns,
    MsgType.ComInsur,
    MsgType.SalePeriod,
)

/**
 * The part of BILL_PRICE_TYPES whose route also sets toPrice.
 */
private val BILL_PRICE_PANEL_TYPES = setOf(
    MsgType.AdjustPrice,
    MsgType.ReducedPrice,
    MsgType.RisePrice,
)

private val DAILY_BILL_RECORD_TYPES = setOf(
    MsgType.CreateDailyBill,
    MsgType.ModifyDailyBill,
    MsgType.RestoreDailyBill,
)

private val DAILY_APPROVAL_TYPES = setOf(
    MsgType.DailyApproval,
    MsgType.RecheckDailyApproval,
    MsgType.RescindDailyApproval,
    MsgType.RefuseDailyApproval,
    MsgType.PassDailyApproval,
    MsgType.PassDailyApprovalCopies,
)

/**
 * Like BILL_NOTICE_TYPES, these get no page from resolveMessageRoute.
 */
private val DAILY_NOTICE_TYPES = setOf(
    MsgType.DeleteDailyBill,
)

/**
 * These open the approval list with tag 1; APPROVAL_CAR_TYPES open the bill instead.
 */
private val APPROVAL_ENTRY_TYPES = setOf(
    MsgType.Approval,
    MsgType.RecheckApproval,
)

private val APPROVAL_CAR_TYPES = setOf(
    MsgType.RescindApproval,
    MsgType.RefuseApproval,
    MsgType.PassApproval,
    MsgType.PassApprovalCopies,
)

private val ASK_OFF_TYPES = setOf(
    MsgType.AskOff,
    MsgType.PassAskOff,
    MsgType.RefuseAskOff,
)

private val CHURU_APPROVAL_TYPES = setOf(
    MsgType.ChuKuAppr,
    MsgType.RuKuAppr,
    MsgType.RecheckChuKuAppr,
    MsgType.RecheckRuKuAppr,
)

/**
 * These open shop car details with params from shopCarRouteParams.
 */
private val STORE_CAR_DETAIL_TYPES = setOf(
    MsgType.RestoreCar,
    MsgType.ModifyPrice,
    MsgType.ShopAdjustPrice,
    MsgType.ShopReducedPrice,
    MsgType.ShopRisePrice,
)

/**
 * resolveMessageRoute sends these to resolveContractPreviewRoute, and resolveDirectRoute tries
 * nothing else for them when that returns null.
 */
private val CONTRACT_TYPES = setOf(
    MsgType.ContractApproval,
    MsgType.ApprovalContract,
    MsgType.RevokeContract,
    MsgType.RefuseContract,
    MsgType.ContractValid,
    MsgType.ContractBreak,
)

internal fun resolveSystemAlertMessage(item: MessageDetailData): String {
    val data = item.raw
    // Top-level fields win over nested ones; item.content is tried first, and an empty or
    // all-whitespace value falls through to the next candidate, as does JSON text, which is read
    // as the nested object below.
    val direct = firstNonEmptyText(
        item.content.takeIf { it.asJsonMap() == null },
        data["content"].takeIf { it.asJsonMap() == null },
        data["message"],
        data["msg"].takeIf { it.asJsonMap() == null },
        data["target"],
        data["title"]
    )
    if (direct.isNotBlank()) return direct

    // The nested lookups run only when no direct text was found, and content, whether a map or
    // JSON text, is searched before msg.
    val contentMap = data["content"].asMap() ?: data["content"].asJsonMap()
    if (contentMap != null) {
        val nested = firstNonEmptyText(
            contentMap["content"],
            contentMap["text"],
            contentMap["message"],
            contentMap["msg"],
            contentMap["target"],
            contentMap["title"]
        )
        if (nested.isNotBlank()) return nested
    }

    val msgMap = data["msg"].asMap() ?: data["msg"].asJsonMap()
    if (msgMap != null) {
        val nested = firstNonEmptyText(
            msgMap["content"],
            msgMap["text"],
            msgMap["message"],
            msgMap["msg"]
        )
        if (nested.isNotBlank()) return nested
    }

    // Placeholder used when no candidate holds text.
    return "暂无内容"
}

/**
 * Gives the display title for a type. A blank type gives an empty title. The store-application,
 * preview, root-transfer and car-removal types get fixed titles, matched by code or by the literal
 * title; every other type goes through getMsgTypeText.
 */
internal fun resolveMessageTypeTitle(messageType: String): String {
    val type = messageType.trim()
    if (type.isEmpty()) return ""
    if (isApplyAgencyStoreMessage(type)) return "申请加入店铺"
    if (isPreviewNoticeMessage(type)) return "客户浏览记录"
    if (matchMessageType(type, MsgType.TransferStoreRoot) || type == "重要通知-店铺创建人身份转让") {
        return "重要通知-店铺创建人身份转让"
    }
    if (matchMessageType(type, MsgType.DeleteCar) || type == "店铺下架车辆") {
        return "店铺下架车辆"
    }
    return getMsgTypeText(type)
}

internal fun resolveItemMessageType(item: MessageDetailData): String {
    // Order: the parsed messageType first, then msg.messageType, msg.type, top-level messageType
    // and top-level type.
    val msgMap = item.raw["msg"].asMap() ?: item.raw["msg"].asJsonMap()
    return firstNonEmptyText(
        item.messageType,
        msgMap?.get("messageType"),
        msgMap?.get("type"),
        item.raw["messageType"],
        item.raw["type"]
    )
}

/**
 * True when the trimmed text equals the type's code value or its display text; blank text never
 * matches.
 */
internal fun matchMessageType(messageType: String, type: MsgType): Boolean {
    val raw = messageType.trim()
    if (raw.isEmpty()) return false
    return raw == type.value || raw == getMsgTypeText(type.value)
}

internal fun matchAnyMessageType(messageType: String, types: Set<MsgType>): Boolean {
    return types.any { matchMessageType(messageType, it) }
}

/**
 * Also matches two literal titles besides the type's code and display text.
 */
internal fun isApplyAgencyStoreMessage(messageType: String): Boolean {
    val raw = messageType.trim()
    return matchMessageType(raw, MsgType.ApplyAgencyStore) ||
        raw == "申请加入店铺" ||
        raw == "申请代理店铺"
}

internal fun isPreviewNoticeMessage(messageType: String): Boolean {
    val raw = messageType.trim()
    return matchMessageType(raw, MsgType.PreviewNotice) ||
        raw == "客户浏览轨迹" ||
        raw == "客户浏览记录"
}

/**
 * Preview notices are excluded first, so a preview title containing the customer word does not
 * count.
 */
private fun hasCustomerMessageType(item: MessageDetailData): Boolean {
    val itemType = resolveItemMessageType(item)
    val itemTitle = firstNonEmptyText(item.raw["type"], item.raw["title"])
    if (isPreviewNoticeMessage(itemType) || isPreviewNoticeMessage(itemTitle)) {
        return false
    }
    return itemType.contains("客户") || itemTitle.contains("客户")
}

/**
 * Builds the ordered, de-duplicated list of types used to fetch this conversation. Example:
 * msgType and title both "A系统" give ["A系统", "系统", SysNotice.value], skipping the repeated title,
 * and SysNotice.value too if it is already present. An empty list falls back to one generic type.
 */
internal fun resolveFetchTypes(state: MsgMessagePageState): List<String> {
    val types = mutableListOf<String>()
    appendFetchType(types, state.msgType)
    appendFetchType(types, state.title)
    if (state.msgType.contains("系统") || state.title.contains("系统")) {
        appendFetchType(types, "系统")
        appendFetchType(types, MsgType.SysNotice.value)
    }
    if (isCustomerConversation(state)) {
        appendFetchType(types, "客户")
    }
    if (types.isEmpty()) {
        appendFetchType(types, "消息")
    }
    return types
}

private fun appendFetchType(types: MutableList<String>, rawType: String) {
    val type = rawType.trim()
    if (type.isNotEmpty() && !types.contains(type)) {
        types.add(type)
    }
}

internal fun isCustomerConversation(state: MsgMessagePageState): Boolean {
    return normalizeMessageConversationType(state.msgType, state.title) == "客户"
}

internal fun Map<String, Any?>.toMessageDetailData(): MessageDetailData {
    val msgOwner = this["msgOwner"].asMap()
    // msg may be a map, a JSONObject or JSON text; any of these is read as the nested record.
    val msgContent = this["msg"].asMap() ?: this["msg"].asJsonMap()
    // messageId prefers messageId over id. messageType prefers the nested msg fields over the
    // top-level ones. content prefers top-level content, and msg counts as content only when it is
    // text or a number, because asText reads a map as empty.
    return MessageDetailData(
        messageId = this["messageId"].asLong(
            this["id"].asLong()
        ),
        messageType = firstNonEmptyText(
            msgContent?.get("messageType"),
            msgContent?.get("type"),
            this["messageType"],
            this["type"]
        ),
        content = firstNonEmptyText(
            this["content"],
            msgContent?.get("content"),
            this["message"],
            this["msg"]
        ),
        date = this["date"].asText(),
        status = this["status"].asText(),
        target = firstNonEmptyText(
            this["target"],
            msgContent?.get("target")
        ),
        portrait = msgOwner?.get("portrait").asText().ifBlank {
            // Used only when the owner's portrait is blank: the top-level portrait first, then the
            // nested one.
            firstNonEmptyText(
                this["portrait"],
                msgContent?.get("portrait")
            )
        },
        raw = this
    )
}

/**
 * Text form of the message id. Order: a positive numeric id, then idText, then id as non-zero
 * text, then messageId. Example: id "abc" with an empty idText gives "abc"; id 0 falls through to
 * messageId.
 */
private fun resolveMessageIdValue(route: Map<String, Any?>): String {
    val numericId = route["id"].asLong()
    if (numericId > 0L) return numericId.toString()

    val idText = route["idText"].asText().trim()
    if (idText.isNotEmpty()) return idText

    val id = route["id"].asText().trim()
    if (id.isNotEmpty() && id != "0") return id

    return route["messageId"].asText().trim()
}

private fun normalizeRouteType(rawType: String, rawTitle: String): String {
    return normalizeMessageConversationType(rawType, rawTitle)
}

/**
 * Removes the query and fragment, then leading slashes. Example: " /pages/a/b?x=1#top" gives
 * "pages/a/b".
 */
private fun normalizeRoutePath(route: String): String {
    var path = route.trim()
    val queryIndex = path.indexOf('?')
    if (queryIndex >= 0) {
        path = path.substring(0, queryIndex)
    }
    val hashIndex = path.indexOf('#')
    if (hashIndex >= 0) {
        path = path.substring(0, hashIndex)
    }
    while (path.startsWith("/")) {
        path = path.substring(1)
    }
    return path.trim()
}

/**
 * Nested maps and lists read as empty text here, so only scalar route fields affect the key.
 */
private fun Map<String, Any?>.toStableRouteKey(): String {
    val parts = listOf(
        this["id"].asText(),
        this["idText"].asText(),
        this["messageId"].asText(),
        this["type"].asText(),
        this["title"].asText()
    )
    return parts.joinToString("|")
}

/**
 * Values that are not strings, numbers or booleans read as empty and are skipped, as are blank
 * strings.
 */
private fun firstNonEmptyText(vararg values: Any?): String {
    for (value in values) {
        val text = value.asText().trim()
        if (text.isNotEmpty()) return text
    }
    return ""
}

/**
 * Zero and negative values are skipped; for example (0, "-3", "8") gives 8.
 */
internal fun firstNonZeroLong(vararg values: Any?): Long {
    for (value in values) {
        val number = value.asLong()
        if (number > 0L) return number
    }
    return 0L
}

/**
 * Keys are converted with toString. A String is parsed as a JSON object and gives null if it is
 * not one.
 */
internal fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> this.entries.associate { it.key.toString() to it.value }
        is JSONObject -> this.toMap()
        is String -> this.asJsonMap()

        else -> null
    }
}

/**
 * Null for anything except a string that holds a valid JSON object; parse errors give null instead
 * of throwing.
 */
internal fun Any?.asJsonMap(): Map<String, Any?>? {
    if (this !is String) return null
    val text: String = this
    return runCatching {
        JSONObject(text).toMap()
    }.getOrNull()
}

/**
 * Copies every key, converting nested objects, arrays and JSON nulls through normalizeJsonValue.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val map = mutableMapOf<String, Any?>()
    val keys = this.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        map[key] = this.opt(key).normalizeJsonValue()
    }
    return map
}

/**
 * Recursive: JSONObject.NULL becomes null, objects become maps and arrays become lists.
 */
private fun Any?.normalizeJsonValue(): Any? {
    val value = this
    return when (value) {
        JSONObject.NULL -> null
        is JSONObject -> value.toMap()
        is JSONArray -> List(value.length()) { index ->
            value.opt(index).normalizeJsonValue()
        }

        else -> value
    }
}

/**
 * Maps, lists and other objects give defaultValue instead of their toString text. Numbers use
 * toString, so a Double 12.0 gives "12.0".
 */
internal fun Any?.asText(defaultValue: String = ""): String {
    val value = this
    if (value == null || value == JSONObject.NULL) return defaultValue
    return when (value) {
        is String -> value
        is Number -> value.toString()
        is Boolean -> value.toString()
        else -> defaultValue
    }
}

/**
 * A string is read as a whole number first, then as a decimal that is truncated: "12.7" gives 12,
 * and "abc" gives defaultValue. true gives 1 and false gives 0.
 */
internal fun Any?.asLong(defaultValue: Long = 0L): Long {
    val value = this
    return when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: value.toDoubleOrNull()?.toLong() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Numbers are truncated to Int before the zero check, so 0.5 gives false. Strings are trimmed and
 * compared without case, and unknown words give defaultValue.
 */
internal fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    val value = this
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> when (value.trim().lowercase()) {
            "true", "1", "yes", "on" -> true
            "false", "0", "no", "off" -> false
            else -> defaultValue
        }

        else -> defaultValue
    }
}
