/*
 * Drives the chat screen with one person: it keeps the message rows, history paging flags, input
 * text, open panel and recording flag as Compose state. Route params become a ChatRouteData once.
 * A launched effect then checks the target, loads the first history page, reads the block list and
 * marks the chat read. Messages pushed over the event bus for this target are appended while the
 * page is shown. Sends go through sendMessage, which adds a row at once and then reconciles it
 * with the server result. loadHistory and sendMessage both compare message ids (mid), so a row is
 * not shown twice when a reload and a send overlap.
 */
package cn.valrorio.msg.pages.msg.chat

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import cn.valrorio.common.constants.Events
import cn.valrorio.common.models.asLong
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.PermissionPurposeDialog
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.components.NavBar
import cn.valrorio.msg.R
import cn.valrorio.msg.pages.msg.chat.components.chat_list.ChatContent
import cn.valrorio.msg.pages.msg.chat.components.chat_list.ChatListCarData
import cn.valrorio.msg.pages.msg.chat.components.chat_list.ChatListComponent
import cn.valrorio.msg.pages.msg.chat.components.chat_list.ChatMessageBody
import cn.valrorio.msg.pages.msg.chat.components.chat_list.ChatRow
import cn.valrorio.msg.pages.msg.chat.components.chat_list.ChatTarget
import cn.valrorio.msg.pages.msg.chat.components.chat_list.ChatUserInfo
import cn.valrorio.msg.pages.msg.chat.components.chat_list.toChatListCarData
import cn.valrorio.msg.pages.msg.chat.components.chat_list.toChatRow
import cn.valrorio.msg.pages.msg.chat.components.chat_list.toChatRows
import cn.valrorio.msg.pages.msg.chat.components.chat_list.toChatTarget
import cn.valrorio.msg.pages.msg.chat.components.wholesale_car.WholesaleCarCard
import cn.valrorio.msg.pages.msg.chat.components.wholesale_car.WholesaleCarData
import cn.valrorio.msg.pages.msg.chat.components.wholesale_car.toWholesaleCarData
import cn.valrorio.msg.pages.msg.chat.js.emojiList
import cn.valrorio.msg.services.MessageService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Number of rows asked for with each history request.
 */
private const val HISTORY_PAGE_SIZE = 20
/**
 * Request code passed along with the microphone permission request.
 */
private const val REQUEST_CHAT_AUDIO = 9301

/**
 * 聊天：与 target 私聊。历史按页向上加载（会话 id 为列表记录 id，没有时为对方 userId），
 * 文字/表情、图片、视频、语音和带来的批发车辆经 MessageService 发送；socket 推来的本会话消息
 * （Events.MESSAGE_CHAT_DISTRIBUTE）追加到列表；右上角举报、拉黑/移出黑名单。
 * params：消息列表的记录（id、title、icon），或 {target, applier, car}（发现页私聊）。
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MsgChatPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Remembered once for the life of this composable.
    val messageService = remember { MessageService.getInstance() }
    // Keyed on params, so a new params map rebuilds the route data, and everything keyed on
    // routeData below starts over.
    val routeData = remember(params) { toChatRouteData(params) }
    // target, msgList and pendingCar reset when routeData changes; the paging and panel state
    // below are not keyed and carry over.
    val target = remember(routeData) { mutableStateOf(routeData.target) }
    val msgList = remember(routeData) { mutableStateOf(routeData.rows) }
    val historyLoading = remember { mutableStateOf(false) }
    val historyNoMore = remember { mutableStateOf(false) }
    // Number of the last history page loaded; the first load sets it to 1.
    val historyPage = remember { mutableIntStateOf(1) }
    // Any new value written here is passed to ChatListComponent; writers use the current time, so
    // each write differs from the last.
    val scrollToBottomTick = remember { mutableLongStateOf(0L) }
    val isBlackTarget = remember { mutableStateOf(false) }
    val pendingCar = remember(routeData) { mutableStateOf(routeData.pendingWholesaleCar) }
    val text = remember { mutableStateOf("") }
    // "" | "emoji" | "more" | "voice"
    val panel = remember { mutableStateOf("") }
    // True only between a successful start of the recorder and the release of the press.
    val recording = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val voiceRecorder = remember { ChatVoiceRecorder(context) }
    // One pager page per emoji group in emojiList.
    val pagerState = rememberPagerState { emojiList.size }
    // These callbacks capture the state holders, so they only need rebuilding when routeData
    // changes.
    val pickImages = remember(routeData) {
        ImagesChosenCallback(scope, msgList, routeData, target, scrollToBottomTick, panel, messageService)
    }
    val pickVideos = remember(routeData) {
        VideosChosenCallback(scope, msgList, routeData, target, scrollToBottomTick, panel, messageService)
    }
    val loadMore = remember(routeData) {
        LoadHistoryPage(routeData, target, historyLoading, historyNoMore, historyPage, messageService, msgList, scrollToBottomTick)
    }

    // Steps run in order in one coroutine: the target check, then the first history page (reload =
    // true), then the block-list check, then marking the chat read.
    LaunchedEffect(routeData) {
        // A target without a positive userId cannot be chatted with, so the page shows a toast and
        // closes before any request is made.
        if (target.value.userId <= 0L) {
            Uni.showFailToast("参数错误")
            onBack()
            return@LaunchedEffect
        }
        loadHistory(routeData, target, historyLoading, historyNoMore, historyPage, messageService, msgList,
            scrollToBottomTick, true)
        // isBlackTarget becomes true when the target's userId is among the values
        // loadChatBlackList returns.
        isBlackTarget.value = target.value.userId in loadChatBlackList(messageService)
        MarkChatAsRead(messageService, target).invoke(this)
    }
    // Registered once and removed on dispose. The handler reads target.value when each event
    // arrives, not when it was registered.
    DisposableEffect(Unit) {
        val subscription = EventUtil.on(Events.MESSAGE_CHAT_DISTRIBUTE) { payload ->
            val row = toChatRow(payload)
            // Only messages of this chat are shown here; the message list counts the others.
            if (row.msg.userinfo.uid == target.value.userId) {
                // New pushed messages go at the end of the list, after everything already shown.
                msgList.value = msgList.value + row
                // Each accepted push causes its own markAsRead call for the target.
                scope.launch { messageService.markAsRead(target.value.userId) }
            }
        }
        // The same subscription object that on returned is passed to off.
        onDispose { EventUtil.off(Events.MESSAGE_CHAT_DISTRIBUTE, subscription) }
    }
    // voiceRecorder is the key, so the disposer is built once for the recorder remembered above.
    DisposableEffect(voiceRecorder) { VoiceRecorderDisposer(voiceRecorder) }

    // Launched in the composition scope, so a send still in flight is cancelled when the page
    // leaves composition.
    fun send(type: String, content: ChatContent) {
        scope.launch { sendMessage(messageService, target, msgList, scrollToBottomTick, type, content) }
    }

    // action is matched against the Chinese menu labels; any other label does nothing.
    fun onMenuAction(row: ChatRow, action: String) {
        when (action) {
            "复制" -> Uni.setClipboardData(row.msg.content.text, true)
            "下载" -> Uni.saveImageToPhotosAlbum(row.msg.content.url, { Uni.showSuccessToast("已保存") },
                { Uni.showFailToast("保存失败") })
            "撤销" -> scope.launch {
                // The row is removed only after the service reports success; the minus operator
                // takes out the first element equal to row.
                if (repealChatMessage(messageService, row)) msgList.value = msgList.value - row
                else Uni.showFailToast("撤销失败")
            }
            "删除" -> scope.launch {
                // Same pattern as the branch above: the row stays and a toast shows when the call
                // returns false.
                if (DeleteChatMessage(messageService, row).invoke(this)) msgList.value = msgList.value - row
                else Uni.showFailToast("删除失败")
            }
        }
    }

    val white = colorResource(R.color.color_FFFFFF)
    val gray = colorResource(R.color.color_8B8B8B)
    Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        // Action sheet index 0 opens the report page with the target id; index 1 toggles the block
        // state, and its label follows isBlackTarget.
        NavBar(
            title = target.value.nickname,
            rightText = "···",
            onBackClick = onBack,
            onRightClick = {
                val black = if (isBlackTarget.value) "移出黑名单" else "拉黑"
                Uni.showActionSheet(listOf("举报", black), success = { result ->
                    when (result.tapIndex) {
                        0 -> onNavigate("pages/msg/report/report", mapOf("targetId" to target.value.userId))
                        1 -> scope.launch {
                            // Passes the opposite of the current block state, so one entry both
                            // blocks and unblocks.
                            UpdateBlackList(!isBlackTarget.value, messageService, target, isBlackTarget).invoke(this)
                        }
                    }
                })
            },
        )
        // Reaching the top of the list calls onLoadMore, which runs loadMore in a fresh coroutine;
        // loadHistory itself drops calls while a load is running or no pages remain.
        ChatListComponent(
            msgList = msgList.value,
            target = target.value,
            userId = userService.runtimeUserId,
            userPortrait = userService.getUser().portraitUrl,
            modifier = Modifier.weight(1f),
            scrollToBottomTick = scrollToBottomTick.longValue,
            noMore = historyNoMore.value,
            loading = historyLoading.value,
            onLoadMore = { scope.launch { loadMore(this) } },
            onMenuAction = ::onMenuAction,
            onOpenUserInfo = { user ->
                onNavigate("pages/msg/uinfo/uinfo", mapOf("uinfo" to mapOf("userId" to user.userId,
                    "phone" to user.phone, "nickname" to user.nickname, "portraitUrl" to user.portraitUrl)))
            },
            onNavigate = onNavigate,
        )
        // The card only shows when the car from params has a non-blank id. Closing it or sending
        // it replaces the card state with a default WholesaleCarData.
        if (pendingCar.value.id.isNotBlank()) {
            // The card shows pendingCar (WholesaleCarData), but onSend sends routeData.pendingCar
            // (ChatListCarData); both come from the same params["car"].
            WholesaleCarCard(
                item = pendingCar.value,
                modifier = Modifier.padding(horizontal = 15.dp, vertical = 8.dp),
                onClose = { pendingCar.value = WholesaleCarData() },
                onSend = {
                    send("car", ChatContent(car = routeData.pendingCar))
                    pendingCar.value = WholesaleCarData()
                },
            )
        }
        // The input bar has a voice toggle, then either the hold-to-talk area or the text field,
        // then the emoji toggle, then the send or more button.
        Row(
            modifier = Modifier.fillMaxWidth().background(white).padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Tapping again closes voice mode; opening it replaces whichever panel was open, since
            // panel holds one value.
            Image(
                painter = painterResource(R.drawable.voice),
                contentDescription = null,
                modifier = Modifier.size(28.dp).clickable {
                    panel.value = if (panel.value == "voice") "" else "voice"
                },
            )
            Box(
                modifier = Modifier.weight(1f).height(38.dp).padding(horizontal = 8.dp)
                    .clip(RoundedCornerShape(4.dp)).background(colorResource(R.color.color_F0F0F0)),
                contentAlignment = Alignment.Center,
            ) {
                // In voice mode the text field is replaced; text.value is kept and reappears when
                // voice mode closes.
                if (panel.value == "voice") {
                    Text(
                        text = if (recording.value) "松开 发送" else "按住 说话",
                        modifier = Modifier.fillMaxSize().padding(top = 9.dp).pointerInput(Unit) {
                            // If startVoice returns false, nothing is recorded for this press. A
                            // cancelled gesture (tryAwaitRelease false) or a recording under 1
                            // second deletes the file, and only the short case shows a toast. The
                            // file is deleted after the upload whether or not it succeeded, and
                            // the voice message is sent with the length in seconds.
                            detectTapGestures(onPress = {
                                if (!startVoice(voiceRecorder, recording)) return@detectTapGestures
                                val released = tryAwaitRelease()
                                recording.value = false
                                val result = voiceRecorder.finish() ?: return@detectTapGestures
                                if (!released || result.durationSeconds < 1) {
                                    result.deleteFile()
                                    if (released) Uni.showToast("说话时间太短")
                                    return@detectTapGestures
                                }
                                scope.launch {
                                    val upload = runCatching { UploadVoiceRecord(result).invoke(this) }.getOrNull()
                                    result.deleteFile()
                                    if (upload == null) Uni.showFailToast("发送语音失败")
                                    else send("voice", ChatContent(url = upload.url, length = result.durationSeconds.toDouble()))
                                }
                            })
                        },
                        color = colorResource(R.color.color_000000),
                        fontSize = getDisplayService().getFontSize(15f).sp,
                        textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                    )
                } else {
                    // The field's value lives in text, which the emoji panel also appends to and
                    // trims.
                    BasicTextField(
                        value = text.value,
                        onValueChange = { text.value = it },
                        modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp),
                        textStyle = TextStyle(fontSize = getDisplayService().getFontSize(16f).sp),
                        decorationBox = boxedTextField,
                    )
                }
            }
            // Toggles the emoji panel the same way the voice button toggles voice mode.
            Text(
                text = "\uD83D\uDE04",
                modifier = Modifier.clickable { panel.value = if (panel.value == "emoji") "" else "emoji" },
                fontSize = 24.sp,
            )
            Spacer(Modifier.width(8.dp))
            // The send button replaces the more button only when there is non-blank text and voice
            // mode is off.
            if (text.value.isNotBlank() && panel.value != "voice") {
                Box(
                    modifier = Modifier.clip(RoundedCornerShape(4.dp)).background(colorResource(R.color.color_C40000))
                        .clickable {
                            // The text is sent as typed, untrimmed, and the field is cleared at
                            // once, before the send finishes.
                            send("text", ChatContent(text = text.value))
                            text.value = ""
                        }
                        .padding(horizontal = 12.dp, vertical = 7.dp),
                ) { sendText() }
            } else {
                Image(
                    painter = painterResource(R.drawable.menu_more),
                    contentDescription = null,
                    modifier = Modifier.size(28.dp).clickable { panel.value = if (panel.value == "more") "" else "more" },
                )
            }
        }
        // At most one panel shows below the input bar, chosen by panel; an empty value shows none.
        when (panel.value) {
            "emoji" -> Column(modifier = Modifier.fillMaxWidth().height(220.dp).background(white)) {
                HorizontalPager(state = pagerState, modifier = Modifier.weight(1f)) { page ->
                    Column(modifier = Modifier.fillMaxSize().padding(10.dp)) {
                        // Each group is split into rows of 8; for example, a group of 20 gives
                        // rows of 8, 8 and 4.
                        emojiList[page].chunked(8).forEach { line ->
                            Row(modifier = Modifier.fillMaxWidth()) {
                                line.forEach { emoji ->
                                    Text(
                                        text = emoji.alt,
                                        modifier = Modifier.weight(1f).padding(vertical = 8.dp)
                                            .clickable { text.value += emoji.alt },
                                        fontSize = 24.sp,
                                    )
                                }
                                // Pads a short last row with empty weighted cells so its emojis
                                // stay as wide as the full rows; the row of 4 gets 4 spacers.
                                repeat(8 - line.size) { Spacer(Modifier.weight(1f)) }
                            }
                        }
                    }
                }
                Row(modifier = Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The tab row shows the first emoji of each group; tapping one scrolls the
                    // pager to that group's page.
                    emojiList.indices.forEach { index ->
                        Text(
                            text = emojiList[index].first().alt,
                            modifier = Modifier.padding(end = 15.dp)
                                .clickable { scope.launch { EmojiPanelScrollToPage(pagerState, index).invoke(this) } },
                            fontSize = 20.sp,
                        )
                    }
                    Spacer(Modifier.weight(1f))
                    // Deletes one code point from the end: 2 chars when the last two form a
                    // surrogate pair, otherwise 1. Empty text stays empty.
                    Box(modifier = Modifier.clickable {
                        text.value = text.value.dropLast(if (text.value.length >= 2 &&
                            Character.isSurrogatePair(text.value[text.value.length - 2], text.value.last())) 2 else 1)
                    }) { deleteIcon() }
                }
            }
            "more" -> Row(modifier = Modifier.fillMaxWidth().background(white).padding(20.dp)) {
                // Images may be picked up to 9 at a time, and videos one at a time; the picked
                // list goes to the matching callback.
                listOf("照片" to { Uni.chooseImage(9) { pickImages(it) } },
                    "视频" to { Uni.chooseVideo(1) { pickVideos(it) } }).forEach { (title, action) ->
                    Text(
                        text = title,
                        modifier = Modifier.padding(end = 20.dp).clip(RoundedCornerShape(8.dp))
                            .background(colorResource(R.color.color_F0F0F0)).clickable(onClick = action)
                            .padding(horizontal = 18.dp, vertical = 18.dp),
                        color = gray,
                        fontSize = getDisplayService().getFontSize(14f).sp,
                    )
                }
            }
        }
    }
}

// The microphone is asked for on the first press; the user presses again once it is granted.
private fun startVoice(voiceRecorder: ChatVoiceRecorder, recording: MutableState<Boolean>): Boolean {
    // Without a current activity, neither the permission check nor the request can run, so the
    // press is ignored.
    val activity = Uni.getCurrentActivity() ?: return false
    // When permission is missing, the request is started and this press returns false, so no
    // recording begins on it.
    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        PermissionPurposeDialog.requestPermissions(activity, arrayOf(Manifest.permission.RECORD_AUDIO),
            REQUEST_CHAT_AUDIO, "发送语音消息")
        return false
    }
    // The recording flag takes start's result directly, so a failed start never leaves the page in
    // the recording state.
    recording.value = voiceRecorder.start()
    if (!recording.value) Uni.showFailToast("录音失败")
    return recording.value
}

/**
 * A "target" entry wins. Without one, the target is built from the record's id, title and icon, so
 * the record id is also used as the target's userId.
 */
private fun toChatRouteData(params: Map<String, Any?>): ChatRouteData {
    val recordId = params["id"].asLong()
    val target = params["target"]?.let { toChatTarget(it) }
        ?: ChatTarget(userId = recordId, nickname = params["title"]?.toString().orEmpty(),
            portraitUrl = params["icon"]?.toString().orEmpty())
    // The current user is read once here, and ChatRouteData keeps that copy for this route.
    val user = userService.getUser()
    return ChatRouteData(
        target = target,
        userInfo = ChatUserInfo(uid = user.userId, username = user.nickname, portrait = user.portraitUrl),
        pendingCar = params["car"].toChatListCarData(),
        pendingWholesaleCar = toWholesaleCarData(params["car"]),
        recordId = recordId,
    )
}

/**
 * reload: the first page replaces the list and scrolls to the bottom; else the next older page goes on top.
 */
internal suspend fun loadHistory(
    routeData: ChatRouteData,
    target: MutableState<ChatTarget>,
    historyLoading: MutableState<Boolean>,
    historyNoMore: MutableState<Boolean>,
    historyPage: MutableIntState,
    messageService: MessageService,
    msgList: MutableState<List<ChatRow>>,
    scrollToBottomTick: MutableLongState,
    reload: Boolean,
) {
    // A running load blocks every other call. When no pages remain, only a non-reload call is
    // dropped; a reload still runs.
    if (historyLoading.value || (!reload && historyNoMore.value)) return
    historyLoading.value = true
    // A reload asks for page 1. Otherwise the next older page is requested: after pages 1 and 2,
    // the call asks for 3.
    val page = if (reload) 1 else historyPage.intValue + 1
    // A snapshot of the list from before the request; the merge below uses it to find rows added
    // while the request was out.
    val shown = msgList.value
    // The conversation id is recordId when positive, otherwise the target's userId; for example,
    // recordId 0 and userId 57 asks with 57.
    val data = messageService.getMessageDetails(routeData.recordId.takeIf { it > 0L } ?: target.value.userId, "聊天",
        page, HISTORY_PAGE_SIZE)
    // The server gives the newest first.
    val rows = toChatRows(data.list).reversed()
    // Rows sent while a reload was out stay, unless its answer already holds them.
    msgList.value = if (reload) {
        // Say shown was [A], and a row S was sent during the request and confirmed with mid 42. If
        // the new page holds mid 42, S is dropped; if S still has mid 0, it is kept after the page
        // rows.
        rows + (msgList.value - shown.toSet()).filter { sent -> sent.mid == 0L || rows.none { it.mid == sent.mid } }
    } else rows + msgList.value
    // The page number and the no-more flag are only updated after the request returns.
    historyPage.intValue = page
    historyNoMore.value = data.isLastPage
    historyLoading.value = false
    // Only a reload scrolls to the bottom; older pages are added on top without one.
    if (reload) scrollToBottomTick.longValue = System.currentTimeMillis()
}

/**
 * The row shows at once; a failed send takes it out again.
 */
internal suspend fun sendMessage(
    messageService: MessageService,
    target: MutableState<ChatTarget>,
    msgList: MutableState<List<ChatRow>>,
    scrollToBottomTick: MutableLongState,
    type: String,
    content: ChatContent,
) {
    // The row id is the current time, and the time text uses the fixed pattern "yyyy-MM-dd
    // HH:mm:ss".
    val user = userService.getUser()
    val row = ChatRow(
        id = System.currentTimeMillis(),
        type = "user",
        msg = ChatMessageBody(type = type, content = content,
            userinfo = ChatUserInfo(uid = user.userId, username = user.nickname, portrait = user.portraitUrl),
            time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())),
    )
    // The row is appended and the list scrolled to it before the server answers.
    msgList.value = msgList.value + row
    scrollToBottomTick.longValue = System.currentTimeMillis()
    // For example, if the result has mid 42 and another row with mid 42 is already in the list,
    // the local row is dropped; otherwise the row is given mid 42. A failure removes it.
    val result = sendRowMessage(messageService, row, target)
    // A reload that read the sent message already shows it: the row sent is then taken out.
    msgList.value = if (result.success) msgList.value
        .filter { it !== row || msgList.value.none { shown -> shown.mid == result.mid && result.mid != 0L } }
        .map { if (it === row) it.copy(mid = result.mid) else it }
    else msgList.value - row
    // The toast comes after the row has been taken out.
    if (!result.success) Uni.showFailToast("发送失败")
}

/**
 * Closes the panel at once, then uploads the paths one after another in a single coroutine. A
 * failed upload shows a toast and the next path still goes ahead. Each upload that succeeds is
 * sent before the next upload starts, so images reach the list in the order they were picked.
 */
internal fun onImagesChosen(
    scope: CoroutineScope,
    msgList: MutableState<List<ChatRow>>,
    routeData: ChatRouteData,
    target: MutableState<ChatTarget>,
    scrollToBottomTick: MutableLongState,
    panel: MutableState<String>,
    messageService: MessageService,
    list: List<*>,
): Any? {
    panel.value = ""
    return scope.launch {
        list.forEach { path ->
            val upload = runCatching { uploadLocalImage(path.toString()) }.getOrNull()
            if (upload == null) Uni.showFailToast("发送图片失败")
            else sendMessage(messageService, target, msgList, scrollToBottomTick, "img", ChatContent(url = upload.url))
        }
    }
}

/**
 * Works like onImagesChosen, but uploads with uploadLocalVideo and sends rows of type "video".
 */
internal fun onVideosChosen(
    scope: CoroutineScope,
    msgList: MutableState<List<ChatRow>>,
    routeData: ChatRouteData,
    target: MutableState<ChatTarget>,
    scrollToBottomTick: MutableLongState,
    panel: MutableState<String>,
    messageService: MessageService,
    list: List<*>,
): Any? {
    panel.value = ""
    return scope.launch {
        list.forEach { path ->
            val upload = runCatching { uploadLocalVideo(path.toString()) }.getOrNull()
            if (upload == null) Uni.showFailToast("发送视频失败")
            else sendMessage(messageService, target, msgList, scrollToBottomTick, "video", ChatContent(url = upload.url))
        }
    }
}

/**
 * The row as the server stores a chat message: {id, type, msg: {type, content, userinfo, status, time}, mid}.
 */
internal fun ChatRow.toRouteMap(): Map<String, Any?> = mapOf(
    "id" to id,
    "type" to type,
    "msg" to mapOf(
        "type" to msg.type,
        "content" to mapOf(
            "text" to msg.content.text,
            "url" to msg.content.url,
            "img" to msg.content.img,
            "length" to msg.content.length,
            "car" to msg.content.car.toRouteMap(),
        ),
        "userinfo" to mapOf("uid" to msg.userinfo.uid, "username" to msg.userinfo.username,
            "portrait" to msg.userinfo.portrait),
        "status" to msg.status,
        "time" to msg.time,
    ),
    "mid" to mid,
)

/**
 * Lists of images become lists of {url} maps, and carImage becomes a nested {first, list} map;
 * every other field is copied under its own name.
 */
private fun ChatListCarData.toRouteMap(): Map<String, Any?> = mapOf(
    "id" to id,
    "billId" to billId,
    "carImg" to carImg,
    "carImgList" to carImgList.map { mapOf("url" to it.url) },
    "carImage" to mapOf("first" to carImage.first, "list" to carImage.list.map { mapOf("url" to it.url) }),
    "img" to img,
    "carVideo" to carVideo,
    "billType" to billType,
    "carType" to carType,
    "carSystem" to carSystem,
    "carBrand" to carBrand,
    "carSeries" to carSeries,
    "carModel" to carModel,
    "name" to name,
    "firstLicenceDate" to firstLicenceDate,
    "vehicleMileage" to vehicleMileage,
    "truckType" to truckType,
    "truckActuator" to truckActuator,
    "trailerType" to trailerType,
    "suspendType" to suspendType,
    "axlesNumber" to axlesNumber,
    "truckSeating" to truckSeating,
    "carMotor" to carMotor,
    "environmentalStandard" to environmentalStandard,
    "carLocation" to carLocation,
    "location" to location,
    "wholesalePrice" to wholesalePrice,
    "salePrice" to salePrice,
    "price" to price,
    "priceTxt" to priceTxt,
    "carVIN" to carVIN,
)
