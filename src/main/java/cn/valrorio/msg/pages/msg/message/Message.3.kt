package cn.valrorio.msg.pages.msg.message

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.stopScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.LoadMore
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.msg.R
import cn.valrorio.msg.pages.msg.message.item.MessageDetailData
import cn.valrorio.msg.services.MessageService
import cn.valrorio.msg.utils.resolveMessageConversationTitle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Suppress("FunctionName")
private fun LazyListScope.MessageList(
    state: MsgMessagePageState,
    scope: CoroutineScope,
    messageService: MessageService,
    keyword: String,
    listState: LazyListState,
    onItemAction: (Int, MessageDetailData) -> Unit
) {
    // With no details only the empty placeholder is shown, so the load-more footer never appears
    // on an empty list.
    if (state.details.isEmpty()) {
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
            MessageDetailItem(
                index = index,
                item = item,
                details = details,
                state = state,
                scope = scope,
                messageService = messageService,
                keyword = keyword,
                listState = listState,
                onItemAction = onItemAction
            )
        }

        item(key = "message_load_more") {
            LoadMore(
                floading = state.loadingMore,
                fbText = listOf(
                    "正在拼命拉取...",
                    if (state.isLastPage) "-- 没有更多了 --" else "-- 上拉加载更多 --"
                ),
                paddingTop = 0.dp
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
        // Any running fling is halted first, otherwise it would keep moving the list against the
        // jump below.
        listState.stopScroll()
        // Already at the very top, so no jump or animation is launched.
        if (listState.firstVisibleItemIndex == 0 && listState.firstVisibleItemScrollOffset == 0) {
            return@launch
        }
        // An offset taken from item 0 or 1 is kept as the offset on item 0, so the jump stays
        // close to the current view; anything further down is first snapped to item 1 so the final
        // animation covers at most about one item.
        if (listState.firstVisibleItemIndex == 0 || listState.firstVisibleItemIndex <= 1) {
            listState.scrollToItem(index = 0, scrollOffset = listState.firstVisibleItemScrollOffset)
        } else {
            listState.scrollToItem(index = 1)
        }
        listState.animateScrollToItem(index = 0, scrollOffset = 0)
    }
}

private fun MsgMessagePageState.applyRouteParams(params: Map<String, Any?>): Boolean {
    // "id" wins; "messageId" is only the fallback when "id" does not yield a value.
    msgId = params["id"].asLong(params["messageId"].asLong())
    msgIdText = resolveMessageIdValue(params)
    // The type is normalized twice: first from the raw route title, then again from the resolved
    // conversation title, which may differ from the raw one.
    msgType = normalizeRouteType(params["type"].asText(), params["title"].asText())
    title = resolveMessageConversationTitle(params["title"], msgType)
    msgType = normalizeRouteType(msgType, title)
    // Paging and busy flags are reset so a new route never shows or extends the previous
    // conversation's list.
    details = emptyList()
    pageIndex = 1
    isLastPage = false
    loading = false
    loadingMore = false
    refreshing = false
    return hasRouteId
}

private suspend fun MsgMessagePageState.reloadDetails(messageService: MessageService) {
    // A reload already in flight is not restarted; its finally block also clears the refresh and
    // load-more flags.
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
            // Without a route id there is nothing to fetch, so the list is empty and marked as the
            // last page to block load-more.
            details = emptyList()
            isLastPage = true
        }
    } finally {
        loading = false
        refreshing = false
        loadingMore = false
    }
}

private suspend fun MsgMessagePageState.loadMoreDetails(
    messageService: MessageService
) {
    // Load-more is skipped while any other load runs, after the last page, or without a route id.
    if (loading || refreshing || loadingMore || isLastPage || !hasRouteId) return
    loadingMore = true
    try {
        val nextPage = pageIndex + 1
        val result = fetchDetails(
            state = this,
            messageService = messageService,
            pageIndex = nextPage
        )
        details = mergeDetails(details, result.list)
        isLastPage = result.isLastPage
        // The page index only advances after a successful fetch, so a failed page is requested
        // again next time.
        pageIndex = nextPage
    } finally {
        loadingMore = false
    }
}
