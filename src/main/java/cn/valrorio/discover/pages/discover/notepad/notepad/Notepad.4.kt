package cn.valrorio.discover.pages.discover.notepad.notepad

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.discover.R
import cn.valrorio.discover.services.asLong
import cn.valrorio.discover.services.asMap
import kotlinx.coroutines.launch

@Composable
fun NotepadScreen(
    onNavigate: (String, Map<String, Any?>?) -> Unit
) {
    val scope = rememberCoroutineScope()
    val overviewAllowed = remember { mutableStateOf(false) }
    val hasOverview = remember { mutableStateOf(true) }
    val addButtonHighlighted = remember { mutableStateOf(false) }
    val items = remember { mutableStateOf(emptyList<NotepadUiItem>()) }
    val keyword = remember { mutableStateOf("") }
    val sortKey = remember { mutableStateOf("latest") }
    val filterKey = remember { mutableStateOf("all") }
    val statusText = remember { mutableStateOf("") }
    val pressedKey = remember { mutableStateOf("") }
    val listState = rememberLazyListState()
    val scrollIndex = remember { mutableIntStateOf(0) }
    val lifecycleOwner = LocalLifecycleOwner.current
    val pageIndex = remember { mutableIntStateOf(0) }
    val resumeCount = remember { mutableIntStateOf(0) }
    val transitionRequestId = remember { mutableLongStateOf(0L) }
    val returnKey = "notepad_return_state"

    fun onAddTap() {
        // Adding is refused while overview access is not granted.
        if (!checkOverviewAuth(overviewAllowed)) return
        // The list position and contents are saved before leaving so the screen can be restored on
        // return.
        saveReturnState(returnKey, listState, items, keyword, scrollIndex, hasOverview)
        onNavigate("pages/discover/notepad/add/add", emptyMap())
    }

    fun onItemTap(item: NotepadUiItem) {
        if (!checkOverviewAuth(overviewAllowed)) return
        // A non-zero id means a transition is already pending, so further taps are ignored until
        // the finished event, a failure or disposal resets it to 0.
        if (transitionRequestId.longValue != 0L) return
        val key = notepadPressKey(item)
        // The nanosecond timestamp tags this navigation so the finished event and the failure path
        // can tell it apart from any later request.
        val requestId = System.nanoTime()
        pressedKey.value = key
        transitionRequestId.longValue = requestId
        saveReturnState(returnKey, listState, items, keyword, scrollIndex, hasOverview)
        scope.launch {
            try {
                // Let two frames render the pressed state before navigating.
                withFrameNanos { }
                withFrameNanos { }
                // A second tap or a disposal may have cleared or replaced the pending id during
                // the two frames; navigating only when it still matches keeps a stale request from
                // opening the page.
                if (transitionRequestId.longValue != requestId) return@launch
                onNavigate(
                    "pages/discover/notepad/add/add",
                    mapOf(
                        "notepad" to item.toRouteMap(),
                        "__routeTransitionRequestId" to requestId
                    )
                )
            } catch (exception: Throwable) {
                // The pressed state is cleared only if this request is still the current one, so a
                // newer request keeps its highlight; the exception is rethrown, cancellation
                // included.
                if (transitionRequestId.longValue == requestId) {
                    pressedKey.value = ""
                    transitionRequestId.longValue = 0L
                }
                throw exception
            }
        }
    }

    // The observer is keyed to the lifecycle owner, so a new owner gets a fresh observer and the
    // old one is removed.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                resumeCount.intValue = resumeCount.intValue + 1
                // The first resume is the initial display; only later resumes reload.
                if (resumeCount.intValue > 1) {
                    // If the auth query throws, access defaults to allowed rather than locking the
                    // list.
                    val auth = runCatching { bookService.overviewAuth() }.getOrDefault(true)
                    overviewAllowed.value = auth
                    // Counts and the list are reloaded on every resume after the first, so edits
                    // made on the add page show up on return.
                    refreshBookMenuCounts(scope)
                    loadNotepads(
                        scope,
                        items,
                        keyword,
                        sortKey,
                        filterKey,
                        statusText,
                        listState,
                        scrollIndex,
                        pageIndex,
                        true
                    )
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    DisposableEffect(Unit) {
        val listenerId = EventUtil.on("main.routeTransition.finished") { payload ->
            val map = payload.asMap()
            val requestId = map?.get("__routeTransitionRequestId").asLong()
            // Zero is the idle value, so a payload with no id (read as 0) never clears anything;
            // only the event for the pending request releases the pressed row.
            if (requestId != 0L && requestId == transitionRequestId.longValue) {
                pressedKey.value = ""
                transitionRequestId.longValue = 0L
            }
        }
        // Resetting here keeps a row from staying highlighted and taps from staying blocked if the
        // screen leaves before the finished event arrives.
        onDispose {
            EventUtil.off(listenerId)
            pressedKey.value = ""
            transitionRequestId.longValue = 0L
        }
    }

    val addButtonContent: @Composable () -> Unit = {
        val addButtonBg = if (addButtonHighlighted.value) {
            colorResource(R.color.color_pressed)
        } else {
            Color.Transparent
        }
        val onAddClick = remember(scope, returnKey, items, keyword, scrollIndex, hasOverview, listState, onNavigate) {
            { onAddTap() }
        }
        Box(
            modifier = Modifier
                .height(44.dp)
                .background(addButtonBg, RoundedCornerShape(topStart = 3.dp, topEnd = 0.dp, bottomEnd = 0.dp, bottomStart = 3.dp))
                .pressEffectClickable(PressPosition.Right, setOf(PressSide.Left), 15.dp, onClick = onAddClick),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "+ 新记笔记",
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(16f).sp,
                fontWeight = FontWeight.Bold,
                lineHeight = displayService.getFontSize(18f).sp
            )
        }
    }
}
