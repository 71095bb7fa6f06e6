package cn.valrorio.msg.pages.msg.message

import androidx.compose.foundation.Image
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.PageReturnStateStore
import cn.valrorio.msg.R
import cn.valrorio.msg.pages.msg.message.item.MessageDetailData
import cn.valrorio.msg.services.MessageService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun emptyAction() {}

internal fun ignoreRouteEvent(routeKey: String, data: Map<String, Any?>) {}

/**
 * Shows the to-top button once past the second item, or 100 px into the first visible item, so a
 * small nudge does not show it.
 */
internal fun LazyListState.isScrolledPastTop() =
    firstVisibleItemIndex > 1 || firstVisibleItemScrollOffset >= 100

internal fun isAtEndOfList(pageState: MsgMessagePageState, listState: LazyListState): Boolean {
    // Any load in progress, the last page already reached, or an empty list means no further page
    // should be requested, even if the list bottom is visible.
    if (pageState.loading ||
        pageState.refreshing ||
        pageState.loadingMore ||
        pageState.isLastPage ||
        pageState.details.isEmpty()
    ) return false

    val layoutInfo = listState.layoutInfo

    val lastVisibleItem = layoutInfo.visibleItemsInfo.lastOrNull() ?: return false

    val totalItems = layoutInfo.totalItemsCount

    // True only when the final item, not just a late one, is laid out on screen; an empty layout
    // returns false above.
    return totalItems > 0 && lastVisibleItem.index == totalItems - 1
}

private fun reload(
    scope: CoroutineScope,
    pageState: MsgMessagePageState,
    messageService: MessageService
) {
    // Unlike refresh, this path sets no busy flag and does not check for a load already running.
    scope.launch {
        reloadDetails(pageState, messageService)
    }
}

private fun refresh(
    pageState: MsgMessagePageState,
    scope: CoroutineScope,
    messageService: MessageService
) {
    // Refresh is skipped while any load runs, so overlapping reloads cannot race on the same page
    // state; the refreshing flag is set before launching to block repeats.
    if (pageState.loading || pageState.refreshing || pageState.loadingMore) return
    pageState.refreshing = true
    scope.launch {
        reloadDetails(pageState, messageService)
    }
}

private fun loadMore(
    scope: CoroutineScope,
    pageState: MsgMessagePageState,
    messageService: MessageService
) {
    scope.launch {
        loadMoreDetails(pageState, messageService)
    }
}

internal fun beginDetailNavigation(
    pageState: MsgMessagePageState,
    detailData: MessageDetailData,
    index: Int
): Long? {
    // At most one detail navigation is in flight; 0L means none, so a second tap before the
    // transition finishes or is cancelled returns null and does nothing.
    if (pageState.navigationTransitionRequestId != 0L) return null
    // The nano timestamp serves as the request id matched later against
    // "__routeTransitionRequestId" when the transition finishes.
    val requestId = System.nanoTime()
    pageState.navigationPressedKey = detailData.navigationPressKey(index)
    pageState.navigationTransitionRequestId = requestId
    return requestId
}

internal fun cancelDetailNavigation(
    pageState: MsgMessagePageState,
    payloadKey: String,
    requestId: Long
) {
    // Only the request that started the pending navigation may cancel it; a stale id leaves the
    // newer navigation's pressed state and stored snapshot alone.
    if (pageState.navigationTransitionRequestId != requestId) return
    PageReturnStateStore.remove(payloadKey)
    pageState.navigationPressedKey = ""
    pageState.navigationTransitionRequestId = 0L
}

internal fun saveReturnState(
    payloadKey: String,
    pageState: MsgMessagePageState,
    listState: LazyListState
) {
    // The snapshot stores list data and scroll position under payloadKey so returning to this page
    // can restore it without reloading.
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
            firstVisibleItemIndex = listState.firstVisibleItemIndex,
            firstVisibleItemScrollOffset = listState.firstVisibleItemScrollOffset
        )
    )
}

internal fun exitPage(
    payloadKey: String,
    onBack: () -> Unit
) {
    // The stored snapshot is dropped before leaving so a later visit with the same key starts
    // fresh.
    PageReturnStateStore.remove(payloadKey)
    onBack()
}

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
    // Both event subscriptions are removed on dispose so handlers never touch the state of a page
    // that has left composition.
    return onDispose {
        EventUtil.off(refreshMessageToken)
        EventUtil.off(routeTransitionFinishedToken)
    }
}

private fun onRefreshMessage(
    pageState: MsgMessagePageState,
    scope: CoroutineScope,
    messageService: MessageService,
    data: Any?
) {
    // Refresh events only reload pages opened with a route id.
    if (pageState.hasRouteId) {
        reload(scope, pageState, messageService)
    }
}

// Clears the pressed state once the route transition started from this page has finished.
private fun onRouteTransitionFinished(pageState: MsgMessagePageState, data: Any?) {
    val payload = data.asMap()
    val finishedRequestId = payload?.get("__routeTransitionRequestId").asLong()
    // A missing or zero id never clears state, and an id from another page's transition is ignored
    // so this page's pending press survives.
    if (finishedRequestId == 0L || finishedRequestId != pageState.navigationTransitionRequestId) return
    pageState.navigationPressedKey = ""
    pageState.navigationTransitionRequestId = 0L
}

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

@Composable
private fun BoxScope.refresherContent(
    listState: LazyListState,
    pageState: MsgMessagePageState,
    scope: CoroutineScope,
    messageService: MessageService,
    payloadKey: String,
    onSendMessage: (Any?, Any?) -> Unit,
    showToTop: State<Boolean>
) {
    Box(modifier = Modifier.Companion.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.Companion
                .fillMaxSize()
                .navigationBarsPadding(),
            state = listState,
            content = {
                listContent(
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
