/*
 * Shows an animated, tappable notice strip for the current book and keeps it in sync from three
 * sources: a fetch from bookService, book-change callbacks, and "book.board.refresh" events that
 * carry a map payload. Every source ends in applyBoard, which writes show, content and expanded on
 * the shared BookBoardState. It also bumps expandAnimationToken so that only the latest delayed
 * expand takes effect. The composable animates its height between 0 and 20 dp from show and
 * expanded, and stays in composition while collapsing. A tap checks board permission off the main
 * thread, then either navigates or shows a modal with the content.
 */
package cn.valrorio.book.pages.home.components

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
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import cn.valrorio.book.R
import cn.valrorio.book.services.bookPermissionService
import cn.valrorio.common.components.BoardMarquee
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.bookService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Writes a payload straight into state for an explicit book id, with no delayed-expand handshake.
 * Returns null if the payload is not a map, the id is missing, unparsable or different, or the
 * status is blank; otherwise it returns the new show flag. For example, bookId "42" with
 * expectedBookId 42 passes, because strings are parsed with toLongOrNull.
 */
fun applyBookBoardRefreshPayload(
    state: BookBoardState,
    payload: Any?,
    expectedBookId: Long,
): Boolean? {
    val map = payload as? Map<*, *> ?: return null
    val bookId = when (val raw = map["bookId"]) {
        is Number -> raw.toLong()
        else -> raw?.toString()?.toLongOrNull()
    } ?: return null
    if (bookId != expectedBookId) return null

    val status = map["status"]?.toString().orEmpty()
    if (status.isBlank()) return null

    // Only an exact match with this literal turns the board on; any other non-blank status hides
    // it.
    val show = status == "\u5f00\u542f"
    val content = map["content"]?.toString().orEmpty().ifBlank { "\u6682\u65e0\u516c\u544a" }
    state.show = show
    state.content = content
    // Setting expanded together with show opens the strip at once, unlike applyBoard's one-frame
    // delay.
    state.expanded = show
    return show
}

@Composable
fun BookBoard(
    state: BookBoardState,
    modifier: Modifier = Modifier,
    onShown: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    val scope = rememberCoroutineScope()

    val heightDpState = animateDpAsState(
        targetValue = if (state.show && state.expanded) 20.dp else 0.dp,
        animationSpec = tween(durationMillis = 280),
        label = "BookBoardHeight"
    )
    val heightDp by heightDpState

    // The initialized and boundBookId check stops a state object that already holds this book's
    // board from being fetched again when the effect relaunches.
    LaunchedEffect(bookManagerService.currentBookId) {
        val currentBookId = bookManagerService.currentBookId
        if (!state.initialized || state.boundBookId != currentBookId) {
            state.initialized = true
            state.boundBookId = currentBookId
            refresh(scope, state, onShown, heightDpState)
        }
    }

    // Listeners are re-registered for each book id, and onDispose removes both the book-change
    // callback and the event token, so old listeners stop firing.
    DisposableEffect(bookManagerService.currentBookId) {
        val off = bookManagerService.onBookChange { refresh(scope, state, onShown, heightDpState) }
        val boardToken = EventUtil.on("book.board.refresh") { payload ->
            if (!applyBoardReload(state, onShown, scope, heightDpState, payload)) {
                refresh(scope, state, onShown, heightDpState)
            }
        }
        // The sticky event is consumed after the listener is registered, so a refresh posted
        // before this composable appeared still applies. A payload that fails validation falls
        // back to a full fetch.
        EventUtil.consumeSticky("book.board.refresh")?.let { stickyPayload ->
            if (!applyBoardReload(state, onShown, scope, heightDpState, stickyPayload)) {
                refresh(scope, state, onShown, heightDpState)
            }
        }
        onDispose {
            off()
            EventUtil.off("book.board.refresh", boardToken)
        }
    }

    // Stays composed while heightDp is above zero after show turns false, so the collapse
    // animation can finish.
    if (state.show || heightDp > 0.dp) {
        Row(
            modifier = modifier
                .fillMaxWidth()
                .height(heightDp)
                .background(colorResource(R.color.color_F0F0F0))
                .clickable(
                    enabled = heightDp > 0.dp,
                    onClick = {
                        scope.launch {
                            // Permission is looked up for the book that is current at tap time,
                            // not the one bound at composition.
                            val auth = withContext(Dispatchers.IO) {
                                bookPermissionService.getBoardAuth(bookManagerService.currentBookId)
                            }
                            if (auth) {
                                onNavigate("pages/book/manage/board/board", emptyMap())
                            } else {
                                Uni.showModal(
                                    "\u8d26\u672c\u516c\u544a",
                                    state.content,
                                    showCancel = false,
                                    confirmText = "\u786e\u5b9a",
                                )
                            }
                        }
                    }
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            BoardMarquee(
                text = state.content,
                start = true,
                step = 4f,
                loop = -1,
                fontColor = colorResource(R.color.color_000000),
                heightValue = heightDp.value,
            )
        }
    }
}

/**
 * A null result counts as an empty status and content, which hides the board.
 */
private fun refresh(scope: CoroutineScope, state: BookBoardState, onShown: () -> Unit, heightDp: State<Dp>) {
    scope.launch {
        val info = withContext(Dispatchers.IO) { bookService.getBoard(bookManagerService.currentBookId) }
        val status = info?.status ?: ""
        val content = info?.content ?: ""
        applyBoard(state, onShown, scope, heightDp, status, content)
    }
}

private fun applyBoard(state: BookBoardState, onShown: () -> Unit, scope: CoroutineScope, heightDp: State<Dp>, status: String, content: String) {
    val show = status == "\u5f00\u542f"
    val c = content.ifBlank { "\u6682\u65e0\u516c\u544a" }
    val wasShown = state.show
    // True when the board is newly shown, its content changed, or the animated height is still 0.
    // For example, if it is already shown with the same content at 20 dp, this is false and the
    // strip does not re-collapse.
    val shouldAnimateIn = show && (!state.show || state.content != c || heightDp.value <= 0.dp)
    // A collapsed board (expanded false) also counts as a change, so it is re-applied.
    if (state.show != show || state.content != c || !state.expanded) {
        state.show = show
        state.content = c
        if (show && !wasShown) {
            onShown()
        }
        if (!show) {
            // Hiding bumps the token, so any pending delayed expand from an earlier call is
            // discarded.
            state.expandAnimationToken += 1
            state.expanded = false
        } else if (shouldAnimateIn) {
            state.expanded = false
            // Each later call increments the token, so the check below lets only the newest launch
            // expand.
            val token = ++state.expandAnimationToken
            scope.launch {
                // let the collapsed state settle for about a frame before expanding
                delay(16L)
                if (state.show && token == state.expandAnimationToken) {
                    state.expanded = true
                }
            }
        }
    }
}

private fun applyBoardReload(
    state: BookBoardState,
    onShown: () -> Unit,
    scope: CoroutineScope,
    heightDp: State<Dp>,
    payload: Any?,
): Boolean {
    // Returns false for any payload it cannot apply, so callers fall back to refresh. The id is
    // compared with the current book, and the update goes through applyBoard.
    val map = payload as? Map<*, *> ?: return false
    val bookId = when (val raw = map["bookId"]) {
        is Number -> raw.toLong()
        else -> raw?.toString()?.toLongOrNull()
    } ?: return false
    if (bookId != bookManagerService.currentBookId) return false
    val status = map["status"]?.toString().orEmpty()
    if (status.isBlank()) return false
    val content = map["content"]?.toString().orEmpty()
    applyBoard(state, onShown, scope, heightDp, status, content)
    return true
}
