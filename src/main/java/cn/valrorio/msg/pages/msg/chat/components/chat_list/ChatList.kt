/*
 * Shows a chat conversation as a lazily built column of rows, keeps it pinned to the newest
 * message, asks the caller for older history when the user scrolls near the top, and draws each
 * message according to its type. ChatListComponent owns the scroll, history-trigger and
 * voice-playback state and passes it down through chatListContent to the row composables. The
 * handlers for voice, image, video, car and long-press taps work on that same state. Voice
 * playback shares three values: the playing row id, a token that each play or stop increments, and
 * the progress-polling job; a coroutine that sees a newer token gives up without touching state.
 * Time headers format message timestamps relative to today and yesterday, reading date and clock
 * parts by regex first and by strict SimpleDateFormat patterns as a fallback.
 */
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
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.audioService
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.ui.draw.clip
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import coil.compose.AsyncImage
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.unit.Dp
import cn.valrorio.common.services.getDisplayService
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Stateful chat list. Any change of scrollToBottomTick to a positive value forces a jump to the
 * newest row. onLoadMore is only requested while noMore and loading are both false. onMenuAction
 * receives the row and the label of the action-sheet entry the user picked.
 */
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
  // Key of the last row seen so far. Comparing against it lets the list jump to the bottom only
  // when a new newest message arrives, not when older rows are prepended.
  var latestMessageKey by remember { mutableStateOf("") }
  // Starts false so the near-top check cannot call onLoadMore before the first jump to the bottom
  // has finished.
  var historyLoadEnabled by remember { mutableStateOf(false) }
  // Armed means the user has left the top zone since the last request. It allows one onLoadMore
  // per visit to the top instead of one per scroll event.
  var historyLoadTriggerArmed by remember { mutableStateOf(true) }
  // Set as soon as a history request fires, before the caller flips loading, so the indicator
  // appears without waiting a frame.
  var topHistoryLoadingVisible by remember { mutableStateOf(false) }
  // Shared voice state: 0L means no row is playing, the token only grows, and the job polls
  // playback progress for the current row.
  val playingVoiceId = remember { mutableLongStateOf(0L) }
  val voicePlayToken = remember { mutableIntStateOf(0) }
  val voicePlayJob = remember { mutableStateOf<Job?>(null) }

  val bg = Color(0xFFF1F1F1)
  val white = colorResource(R.color.color_FFFFFF)
  val textColor = colorResource(R.color.color_272727)
  val grayColor = colorResource(R.color.color_8B8B8B)
  val pressedColor = colorResource(R.color.color_pressed)

  // Empty string for an empty list. The effect below treats that as a reset.
  fun newestMessageKey(): String = msgList.lastOrNull()?.rowKey() ?: ""

  // History loading stays off while jumping to the bottom and is re-armed afterwards.
  fun scrollToBottom() {
    historyLoadEnabled = false
    scope.launch {
      // Targets the index one past the last row with a large pixel offset, so the list lands at
      // the end of the last row rather than at its top. The msgList read here is the one captured
      // by the current composition.
      listState.scrollToItem(msgList.size, 10000)
      historyLoadTriggerArmed = true
      historyLoadEnabled = true
    }
  }

  // Re-runs on every size change, but only scrolls when the last row's key differs. Example: 20
  // rows, 10 older rows prepended gives 30 rows with the same last key, so there is no jump. A new
  // message appended changes the key, and the list scrolls. An empty list clears the key so the
  // first message to arrive scrolls again.
  LaunchedEffect(msgList.size, newestMessageKey()) {
    val newKey = newestMessageKey()
    if (newKey.isEmpty()) {
      latestMessageKey = ""
      return@LaunchedEffect
    }
    if (newKey != latestMessageKey) {
      latestMessageKey = newKey
      scrollToBottom()
    }
  }

  // The initial tick of 0 does nothing. Each later bump scrolls even when the newest row is
  // unchanged, and it is skipped while the list is empty.
  LaunchedEffect(scrollToBottomTick) {
    if (scrollToBottomTick > 0 && msgList.isNotEmpty()) {
      scrollToBottom()
    }
  }

  // Mirrors loading into the indicator flag. When loading ends, this also clears the flag that the
  // near-top trigger set early.
  LaunchedEffect(loading) {
    if (loading) {
      topHistoryLoadingVisible = true
    } else {
      topHistoryLoadingVisible = false
    }
  }

  // Keyed on every gating value, so the collector restarts with fresh noMore, loading and list
  // size. collectLatest drops handling of an older scroll position when a newer one arrives.
  LaunchedEffect(listState, historyLoadEnabled, loading, noMore, msgList.size) {
    snapshotFlow {
      listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset
    }.collectLatest { (index, offset) ->
      if (!historyLoadEnabled) {
        return@collectLatest
      }
      // Near top means the first row is the first visible item and is scrolled less than 80 px
      // into view. Example: index 0 with offset 50 counts, while index 1 with any offset re-arms
      // the trigger.
      val isNearTop = index == 0 && offset < 80
      if (!isNearTop) {
        historyLoadTriggerArmed = true
        return@collectLatest
      }
      // Needs the trigger armed, more history available, no request in flight and at least one
      // row. Disarming first makes a second event at the same position do nothing.
      if (historyLoadTriggerArmed && !noMore && !loading && msgList.isNotEmpty()) {
        historyLoadTriggerArmed = false
        topHistoryLoadingVisible = true
        onLoadMore()
      }
    }
  }

  VoicePlayDisposable(voicePlayToken, voicePlayJob)

  // The Box stacks the history indicator over the top of the list instead of pushing the rows
  // down.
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
      // Passes the shared voice state objects themselves, not their values, so every row reads and
      // writes the same playback state.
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
        playingVoiceId = playingVoiceId,
        voicePlayToken = voicePlayToken,
        voicePlayJob = voicePlayJob,
      )
    }

    // Either flag keeps the pill visible, so it shows from the moment the trigger fires until the
    // caller reports loading finished.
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

/**
 * Capsule-shaped notice with a small spinner and a "loading more history" label, laid over the top
 * of the list.
 */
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

/** 空操作：消息行文本回调占位 */
private val emptyRowText: (ChatRow, String) -> Unit = { _, _ -> }

/** 空操作占位 */
private val emptyAssist: () -> Unit = {}

/** 空操作：个人资料点击占位 */
private val emptyTarget: (ChatTarget) -> Unit = {}

/** 空操作：页面跳转回调占位 */
private val emptyTextMap: (String, Map<String, Any?>) -> Unit = { _, _ -> }

/** 读取 String 状态值 */
private fun getStringState(state: MutableState<String>): String = state.value

/** 读取历史加载开关 */
private fun getHistoryLoadEnabled(state: MutableState<Boolean>): Boolean = state.value

/** 更新历史加载开关 */
private fun setHistoryLoadEnabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** 读取历史加载触发布尔状态 */
private fun getHistoryLoadTriggerArmed(state: MutableState<Boolean>): Boolean = state.value

/** 更新历史加载触发布尔状态 */
private fun setHistoryLoadTriggerArmed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** 读取历史加载进行中状态 */
private fun getHistoryLoadInFlight(state: MutableState<Boolean>): Boolean = state.value

/** 更新历史加载进行中状态 */
private fun setHistoryLoadInFlight(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** 读取语音消息 ID */
private fun getPlayingVoiceId(state: MutableLongState): Long = state.longValue

/** 读取播放 token */
private fun getVoicePlayToken(state: MutableIntState): Int = state.intValue

/** 读取播放进度任务 */
private fun getVoicePlayJob(state: MutableState<Job?>): Job? = state.value

private fun setPlayingVoiceId(state: MutableLongState, value: Long) {
    state.longValue = value
}

/**
 * Every write raises the token. Coroutines compare against the token they captured, so any older
 * playback stops acting on state.
 */
private fun setVoicePlayToken(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setVoicePlayJob(state: MutableState<Job?>, value: Job?) {
    state.value = value
}

// The chat rows, one item per row, drawn by chatListItemContent.
private fun LazyListScope.chatListContent(
    msgList: List<ChatRow>,
    userId: Long,
    target: ChatTarget,
    userPortrait: String,
    white: Color,
    textColor: Color,
    grayColor: Color,
    pressedColor: Color,
    onOpenUserInfo: (ChatTarget) -> Unit,
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    onMenuAction: (ChatRow, String) -> Unit,
    playingVoiceId: MutableLongState,
    voicePlayToken: MutableIntState,
    voicePlayJob: MutableState<Job?>,
) {
    // Each item is keyed by rowKey, so Compose keeps scroll position attached to the same rows
    // when older ones are inserted above. Keys must therefore be distinct across the list. The
    // same list is passed twice to chatListItemContent.
    items(
        count = msgList.size,
        key = { index -> msgList[index].rowKey() },
        contentType = ChatItemType(msgList),
        itemContent = chatListItemContent(
            msgList, msgList, userId, target, userPortrait, white, textColor, grayColor, pressedColor,
            onOpenUserInfo, scope, onNavigate, onMenuAction, playingVoiceId, voicePlayToken, voicePlayJob
        )
    )
}

/**
 * Last row's key, or an empty string when there are no rows.
 */
private fun newestMessageKey(currentRows: List<ChatRow>): String {
    return currentRows.lastOrNull()?.let { row -> row.rowKey() } ?: ""
}

/**
 * Does nothing for an empty list. Otherwise it jumps to the last index three times, with pauses of
 * 120 ms and 220 ms, so rows whose height changes within those pauses still end at the bottom.
 * History loading is enabled and armed only after the final jump.
 */
private fun scrollToBottom(
    rows: List<ChatRow>,
    scope: CoroutineScope,
    listState: LazyListState,
    historyLoadEnabled: MutableState<Boolean>,
    historyLoadTriggerArmed: MutableState<Boolean>
) {
    if (rows.isEmpty()) return
    scope.launch {
        listState.scrollToItem(rows.lastIndex)
        delay(120)
        if (rows.isNotEmpty()) listState.scrollToItem(rows.lastIndex)
        delay(220)
        if (rows.isNotEmpty()) listState.scrollToItem(rows.lastIndex)
        historyLoadEnabled.value = true
        historyLoadTriggerArmed.value = true
    }
}

/**
 * Toggles playback for one voice row. A tap on the playing row stops it, and a tap on any other
 * row starts that row after cancelling the previous progress job.
 */
internal fun handleVoiceClick(
    scope: CoroutineScope,
    playingVoiceId: MutableLongState,
    voicePlayToken: MutableIntState,
    voicePlayJob: MutableState<Job?>,
    row: ChatRow
) {
    // A blank or whitespace-only URL shows a toast and leaves the playing state unchanged.
    val url = row.msg.content.url.trim()
    if (url.isEmpty()) {
        Uni.showToast("语音地址无效")
        return
    }
    // Stop path: the token bump makes any pending playSound result and the polling loop bail out.
    // stopSound runs in a coroutine because the click handler is not suspending.
    if (getPlayingVoiceId(playingVoiceId) == row.id) {
        setVoicePlayToken(voicePlayToken, getVoicePlayToken(voicePlayToken) + 1)
        getVoicePlayJob(voicePlayJob)?.cancel()
        setVoicePlayJob(voicePlayJob, null)
        setPlayingVoiceId(playingVoiceId, 0L)
        scope.launch { audioService.stopSound() }
        return
    }

    // The row is marked playing before playSound returns, so the bubble shows its playing icon
    // immediately.
    val token = getVoicePlayToken(voicePlayToken) + 1
    setVoicePlayToken(voicePlayToken, token)
    getVoicePlayJob(voicePlayJob)?.cancel()
    setPlayingVoiceId(playingVoiceId, row.id)

    scope.launch {
        val started = audioService.playSound(url)
        // 期间若已切换到其他语音，则忽略本次结果
        if (getVoicePlayToken(voicePlayToken) != token) return@launch

        // On failure only the playing id is cleared. The token stays, so a later tap starts a
        // fresh attempt.
        if (!started) {
            setPlayingVoiceId(playingVoiceId, 0L)
            Uni.showFailToast("语音播放失败")
            return@launch
        }

        // The poller is launched as a child of this coroutine and stored so a later tap can cancel
        // it. Every 200 ms it checks whether it still owns playback and whether playback has
        // reached the end. Example: duration 5.0 and current 4.85 leave 0.15, which is at most
        // 0.2, so it stops. A duration of 0 keeps polling until ownership changes.
        setVoicePlayJob(voicePlayJob, launch {
            while (true) {
                val playing = getPlayingVoiceId(playingVoiceId)
                val currentToken = getVoicePlayToken(voicePlayToken)
                if (playing != row.id || currentToken != token) break
                val current = audioService.getCurrent()
                val duration = audioService.duration()
                if (duration > 0 && (duration - current) <= 0.2) break
                delay(200)
            }

            // Clears state only if no newer playback took over while the loop ran. Otherwise it
            // would reset the newer row's icon.
            if (getVoicePlayToken(voicePlayToken) == token && getPlayingVoiceId(playingVoiceId) == row.id) {
                setPlayingVoiceId(playingVoiceId, 0L)
                setVoicePlayJob(voicePlayJob, null)
            }
        })
    }
}

/**
 * Opens a gallery of every user image row in list order, starting at the tapped image. Example:
 * URLs [a, b, c] with b tapped starts at 1. If the URL occurs twice, indexOf picks the first
 * occurrence. If the tapped URL is not in the gallery, it starts at 0.
 */
internal fun handleImageClick(rows: List<ChatRow>, row: ChatRow) {
    val current = row.imageUrl()
    if (current.isEmpty()) {
        Uni.showToast("图片地址无效")
        return
    }
    val urls = rows.filter { item -> item.type == "user" && item.msg.type == "img" }.map { it.imageUrl() }.filter { url -> url.isNotBlank() }
    if (urls.isEmpty()) {
        Uni.showToast("暂无可预览图片")
        return
    }
    val startAt = urls.indexOf(current)
    Uni.previewImage(urls, if (startAt >= 0) startAt else 0)
}

/**
 * Opens the video page with the trimmed URL. A blank URL shows a toast instead.
 */
internal fun handleVideoClick(openPage: (String, Map<String, Any?>) -> Unit, row: ChatRow) {
    val url = row.msg.content.url.trim()
    if (url.isEmpty()) {
        Uni.showToast("视频地址无效")
        return
    }
    openPage("pages/common/video/video", mapOf("url" to url))
}

/**
 * Uses wholesaleId, which reads id first and then billId. A non-positive result shows a toast and
 * opens nothing.
 */
internal fun handleCarClick(openPage: (String, Map<String, Any?>) -> Unit, row: ChatRow) {
    val wid = row.msg.content.car.wholesaleId()
    if (wid <= 0) {
        Uni.showToast("车辆信息无效")
        return
    }
    openPage("pages/discover/wholesale/details/details", mapOf(
        "id" to wid,
        "from" to "聊天"
    ))
}

/**
 * Builds the action-sheet labels in a fixed order: download for images and video or copy for text,
 * then revoke when allowed, then delete. tapIndex indexes this list. Example: a recent own text
 * gives [copy, revoke, delete], so tap 1 sends the revoke label to the callback. Cancel, or any
 * index outside the list, sends nothing.
 */
internal fun handleLongPress(userId: Long, onLongPressClick: (ChatRow, String) -> Unit, row: ChatRow) {
    val actions = mutableListOf<String>()
    when (row.msg.type) {
        "img", "video" -> actions += "下载"
        "text" -> actions += "复制"
    }
    if (row.canRepeal(userId)) actions += "撤销"
    actions += "删除"
    Uni.showActionSheet(
        actions,
        "取消",
        success = { result ->
            val index = result.tapIndex
            if (index in actions.indices) {
                onLongPressClick(row, actions[index])
            }
        }
    )
}

internal fun openTargetUinfo(openUinfo: (ChatTarget) -> Unit, target: ChatTarget) {
    openUinfo(target)
}

/**
 * Builds a ChatTarget for the current user with the nickname "我" ("me") and the given portrait, so
 * the same profile callback serves both sides.
 */
internal fun openMyUinfo(openUinfo: (ChatTarget) -> Unit, userId: Long, userImg: String) {
    openUinfo(
        ChatTarget(
            userId = userId,
            nickname = "我",
            portraitUrl = userImg
        )
    )
}

/**
 * Centered grey pill for system notices. Its text size passes through displayService.getFontSize
 * for the app's scaling.
 */
@Composable
internal fun SystemMessageRow(text: String, textColor: Color) {
	Row(
		modifier = Modifier
			.fillMaxWidth()
			.padding(top = 20.dp, bottom = 8.dp),
		horizontalArrangement = Arrangement.Center,
		verticalAlignment = Alignment.Top,
	) {
		Text(
			text = text,
			modifier = Modifier
				.clip(RoundedCornerShape(12.dp))
				.background(colorResource(R.color.color_A9A9A9))
				.padding(horizontal = 14.dp, vertical = 4.dp),
			color = textColor,
			fontSize = displayService.getFontSize(10f).sp,
		)
	}
}

/**
 * One user message: an optional time header, then the bubble row. BoxWithConstraints supplies the
 * width used to cap the bubble. The callbacks are mapped in order: onAction1 is voice, 2 is image,
 * 3 is video, 4 is car and 5 is long press.
 */
@Composable
internal fun UserMessageRow(row: ChatRow, index: Int, msgList: List<ChatRow>, isMe: Boolean, target: ChatTarget, userPortrait: String, playingVoiceId: Long, cardBackground: Color, textColor: Color, subTextColor: Color, pressedColor: Color, onAvatarClick: () -> Unit, onVoiceClick: () -> Unit, onImageClick: () -> Unit, onVideoClick: () -> Unit, onCarClick: () -> Unit, onLongPress: () -> Unit) {
	Column(modifier = Modifier
		.fillMaxWidth()
		.padding(horizontal = 15.dp, vertical = 5.dp),
		verticalArrangement = Arrangement.Top,
		horizontalAlignment = Alignment.Start,

		) {
		// The header appears only when this row's formatted time differs from the previous row's,
		// and always on the first row.
		if (showTime(index, msgList)) {
			Row(
				modifier = Modifier
					.fillMaxWidth()
					.height(40.dp),
				horizontalArrangement = Arrangement.Center,
				verticalAlignment = Alignment.CenterVertically
			) {
				Text(text = formatTime(row.msg.time), color = subTextColor, fontSize = displayService.getFontSize(12f).sp)
			}
		}

		BoxWithConstraints(modifier = Modifier.fillMaxWidth(), propagateMinConstraints = false) {
			UserMessageRowContent(
				isMine = isMe,
				target = target,
				onAvatarClick = onAvatarClick,
				row = row,
				highlightedId = playingVoiceId,
				valueA = cardBackground,
				valueB = textColor,
				onAction1 = onVoiceClick,
				onAction2 = onImageClick,
				onAction3 = onVideoClick,
				onAction4 = onCarClick,
				onAction5 = onLongPress,
				minePortraitUrl = userPortrait
			)
		}
	}
}

/**
 * Background shown behind the avatar while it is pressed, with one colour per side.
 */
private val MineAvatarPressedColor = Color(0xFFE26A6A)
private val TargetAvatarPressedColor = Color(0xFF5C95F1)

// Inner content of the user message row: the target's avatar sits on the left and the own avatar
// on the right, with the message bubble width capped by the available width.
@Composable
private fun BoxWithConstraintsScope.UserMessageRowContent(
    isMine: Boolean,
    target: ChatTarget,
    onAvatarClick: () -> Unit,
    row: ChatRow,
    highlightedId: Long,
    valueA: Color,
    valueB: Color,
    onAction1: () -> Unit,
    onAction2: () -> Unit,
    onAction3: () -> Unit,
    onAction4: () -> Unit,
    onAction5: () -> Unit,
    minePortraitUrl: String,
) {
    // The 45 dp is the 40 dp avatar plus its 5 dp spacer. Example: at a maxWidth of 360 dp this
    // gives 315 and (390 × 0.8) = 312, so the cap is 312. At a maxWidth of 40 dp the first term is
    // coerced to 0, so the cap is 0.
    val widthWithoutAvatar = (maxWidth - 45.dp).coerceAtLeast(0.dp)
    val scaledWidth = (maxWidth + 30.dp) * 0.8f
    val maxBubbleWidth = minOf(widthWithoutAvatar, scaledWidth)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        if (!isMine) {
            ChatAvatar(target.portraitUrl, TargetAvatarPressedColor, onAvatarClick)
            Spacer(Modifier.width(5.dp))
        }
        ChatMessageContent(
            row,
            isMine,
            maxBubbleWidth,
            highlightedId == row.id,
            valueA,
            valueB,
            onAction1,
            onAction2,
            onAction3,
            onAction4,
            onAction5,
        )
        if (isMine) {
            Spacer(Modifier.width(5.dp))
            // The own avatar prefers the portrait passed in and falls back to the portrait stored
            // on the message when that is blank.
            ChatAvatar(
                minePortraitUrl.ifBlank { row.msg.userinfo.portrait },
                MineAvatarPressedColor,
                onAvatarClick,
            )
        }
    }
}

/**
 * Round 40 dp avatar with no ripple. While pressed, the background turns to pressedColor. The 37
 * dp photo over the 40 dp circle leaves a 1.5 dp ring of the background image and press colour
 * visible around it.
 */
@Composable
private fun ChatAvatar(url: String, pressedColor: Color, onClick: () -> Unit) {
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    Box(
        modifier =
            Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(if (isPressed) pressedColor else Color.White)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onClick,
                ),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(R.drawable.portrait_bg2),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
        )
        AsyncImage(
            model = url.ifBlank { R.drawable.portrait },
            contentDescription = null,
            modifier =
                Modifier
                    .size(37.dp)
                    .clip(CircleShape),
            placeholder = painterResource(R.drawable.portrait),
            error = painterResource(R.drawable.portrait),
            contentScale = ContentScale.Crop,
        )
    }
}

private val MineBubbleColor = Color(0xFFA9E97A)

// Lays out one chat message, choosing its bubble by the message type.
@Composable
@OptIn(ExperimentalFoundationApi::class)
private fun ChatMessageContent(
    row: ChatRow,
    isMe: Boolean,
    bubbleMaxWidth: Dp,
    playing: Boolean,
    cardBackground: Color,
    textColor: Color,
    onVoiceClick: () -> Unit,
    onImageClick: () -> Unit,
    onVideoClick: () -> Unit,
    onCarClick: () -> Unit,
    onLongPress: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Own messages use the fixed green. Others use the card background passed in.
    val bubbleColor = if (isMe) MineBubbleColor else cardBackground
    // Images and video covers take 43 % of the bubble cap. Example: a 312 dp cap gives about 134
    // dp.
    val mediaSize = bubbleMaxWidth * 0.43f
    when (row.msg.type) {
        "text" -> Row(
            modifier = modifier
                .widthIn(max = bubbleMaxWidth)
                .combinedClickable(onLongClick = onLongPress) { },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            if (!isMe) ChatBubbleTail(bubbleColor, false)
            Text(
                text = row.contentText("text"),
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .background(bubbleColor)
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                color = textColor,
                fontSize = getDisplayService().getFontSize(16f).sp,
                lineHeight = getDisplayService().getFontSize(19f).sp
            )
            if (isMe) ChatBubbleTail(bubbleColor, true)
        }
        "voice" -> Row(
            modifier = modifier
                .widthIn(max = bubbleMaxWidth)
                .combinedClickable(onLongClick = onLongPress, onClick = onVoiceClick),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            if (!isMe) ChatBubbleTail(bubbleColor, false)
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .background(bubbleColor)
                    .padding(horizontal = 18.dp, vertical = 9.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The wave icon sits left of the length for the other party. For the own side it
                // sits on the right, turned 180° to face the other way.
                if(!isMe){
                    VoiceIcon(playing, Modifier.padding(end = 6.dp))
                }
                Text(
                    text = row.voiceLength(),
                    color = textColor,
                    fontSize = getDisplayService().getFontSize(16f).sp
                )
                if(isMe) {
                    VoiceIcon(
                        playing,
                        Modifier
                            .padding(start = 6.dp)
                            .rotate(180f)
                    )
                }
            }
            if (isMe) ChatBubbleTail(bubbleColor, true)
        }
        "img" -> AsyncImage(
            model = row.imageUrl(),
            contentDescription = null,
            modifier = modifier
                .size(mediaSize)
                .clip(RoundedCornerShape(8.dp))
                .combinedClickable(onLongClick = onLongPress, onClick = onImageClick),
            placeholder = painterResource(R.drawable.empty),
            error = painterResource(R.drawable.empty),
            contentScale = ContentScale.Crop
        )
        "video" -> Box(
            modifier = modifier
                .width(mediaSize)
                .clip(RoundedCornerShape(8.dp))
                .combinedClickable(onLongClick = onLongPress, onClick = onVideoClick),
            contentAlignment = Alignment.Center
        ) {
            AsyncImage(
                model = row.videoCoverUrl(),
                contentDescription = null,
                modifier = Modifier.fillMaxWidth(),
                placeholder = painterResource(R.drawable.empty),
                error = painterResource(R.drawable.empty),
                contentScale = ContentScale.FillWidth
            )
            Image(painterResource(R.drawable.audio_play), null, Modifier.size(mediaSize * 0.36f))
        }
        "wholesale-car" -> Row(
            modifier = modifier
                .width(bubbleMaxWidth)
                .height(80.dp)
                .combinedClickable(onLongClick = onLongPress, onClick = onCarClick),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            if (!isMe) ChatBubbleTail(cardBackground, false)
           ChatCarPreviewCard(
               row.msg.content.car,
               Modifier
                   .weight(1f)
                   .fillMaxHeight(),
               cardBackground = cardBackground
           )
            if (isMe) ChatBubbleTail(cardBackground, true)
        }
        else -> Text(
            text = "[暂不支持的消息]",
            modifier = modifier
                .clip(RoundedCornerShape(6.dp))
                .background(colorResource(R.color.color_F0F0F0))
                .combinedClickable(onLongClick = onLongPress) {}
                .padding(8.dp),
            color = colorResource(R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(13f).sp
        )
    }
}

// This excerpt holds the card preview composable of the chat list file, which lays out
// one car item as an image with overlays beside a column of car details and prices.
// Members used here and declared in other parts of the file:
// private fun imageUrl(row: ChatRow): String
// private fun imageUrl(data: ChatListCarData): String
// private fun carSystemText(data: ChatListCarData): String
// private fun infoList(data: ChatListCarData): List<String>
// private fun vinDisplayText(data: ChatListCarData): String
// private fun priceText(data: ChatListCarData): String

@Composable
private fun ChatCarPreviewCard(data: ChatListCarData, modifier: Modifier, cardBackground: Color) {
    // Shadow comes before clip with clip = false, so the soft shadow is drawn outside the rounded
    // bounds instead of being cut off.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .shadow(
                elevation = 5.dp,
                shape = RoundedCornerShape(10.dp),
                clip = false,
                ambientColor = Color(0x1a000000),
                spotColor = Color(0x1a000000)
            )
            .clip(RoundedCornerShape(10.dp))
            .background(cardBackground)
            .padding(top = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Fixed 78×58 dp thumbnail. BottomStart alignment places the VIN strip along its bottom
        // edge, while the play overlay fills the whole box.
        Box(
            modifier = Modifier
                .padding(start = 10.dp)
                .size(width = 78.dp, height = 58.dp)
                .clip(RoundedCornerShape(2.dp)),
            contentAlignment = Alignment.BottomStart
        ) {
            AsyncImage(
                model = data.imageUrl(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                placeholder = painterResource(R.drawable.empty),
                error = painterResource(R.drawable.empty),
                contentScale = ContentScale.Crop
            )
            // A non-blank carVideo dims the thumbnail and centres a play icon on it.
            if (data.carVideo.isNotBlank()) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color(0x33000000)),
                    contentAlignment = Alignment.Center
                ) {
                    Image(
                        painter = painterResource(R.drawable.audio_play),
                        contentDescription = null,
                        modifier = Modifier.size(22.dp)
                    )
                }
            }
            // The VIN strip appears only when there is text to show, as one bold, ellipsized line
            // with font padding removed to fit 14 dp.
            data.vinDisplayText().takeIf { it.isNotBlank() }?.let {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(14.dp)
                        .background(Color(0xff606060)),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = it,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 3.dp),
                        color = Color.White,
                        fontSize = getDisplayService().getFontSize(8f).sp,
                        lineHeight = getDisplayService().getFontSize(8f).sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        style = TextStyle(
                            platformStyle = PlatformTextStyle(includeFontPadding = false)
                        )
                    )
                }
            }
        }
        // Same 58 dp height as the thumbnail, so title, info and price line up beside it.
        Column(
            modifier = Modifier
                .padding(start = 10.dp, end = 10.dp)
                .weight(1f)
                .height(58.dp)
        ) {
            Text(
                text = data.carSystemText(),
                color = colorResource(R.color.color_333333),
                fontSize = getDisplayService().getFontSize(14f).sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 17.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false
            )
            Row(
                modifier = Modifier
                    .padding(top = 5.dp)
                    .height(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // At most three info entries, each capped at 82 dp, with a thin divider before
                // every entry after the first.
                val infoList = data.infoList().take(3)
                infoList.forEachIndexed { index, text ->
                    if (index > 0) {
                        Box(
                            modifier = Modifier
                                .padding(horizontal = 5.dp)
                                .width(1.dp)
                                .height(11.dp)
                                .align(Alignment.CenterVertically)
                                .background(colorResource(R.color.color_DCDCDC))
                        )
                    }
                    Text(
                        text = text,
                        modifier = Modifier
                            .widthIn(max = 82.dp)
                            .align(Alignment.CenterVertically),
                        color = colorResource(R.color.color_8B8B8B),
                        fontSize = getDisplayService().getFontSize(11f).sp,
                        lineHeight = getDisplayService().getFontSize(14f).sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false
                    )
                }
            }
            Row(
                modifier = Modifier.padding(top = 1.dp),
                verticalAlignment = Alignment.Bottom
            ) {
                Text(
                    text = "一口价",
                    modifier = Modifier.padding(end = 5.dp),
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = getDisplayService().getFontSize(12f).sp
                )
                Text(
                    text = data.priceText(),
                    color = Color(0xffc40000),
                    fontSize = getDisplayService().getFontSize(15f).sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false
                )
                // The "万" unit suffix is shown only for a numeric price. The "面议" fallback and a
                // text that already carries its own unit are shown as they are.
                if (data.priceText().trim().toDoubleOrNull() != null) {
                    Text(
                        text = "万",
                        modifier = Modifier.padding(start = 1.dp),
                        color = Color(0xffc40000),
                        fontSize = getDisplayService().getFontSize(14f).sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}

/**
 * A row is the user's own when its sender uid equals the given uid.
 */
internal fun ChatRow.isMe(currentUid: Long): Boolean {
    return msg.userinfo.uid == currentUid
}

/**
 * Joins id, mid and time with underscores. Example: id 12, mid 3, time "10:05" gives "12_3_10:05".
 * List keys rely on this triple being distinct per row.
 */
private fun ChatRow.rowKey(): String {
    return "${id}_${mid}_${msg.time}"
}

/**
 * Unknown field names yield an empty string.
 */
internal fun ChatRow.contentText(field: String): String {
    return when (field) {
        "text" -> msg.content.text
        "url" -> msg.content.url
        "img" -> msg.content.img
        else -> ""
    }
}

/**
 * Whole seconds followed by two apostrophes. Example: 3.7 truncates to "3''". A non-positive
 * length shows "1''".
 */
private fun ChatRow.voiceLength(): String {
    val length = msg.content.length
    return if (length <= 0.0) "1''" else "${length.toInt()}''"
}

/**
 * Whole seconds, at least 1, times 1000 plus 300 ms. Example: 3.7 gives 3300 and 0.4 gives 1300. A
 * non-positive length gives 1200.
 */
internal fun ChatRow.voiceDurationMs(): Long {
    val length = msg.content.length
    if (length <= 0.0) return 1_200
    return length.toLong().coerceAtLeast(1) * 1_000 + 300
}

/**
 * Prefers the trimmed url field and falls back to img when url is blank.
 */
private fun ChatRow.imageUrl(): String {
    val url = contentText("url").trim()
    return url.ifBlank { contentText("img").trim() }
}

/**
 * Case order matters. A blank img derives a snapshot from the video URL. An img already carrying
 * the snapshot parameter is used as it is. An img equal to the video URL, or pointing at a video
 * file, is turned into a snapshot. Any other img is treated as a ready cover.
 */
private fun ChatRow.videoCoverUrl(): String {
    val url = contentText("url").trim()
    val img = contentText("img").trim()
    return when {
        img.isBlank() -> url.chatVideoSnapshotUrl()
        "x-oss-process=video/snapshot" in img -> img
        img == url || img.isVideoFileUrl() -> img.chatVideoSnapshotUrl()
        else -> img
    }
}

/**
 * Revoking needs an own message with a parseable time that is less than 2 minutes (120000 ms) old.
 * Example: sent 90 s ago gives true. An unparseable time gives false.
 */
private fun ChatRow.canRepeal(currentUid: Long): Boolean {
    if (!isMe(currentUid)) return false
    val sendTime = parseDate(msg.time)
    if (sendTime <= 0) return false
    return Date().time - sendTime < 2 * 60 * 1000
}

/**
 * Indexes at or before the first row, or beyond the list, always show the header. Otherwise rows
 * within the same formatted minute share the earlier header.
 */
private fun showTime(index: Int, msgList: List<ChatRow>): Boolean {
    if (index <= 0 || index >= msgList.size) return true
    return formatTime(msgList[index].msg.time) != formatTime(msgList[index - 1].msg.time)
}

/**
 * A time from today shows just "HH:mm". A time from yesterday shows "昨天" ("yesterday") plus the
 * time. Other dates show the date plus the time. Text with no recognisable date is returned as it
 * came in.
 */
private fun formatTime(value: String): String {
    val text = value.trim()
    if (text.isEmpty()) return ""
    val today = currentDateText()
    val yesterday = yesterdayDateText()
    val datePart = dateText(text)
    val timePart = clockText(text)
    return when (datePart) {
        today -> timePart.ifBlank { datePart }
        yesterday -> if (timePart.isBlank()) "昨天" else "昨天 $timePart"
        "" -> text
        else -> buildString {
            append(datePart)
            if (timePart.isNotBlank()) {
                append(" ")
                append(timePart)
            }
        }
    }
}

/**
 * Tries the strict patterns in order and returns the first positive result, so full date-time
 * formats are tried before date-only ones that would drop the time. Parse errors become 0 through
 * runCatching. Failing those, it builds the time from the regex-extracted parts in the default
 * time zone.
 */
private fun parseDate(value: String): Long {
    val text = value.trim()
    if (text.isEmpty()) return 0
    val patterns = listOf(
        "yyyy-MM-dd HH:mm:ss",
        "yyyy/MM/dd HH:mm:ss",
        "yyyy-MM-dd HH:mm",
        "yyyy/MM/dd HH:mm",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd",
        "yyyy/MM/dd"
    )
    for (pattern in patterns) {
        // A new formatter is created for each attempt. Non-lenient parsing rejects out-of-range
        // fields instead of rolling them over.
        val parsed = runCatching {
            SimpleDateFormat(pattern, Locale.CHINA).apply { isLenient = false }.parse(text)?.time ?: 0
        }.getOrDefault(0L)
        if (parsed > 0) return parsed
    }
    val dateParts = extractDateParts(text) ?: return 0
    val clockParts = extractClockParts(text)
    // Calendar months are zero-based, hence the -1. Missing clock parts default to midnight, and
    // seconds come from extractSecond.
    return Calendar.getInstance().apply {
        set(dateParts.year, dateParts.month - 1, dateParts.day, clockParts?.first ?: 0, clockParts?.second ?: 0, extractSecond(text))
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis
}

/**
 * Today's date in the same zero-padded form dateText produces, so the two can be compared as
 * strings.
 */
private fun currentDateText(): String {
    return Calendar.getInstance().toDateText()
}

/**
 * Subtracts one day through Calendar, so month and year boundaries roll back correctly.
 */
private fun yesterdayDateText(): String {
    return Calendar.getInstance().apply {
        add(Calendar.DAY_OF_MONTH, -1)
    }.toDateText()
}

private fun Calendar.toDateText(): String {
    return "${get(Calendar.YEAR)}-${twoDigits(get(Calendar.MONTH) + 1)}-${twoDigits(get(Calendar.DAY_OF_MONTH))}"
}

/**
 * Reads the date by regex first and falls back to a strict pattern parse. It returns an empty
 * string when neither works, which formatTime treats as "no date".
 */
private fun dateText(value: String): String {
    val parts = extractDateParts(value)
    if (parts != null) return "${parts.year}-${twoDigits(parts.month)}-${twoDigits(parts.day)}"
    val time = parseDateWithoutFallback(value)
    if (time <= 0) return ""
    return Calendar.getInstance().apply { timeInMillis = time }.toDateText()
}

/**
 * Uses the first hour:minute match in the text and falls back to a strict parse. It returns an
 * empty string when neither works.
 */
private fun clockText(value: String): String {
    val parts = extractClockParts(value)
    if (parts != null) return "${twoDigits(parts.first)}:${twoDigits(parts.second)}"
    val time = parseDateWithoutFallback(value)
    if (time <= 0) return ""
    return Calendar.getInstance().apply { timeInMillis = time }.run {
        "${twoDigits(get(Calendar.HOUR_OF_DAY))}:${twoDigits(get(Calendar.MINUTE))}"
    }
}

/**
 * Same strict pattern list as parseDate but without the regex fallback. It returns 0 when nothing
 * matches.
 */
private fun parseDateWithoutFallback(value: String): Long {
    val text = value.trim()
    if (text.isEmpty()) return 0
    val patterns = listOf(
        "yyyy-MM-dd HH:mm:ss",
        "yyyy/MM/dd HH:mm:ss",
        "yyyy-MM-dd HH:mm",
        "yyyy/MM/dd HH:mm",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd",
        "yyyy/MM/dd"
    )
    for (pattern in patterns) {
        val parsed = runCatching {
            SimpleDateFormat(pattern, Locale.CHINA).apply { isLenient = false }.parse(text)?.time ?: 0
        }.getOrDefault(0L)
        if (parsed > 0) return parsed
    }
    return 0
}

private fun extractDateParts(value: String): ChatDateParts? {
    // Needs a four-digit year, then a slash or dash, then a one- or two-digit month and day. The
    // range check is coarse: any day 1 to 31 passes regardless of month.
    val match = "(\\d{4})[/-](\\d{1,2})[/-](\\d{1,2})".toRegex().find(value) ?: return null
    val year = match.groupValues.getOrNull(1).asInt()
    val month = match.groupValues.getOrNull(2).asInt()
    val day = match.groupValues.getOrNull(3).asInt()
    if (year <= 0 || month !in 1..12 || day !in 1..31) return null
    return ChatDateParts(year, month, day)
}

private fun extractClockParts(value: String): Pair<Int, Int>? {
    // Takes the first one- or two-digit pair around a colon. Out-of-range values, such as 24:00,
    // give null rather than being clamped.
    val match = "(\\d{1,2}):(\\d{1,2})".toRegex().find(value) ?: return null
    val hour = match.groupValues.getOrNull(1).asInt()
    val minute = match.groupValues.getOrNull(2).asInt()
    if (hour !in 0..23 || minute !in 0..59) return null
    return hour to minute
}

private fun extractSecond(value: String): Int {
    // Seconds are read only from a full h:m:s match. A missing or out-of-range value gives 0.
    val match = "(\\d{1,2}):(\\d{1,2}):(\\d{1,2})".toRegex().find(value) ?: return 0
    val second = match.groupValues.getOrNull(3).asInt()
    return if (second in 0..59) second else 0
}

/**
 * Left-pads to two characters. Example: 7 becomes "07", while 123 is unchanged.
 */
private fun twoDigits(value: Int): String {
    return value.toString().padStart(2, '0')
}

/**
 * Uses id when it parses as a number after trimming, otherwise billId, otherwise 0. Example: id
 * "abc" and billId "42" give 42.
 */
private fun ChatListCarData.wholesaleId(): Long {
    id.trim().toLongOrNull()?.let { return it }
    billId.trim().toLongOrNull()?.let { return it }
    return 0
}
