/*
 * Shows a collapsible notice strip for the current shop, whose height animates between 0 and 20dp
 * from the show and expanded flags in the hoisted ShopBoardState. Board data arrives three ways: a
 * service fetch when the shop id or refresh token changes, a "shop.posters.reload" event that
 * refetches, and "shop.board.reload" payloads, live or sticky, applied directly. Every path ends
 * in applyBoard, which mutates the state and uses expandAnimationToken to drop stale delayed
 * expansions. A tap checks management permission, then navigates to the manage page or shows the
 * text in a modal.
 */
package cn.valrorio.shop.pages.home.components

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp

import cn.valrorio.common.components.BoardMarquee
import cn.valrorio.common.services.getShopService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.shop.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ShopBoard(
    state: ShopBoardState,
    currentShopId: Long,
    minishopRefreshToken: Int,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    modifier: Modifier = Modifier
) {
    val scope = rememberCoroutineScope()
    val panelHeight by animateDpAsState(
        targetValue = if (state.show && state.expanded) 20.dp else 0.dp,
        animationSpec = tween(durationMillis = 280),
        label = "ShopBoardHeight"
    )

    // Status "开启" means shown, and blank content falls back to a placeholder; a re-expand is
    // forced when the board was hidden, the text changed, or the panel sits at zero height, so it
    // collapses and then animates open again.
    fun applyBoard(
        status: String,
        content: String
    ) {
        val nextShow = status == "开启"
        val nextContent = content.takeIf { it.isNotBlank() } ?: "暂无公告"
        val shouldStartExpand = nextShow && (
            !state.show ||
            state.content != nextContent ||
            panelHeight <= 0.dp
        )
        // Returns early only when nothing changed and the board is already expanded; identical
        // data while collapsed still continues and may expand.
        if (state.show == nextShow && state.content == nextContent && state.expanded) {
            return
        }
        state.show = nextShow
        state.content = nextContent
        if (!nextShow) {
            // Bumping the token makes any pending expand coroutine exit, so a hidden board is not
            // reopened.
            state.expandAnimationToken += 1
            state.expanded = false
            return
        }
        if (shouldStartExpand) {
            state.expanded = false
            val token = state.expandAnimationToken + 1
            state.expandAnimationToken = token
            scope.launch {
                // Let the collapsed state settle for a frame before expanding again
                delay(16L)
                // If two updates land within 16ms, the first coroutine holds token n+1 and the
                // second n+2; the first sees a mismatch and quits, so only the latest expands.
                if (!state.show || token != state.expandAnimationToken) return@launch
                state.expanded = true
            }
        }
    }

    fun applyBoardReload(payload: Any?) {
        val map = payload as? Map<*, *> ?: return
        // storeId may come as a number or a numeric string; anything else drops the payload.
        val storeId = (map["storeId"] as? Number)?.toLong() ?: map["storeId"]?.toString()?.toLongOrNull() ?: return
        if (storeId != currentShopId) return
        val status = map["status"]?.toString().orEmpty()
        // A payload without status is ignored rather than treated as a hide.
        if (status.isBlank()) return
        val content = map["content"]?.toString().orEmpty()
        applyBoard(
            status = status,
            content = content
        )
    }

    fun refresh() {
        scope.launch {
            val board = withContext(Dispatchers.IO) {
                getShopService().getBoard(currentShopId)
            }
            applyBoard(board.status, board.content)
        }
    }

    LaunchedEffect(currentShopId, minishopRefreshToken) {
        // The state outlives this composition, so a return with the same shop and token skips the
        // refetch.
        if (state.initialized && state.boundShopId == currentShopId && state.lastRefreshToken == minishopRefreshToken) return@LaunchedEffect
        state.initialized = true
        state.boundShopId = currentShopId
        state.lastRefreshToken = minishopRefreshToken
        refresh()
    }

    // Keyed on the shop id so the listeners, which capture currentShopId, re-register for a new
    // shop; the sticky payload is read after registering so an event posted earlier still applies
    // once.
    DisposableEffect(currentShopId) {
        val refreshTokenId = EventUtil.on("shop.posters.reload") {
            refresh()
        }
        val boardEventId = EventUtil.on("shop.board.reload") { payload ->
            applyBoardReload(payload)
        }
        val stickyPayload = EventUtil.consumeSticky("shop.board.reload")
        if (stickyPayload != null) {
            applyBoardReload(stickyPayload)
        }
        onDispose {
            EventUtil.off("shop.posters.reload", refreshTokenId)
            EventUtil.off("shop.board.reload", boardEventId)
        }
    }

    // The strip stays composed while shrinking after a hide, and leaves only once the height
    // reaches 0.
    if (!state.show && panelHeight <= 0.dp) return

    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(panelHeight)
            .background(colorResource(R.color.color_F0F0F0))
            .clickable(enabled = panelHeight > 0.dp) {
                scope.launch {
                    val canManageBoard = withContext(Dispatchers.IO) {
                        getShopService().getBoardAuth(currentShopId)
                    }
                    if (canManageBoard) {
                        onNavigate("pages/shop/manage/board/board", emptyMap<String, Any?>())
                    } else {
                        Uni.showModal(
                            title = "店铺公告",
                            content = state.content,
                            showCancel = false,
                            confirmText = "确定"
                        )
                    }
                }
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The marquee height follows the animated panel height.
        BoardMarquee(
            state.content,
            true,
            4f,
            -1,
            true,
            fontColor = colorResource(R.color.color_000000),
            horizontalPadding = 0f,
            heightValue = panelHeight.value
        )
    }
}
