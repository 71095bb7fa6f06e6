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

@Composable
fun MsgMessagePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // The message may arrive wrapped under "data", "item" or "message"; otherwise the params are the message.
    val routeData = remember(params) { asMap(params["data"] ?: params["item"] ?: params["message"]) ?: params }
    val routeKey = remember(routeData) { routeData.toStableRouteKey() }
    // The key includes the user id, so a snapshot saved under one account is never restored for
    // another.
    val returnStateKey = remember(routeKey) { "msg-message|${userService.user.userId}|$routeKey" }
    // The snapshot is taken, not read, so it restores the page once; a later composition with the
    // same key starts from fresh state.
    val snapshot = remember(returnStateKey) { PageReturnStateStore.take<MsgMessageReturnSnapshot>(returnStateKey) }
    // Keyed on returnStateKey so a new route or user gets a new state object instead of reusing
    // the old one.
    val state = remember(returnStateKey) {
        MsgMessagePageState().apply {
            snapshot?.let {
                title = it.title
                msgType = it.msgType
                msgId = it.msgId
                msgIdText = it.msgIdText
                details = it.details
                lastPage = it.isLastPage
                pageIndex = it.pageIndex
                initializedRouteKey = it.initializedRouteKey
            }
        }
    }
    val scope = rememberCoroutineScope()
    // Restores the scroll position saved in the snapshot; without one the list opens at the top.
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = snapshot?.listIndex ?: 0,
        initialFirstVisibleItemScrollOffset = snapshot?.listOffset ?: 0
    )
    val service = remember { MessageService.getInstance() }
    val isNearEnd by remember { derivedStateOf { isNearListEnd(listState) } }
    val shouldLoadMore by remember { derivedStateOf { canLoadMore(state, listState) } }

    LaunchedEffect(routeKey) {
        // Already set up for this route (e.g. restored from a return snapshot): only reset transient flags.
        if (state.initializedRouteKey == routeKey && state.hasRouteId) {
            state.loading = false
            state.refreshing = false
            state.loadingMore = false
            state.navigationPressedKey = ""
            state.navigationTransitionRequestId = 0L
            return@LaunchedEffect
        }

        // Route params that don't pass applyRouteParams close the page after a failure toast,
        // before any load or mark-as-read.
        if (!applyRouteParams(state, routeData)) {
            Uni.showFailToast("参数错误")
            exitPage(returnStateKey, onBack)
            return@LaunchedEffect
        }

        // Recorded before loading so the DisposableEffect keyed on initializedRouteKey restarts
        // for this route.
        state.initializedRouteKey = routeKey
        reloadDetails(state, service)
        // Marks as read only when the route carries an id.
        if (state.hasRouteId) service.markAsRead(state.routeId())
    }

    DisposableEffect(state.initializedRouteKey) {
        routeEffect(state, scope, service, this)
    }

    // Keyed on the boolean, so it fires once each time the list crosses into the load-more zone,
    // not on every scroll.
    LaunchedEffect(shouldLoadMore) {
        if (shouldLoadMore) loadMore(scope, state, service)
    }

    Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        // Customer-service conversations get no delete action.
        NavBar(
            title = state.title,
            rightText = if (state.msgType == "客服" || state.msgType == "咨询客服") "" else "删除",
            onLeftClick = { exitPage(returnStateKey, onBack) },
            onRightClick = { confirmDelete(state, scope, service, returnStateKey, onBack) }
        )
        Refresher(
            refreshing = state.refreshing,
            onRefresh = { refresh(state, scope, service) },
            modifier = Modifier.weight(1f).fillMaxWidth()
        ) {
            renderBody(listState, state, scope, service, returnStateKey, onNavigate, isNearEnd, this)
        }
    }
}
