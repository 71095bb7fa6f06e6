package cn.valrorio.discover.pages.home

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.text.style.TextAlign
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.discover.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun ignoreNavigation(route: String, params: Map<String, Any?>) = Unit

internal fun saveScrollPosition(
    state: DiscoverPageState,
    scrollState: ScrollState,
    pageKey: Long,
) {
    state.scrollValue = scrollState.value
    DiscoverScrollPositionCache.update(pageKey, scrollState.value)
}

private fun beginNavigation(
    navigationRequestId: MutableLongState,
    state: DiscoverPageState,
    scrollState: ScrollState,
    pageKey: Long,
    selectedTab: MutableState<String>,
    tab: String,
): Long? {
    // A nonzero id means a navigation is already in flight, so further taps are ignored until the
    // finished event or a cancel resets it to 0.
    if (navigationRequestId.longValue != 0L) return null
    saveScrollPosition(state, scrollState, pageKey)
    // Each request gets its own id, so a stale completion or cancel for an older request cannot
    // reset a newer one.
    val requestId = System.nanoTime()
    // The tab is highlighted before navigating so it shows as active while the two frames pass.
    selectedTab.value = tab
    navigationRequestId.longValue = requestId
    return requestId
}

private fun CoroutineScope.finishNavigationStart(
    navigationRequestId: MutableLongState,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    requestId: Long,
    route: String,
    params: Map<String, Any?>,
) {
    if (navigationRequestId.longValue != requestId) return
    launch {
        // 等待两帧后再发起导航，期间请求被取消或替换则放弃
        withFrameNanos {}
        withFrameNanos {}
        if (navigationRequestId.longValue != requestId) return@launch
        // The request id travels with the route so the later "main.routeTransition.finished" event
        // can be matched to this request.
        onNavigate(route, params + mapOf("__routeTransitionRequestId" to requestId))
    }
}

private fun cancelNavigation(
    navigationRequestId: MutableLongState,
    selectedTab: MutableState<String>,
    requestId: Long,
) {
    if (navigationRequestId.longValue != requestId) return
    selectedTab.value = ""
    navigationRequestId.longValue = 0L
}

private fun navigateWithTransition(
    navigationRequestId: MutableLongState,
    state: DiscoverPageState,
    scrollState: ScrollState,
    pageKey: Long,
    selectedTab: MutableState<String>,
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    tab: String,
    route: String,
    params: Map<String, Any?> = emptyMap()
) {
    val requestId = beginNavigation(navigationRequestId, state, scrollState, pageKey, selectedTab, tab) ?: return
    scope.finishNavigationStart(navigationRequestId, onNavigate, requestId, route, params)
}

private fun reload(pageState: DiscoverPageState, scope: CoroutineScope) {
    reloadDiscover(pageState, scope)
}

private fun DisposableEffectScope.disposable(
    pageState: DiscoverPageState,
    scope: CoroutineScope,
    navigationRequestId: MutableLongState,
    isTabVisible: State<Boolean>,
    selectedTab: MutableState<String>,
    scrollState: ScrollState,
    pageKey: Long
): DisposableEffectResult {
    val tabOff = EventUtil.on("discover.onTab") { reload(pageState, scope) }
    val transitionOff = EventUtil.on("main.routeTransition.finished") { payload ->
        val id = payload.asMap()?.get("__routeTransitionRequestId").asString().toLongOrNull() ?: 0L
        // 仅处理本页发起的转场完成事件
        if (id != 0L && id == navigationRequestId.longValue) {
            // The highlight is cleared only when the tab is hidden. The request is released either
            // way.
            if (!isTabVisible.value) selectedTab.value = ""
            navigationRequestId.longValue = 0L
        }
    }
    return onDispose {
        EventUtil.off(tabOff)
        EventUtil.off(transitionOff)
        // Scroll position is also saved on dispose, not only when navigation starts.
        saveScrollPosition(pageState, scrollState, pageKey)
    }
}

@Composable
private fun ColumnScope.livingCell(
    pageState: DiscoverPageState,
    scrollState: ScrollState,
    pageKey: Long,
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    selectedTab: MutableState<String>,
    navigationRequestId: MutableLongState
) {
    DiscoverCell(
        title = "车商记直播间",
        subtitle = "二手车财税知识讲解\n车商记使用教程讲解",
        icon = R.drawable.living_gif,
        active = selectedTab.value == "车商记直播间",
        showHot = hasHot(pageState.config, "车商记直播间"),
        align = TextAlign.End,
        onClick = {
            val requestId = beginNavigation(navigationRequestId, pageState, scrollState, pageKey, selectedTab, "车商记直播间") ?: return@DiscoverCell
            onLiving(
                scope,
                onNavigate = { route, params -> scope.finishNavigationStart(navigationRequestId, onNavigate, requestId, route, params) },
                onNavigationCancelled = { cancelNavigation(navigationRequestId, selectedTab, requestId) }
            )
        }
    )
}
