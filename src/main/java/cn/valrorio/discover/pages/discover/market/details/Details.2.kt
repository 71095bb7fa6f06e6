package cn.valrorio.discover.pages.discover.market.details

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.utils.Uni
import cn.valrorio.discover.R

private val MarketRed = Color(0xFFC40000)

@Composable
fun MarketDetailsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (route: String, params: Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Parsing is keyed on the params map, so a new map yields a new detail and resets the states
    // keyed on it below.
    val initialDetail = remember(params) { parseMarketDetailFromParams(params) }
    val coroutineScope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    val density: Density = LocalDensity.current
    // The inset is read in pixels and turned into dp with the current density, so it can be
    // compared with the dp fallback.
    val systemBottom = with(density) { WindowInsets.navigationBars.getBottom(density).toDp() }
    // Fall back to a fixed gap when there is no navigation bar inset.
    val bottomPadding = if (systemBottom > 0.dp) systemBottom else 12.dp

    val detailState = remember(initialDetail) { mutableStateOf(initialDetail) }
    // Starts visible only for a positive id, so an invalid id never renders the detail column
    // while the effect is about to leave.
    val visibleState = remember(initialDetail) { mutableStateOf(initialDetail.id > 0L) }
    val chatState = remember { mutableStateOf(emptyList<MarketCommentUi>()) }
    // Shared with the comment delete flow; it starts at 0 before any comment has been
    // long-pressed.
    val menuTargetId = remember { mutableStateOf(0L) }

    // Keyed on the id, so the check, reset and reload rerun only when a different id arrives. A
    // non-positive id shows a failure toast and leaves the page before any load is attempted.
    LaunchedEffect(initialDetail.id) {
        if (initialDetail.id <= 0L) {
            Uni.showFailToast("参数错误")
            onBack()
            return@LaunchedEffect
        }
        // Writes the parsed detail back before loading, so the state starts from the fresh params
        // even when the state object was kept.
        detailState.value = initialDetail
        visibleState.value = true
        loadChatList(visibleState, chatState, detailState)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF)),
    ) {
        NavBar(
            title = "求购详情",
            actionText = if (canDeleteClue(visibleState, detailState)) "删除" else "",
            actionTextColor = MarketRed,
            onBack = onBack,
            onActionClick = {
                confirmDeleteClue(
                    visible = visibleState,
                    detail = detailState,
                    coroutineScope = coroutineScope,
                    onBack = onBack,
                )
            },
        )
        // When hidden, the placeholder takes the same weighted space below the bar that the
        // scrolling detail would use.
        if (visibleState.value) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(scrollState),
            ) {
                MarketHeader(
                    detail = detailState.value,
                    onMessage = {
                        openChatPage(
                            onNavigate = onNavigate,
                            visible = visibleState,
                            detail = detailState,
                        )
                    },
                )
                MarketInfo(detail = detailState.value)
                HorizontalDivider(
                    modifier = Modifier.padding(start = 15.dp, top = 10.dp, end = 15.dp, bottom = 15.dp),
                    color = colorResource(R.color.color_F0F0F0),
                )
                ChatSection(
                    detail = detailState.value,
                    chatItems = chatState.value,
                    currentUserId = currentUserId(),
                    onSend = { sender ->
                        openMessageBox(
                            onNavigate = onNavigate,
                            visible = visibleState,
                            coroutineScope = coroutineScope,
                            detail = detailState,
                            chatItems = chatState,
                            sender = sender,
                        )
                    },
                    onLongClick = { comment ->
                        confirmDeleteComment(
                            menuTargetId = menuTargetId,
                            coroutineScope = coroutineScope,
                            visible = visibleState,
                            detail = detailState,
                            chatItems = chatState,
                            comment = comment,
                        )
                    },
                )
                // Keeps the last comment clear of the navigation bar, or leaves a 12 dp gap when
                // there is no inset.
                Spacer(modifier = Modifier.height(bottomPadding))
            }
        } else {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "暂无求购信息",
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = 15.sp,
                )
            }
        }
    }
}
