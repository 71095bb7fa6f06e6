package cn.valrorio.msg.pages.msg.chat.components.chat_list

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.msg.R
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

@Composable
fun ChatListComponent(
  msgList: List<ChatRow>,
  target: ChatTarget,
  userId: Long,
  userPortrait: String = "",
  modifier: Modifier = Modifier,
  scrollToBottomTick: Long = 0L,
  noMore: Boolean = true,
  loading: Boolean = false,
  onLoadMore: () -> Unit = { },
  onMenuAction: (ChatRow, String) -> Unit = { _, _ -> },
  onOpenUserInfo: (ChatTarget) -> Unit = { },
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
  val listState = rememberLazyListState()
  val scope = rememberCoroutineScope()
  var latestMessageKey by remember { mutableStateOf("") }
  // Off until the first jump to the bottom has finished.
  var historyLoadEnabled by remember { mutableStateOf(false) }
  var historyLoadTriggerArmed by remember { mutableStateOf(true) }
  var topHistoryLoadingVisible by remember { mutableStateOf(false) }
  var scrollTriggerTime by remember { mutableLongStateOf(0L) }
  var anchorIndex by remember { mutableIntStateOf(0) }
  var topAnchorKey by remember { mutableStateOf<Any?>(null) }

  val bg = Color(0xFFF1F1F1)
  val white = colorResource(R.color.color_FFFFFF)
  val textColor = colorResource(R.color.color_272727)
  val grayColor = colorResource(R.color.color_8B8B8B)
  val pressedColor = colorResource(R.color.color_pressed)

  fun newestMessageKey(): String = msgList.lastOrNull()?.key ?: ""

  // History loading stays off while jumping to the bottom and is re-armed afterwards.
  fun scrollToBottom() {
    historyLoadEnabled = false
    scope.launch {
      // Index past the last row plus a large offset; the list clamps both, so this lands at the
      // very end.
      listState.scrollToItem(msgList.size, 10000)
      // Re-armed only after the jump finishes, so the starting position at index 0 cannot fire a
      // history load.
      historyLoadTriggerArmed = true
      historyLoadEnabled = true
    }
  }

  LaunchedEffect(msgList.size, newestMessageKey()) {
    val newKey = newestMessageKey()
    // Clearing the stored key makes the first message after an empty list scroll to the bottom.
    if (newKey.isEmpty()) {
      latestMessageKey = ""
      return@LaunchedEffect
    }
    // Only a change of the newest key scrolls, so prepending older history grows the size without
    // jumping to the bottom.
    if (newKey != latestMessageKey) {
      latestMessageKey = newKey
      scrollToBottom()
    }
  }

  LaunchedEffect(scrollToBottomTick) {
    // Zero is the initial tick, so no jump happens on first composition.
    if (scrollToBottomTick > 0 && msgList.isNotEmpty()) {
      scrollToBottom()
    }
  }

  LaunchedEffect(loading) {
    if (loading) {
      topHistoryLoadingVisible = true
    } else {
      topHistoryLoadingVisible = false
    }
  }

  // Restarts on these keys so the collector sees current values of noMore, loading and the list
  // size.
  LaunchedEffect(listState, historyLoadEnabled, loading, noMore, msgList.size) {
    snapshotFlow {
      listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset
    }.collectLatest { (index, offset) ->
      if (!historyLoadEnabled) {
        return@collectLatest
      }
      // Near the top means the first item is showing and less than 80 px of it has scrolled off.
      val isNearTop = index == 0 && offset < 80
      if (!isNearTop) {
        // Leaving the top zone re-arms the trigger, giving one load per visit to the top.
        historyLoadTriggerArmed = true
        return@collectLatest
      }
      if (historyLoadTriggerArmed && !noMore && !loading && msgList.isNotEmpty()) {
        // Disarmed before calling out, so further scroll events at the top cannot request the same
        // page twice.
        historyLoadTriggerArmed = false
        // Shown at once, before the caller has set loading.
        topHistoryLoadingVisible = true
        onLoadMore()
      }
    }
  }

  DisposableEffect(Unit) {
    onDispose {
      anchorIndex = 0
      topAnchorKey = null
    }
  }

  Box(
    modifier = modifier
      .fillMaxSize()
      .background(bg),
    contentAlignment = Alignment.TopCenter
  ) {
    LazyColumn(
      modifier = Modifier
        .fillMaxSize()
        .background(bg),
      state = listState
    ) {
      chatListContent(
        msgList = msgList,
        userId = userId,
        target = target,
        userPortrait = userPortrait,
        white = white,
        textColor = textColor,
        grayColor = grayColor,
        pressedColor = pressedColor,
        onOpenUserInfo = onOpenUserInfo,
        scope = scope,
        onNavigate = onNavigate,
        onMenuAction = onMenuAction,
        scrollTriggerTime = scrollTriggerTime,
        anchorIndex = anchorIndex,
        topAnchorKey = topAnchorKey,
      )
    }

    // Either flag keeps the indicator up, covering the gap between the trigger and loading turning
    // true.
    if (topHistoryLoadingVisible || loading) {
      HistoryLoadingView(
        modifier = Modifier
          .padding(top = 6.dp)
          .height(28.dp),
        bg = bg,
        grayColor = grayColor,
      )
    }
  }
}

@Composable
private fun HistoryLoadingView(
  modifier: Modifier,
  bg: Color,
  grayColor: Color,
) {
  Box(
    modifier = modifier,
    contentAlignment = Alignment.TopCenter,
  ) {
    Card(
      modifier = Modifier,
      shape = RoundedCornerShape(999.dp),
      colors = CardDefaults.cardColors(containerColor = bg.copy(alpha = 0.92f)),
    ) {
      Row(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        CircularProgressIndicator(
          modifier = Modifier.size(14.dp),
          strokeWidth = 1.8.dp,
          color = grayColor,
        )
        Text(
          text = "加载更多历史消息…",
          color = grayColor,
          fontSize = 12.sp,
        )
      }
    }
  }
}
