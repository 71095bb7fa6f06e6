/*
 * Runs a customer-service chat page. Route params become ServiceRouteData, and the page keeps
 * messages, paging flags, the pending car and the draft text in remembered Compose state that it
 * hands to top-level suspend helpers to read and write. When a route first shows, it finds a
 * service id if none came with the params, reloads page one, then marks the conversation read.
 * Each send appends a local row at once, then drops it or gives it the server's mid. The loading
 * flag lets only one load run at a time.
 */
package cn.valrorio.msg.pages.msg.service

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.models.asLong
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.msg.R
import cn.valrorio.msg.pages.msg.chat.components.chat_list.ChatContent
import cn.valrorio.msg.pages.msg.chat.components.chat_list.ChatMessageBody
import cn.valrorio.msg.pages.msg.chat.components.chat_list.ChatRow
import cn.valrorio.msg.pages.msg.chat.components.chat_list.ChatTarget
import cn.valrorio.msg.pages.msg.chat.components.chat_list.ChatUserInfo
import cn.valrorio.msg.pages.msg.chat.components.chat_list.toChatRows
import cn.valrorio.msg.pages.msg.chat.components.chat_list.toChatListCarData
import cn.valrorio.msg.pages.msg.chat.sendText
import cn.valrorio.msg.pages.msg.service.components.chat_list.ServiceChatListComponent
import cn.valrorio.msg.services.MessageService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Every request, Reload or LoadMore, asks for this many rows per page.
 */
private const val SERVICE_PAGE_SIZE = 20

/**
 * 客服会话（客服账号打开）：按页向上加载会话消息，发文字、图片、视频（经 MessageService.sendServiceMessage），
 * 带来的车辆（params.car，选车页）可一键发送；长按可撤回、删除。
 * params：消息列表的记录（id 为客服会话 id、type 客服/咨询客服、title、icon），或 {car}。
 */
@Composable
fun MsgServicePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val messageService = remember { MessageService.getInstance() }
    // Keyed on params, then on routeData: new params rebuild the route data and so reset
    // serviceId, type, list and pending car, while loading, noMore, page and the draft text carry
    // over.
    val routeData = remember(params) { toServiceRouteData(params) }
    val serviceId = remember(routeData) { mutableLongStateOf(routeData.serviceId) }
    val serviceType = remember(routeData) { mutableStateOf(routeData.serviceType) }
    // Built once from the current user and not keyed, so it stays the same while the page is
    // composed.
    val userInfo = remember {
        mutableStateOf<ChatUserInfo?>(userService.getUser().let { ChatUserInfo(it.userId, it.nickname, it.portraitUrl) })
    }
    val msgList = remember(routeData) { mutableStateOf(routeData.rows) }
    val pendingCar = remember(routeData) { mutableStateOf(routeData.pendingCar) }
    val loading = remember { mutableStateOf(false) }
    val noMore = remember { mutableStateOf(false) }
    val page = remember { mutableIntStateOf(1) }
    val scrollToBottomTick = remember { mutableLongStateOf(0L) }
    val text = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // Restarts whenever routeData changes. An id of zero or less means the params gave none; it
    // must be set before loading because the request is made with serviceId, and marking read
    // waits until the load returns.
    LaunchedEffect(routeData) {
        if (serviceId.longValue <= 0L) serviceId.longValue = initializedServiceId(messageService)
        loadServiceMessages(ServiceLoadType.Reload, messageService, serviceId, serviceType, loading, noMore, page,
            msgList, scrollToBottomTick)
        markServiceAsRead(messageService, serviceId)
    }

    fun send(content: ChatContent, msgType: String) {
        scope.launch {
            sendMessage(scope, userInfo, serviceType, msgList, scrollToBottomTick, serviceId, messageService, content, msgType)
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        NavBar(title = routeData.serviceTitle, onBackClick = onBack)
        ServiceChatListComponent(
            msgList = msgList.value,
            target = routeData.target,
            userId = userService.runtimeUserId,
            modifier = Modifier.weight(1f),
            noMore = noMore.value,
            loading = loading.value,
            scrollToBottomTick = scrollToBottomTick.longValue,
            onLoadMore = {
                scope.launch {
                    // A LoadMore that arrives while any load runs, or after the last page, returns
                    // at once in loadServiceMessages.
                    loadServiceMessages(ServiceLoadType.LoadMore, messageService, serviceId, serviceType, loading, noMore,
                        page, msgList, scrollToBottomTick)
                }
            },
            onMenuAction = { row, action ->
                scope.launch {
                    // 复制 copies the row text and yields false, so the row stays; 撤销 and 删除 remove
                    // the row only when their helper returns true; any other label does nothing.
                    val done = when (action) {
                        "复制" -> { Uni.setClipboardData(row.msg.content.text, true); false }
                        "撤销" -> repealMessageSuccess(messageService, row.mid)
                        "删除" -> deleteMessageSuccess(messageService, row.mid)
                        else -> false
                    }
                    // Minus drops the first element equal to row, read from the list as it stands
                    // after the await.
                    if (done) msgList.value = msgList.value - row
                }
            },
            onNavigate = onNavigate,
        )
        // The send-car bar shows only while the pending car has a non-blank id; its label falls
        // back to carModel when the name is blank.
        if (pendingCar.value.id.isNotBlank()) {
            Text(
                text = "发送车辆：${pendingCar.value.name.ifBlank { pendingCar.value.carModel }}",
                modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)).clickable {
                    send(ChatContent(car = pendingCar.value), "car")
                    // Blanking the id right after the send starts hides the bar, so one tap sends
                    // the car once.
                    pendingCar.value = pendingCar.value.copy(id = "")
                }.padding(15.dp),
                color = colorResource(R.color.color_C40000),
                fontSize = getDisplayService().getFontSize(14f).sp,
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF))
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            listOf("图片", "视频").forEach { title ->
                Text(
                    text = title,
                    modifier = Modifier.padding(end = 8.dp).clickable {
                        // Shared by both buttons; every chosen path is sent in its own coroutine,
                        // not one after another.
                        val onChosen: (List<String>) -> Unit = { paths ->
                            paths.forEach { path ->
                                scope.launch {
                                    if (title == "图片") sendChosenImage(path, scope, userInfo, serviceType, msgList,
                                        scrollToBottomTick, serviceId, messageService)
                                    else sendChosenVideo(path, scope, userInfo, serviceType, msgList,
                                        scrollToBottomTick, serviceId, messageService)
                                }
                            }
                        }
                        // The picker is asked for a count of 9 images or 1 video, and the chosen
                        // paths reach onChosen.
                        if (title == "图片") Uni.chooseImage(9, onSuccess = onChosen) else Uni.chooseVideo(1, onSuccess = onChosen)
                    },
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = getDisplayService().getFontSize(14f).sp,
                )
            }
            Box(
                modifier = Modifier.weight(1f).height(38.dp).clip(RoundedCornerShape(4.dp))
                    .background(colorResource(R.color.color_F0F0F0)).padding(horizontal = 8.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                BasicTextField(
                    value = text.value,
                    onValueChange = { text.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(fontSize = getDisplayService().getFontSize(16f).sp),
                )
            }
            Box(
                modifier = Modifier.padding(start = 8.dp).clip(RoundedCornerShape(4.dp))
                    .background(colorResource(R.color.color_C40000))
                    .clickable {
                        // Whitespace-only text sends nothing and stays in the field; otherwise the
                        // text is captured into the content before the field is cleared.
                        if (text.value.isBlank()) return@clickable
                        send(ChatContent(text = text.value), "text")
                        text.value = ""
                    }
                    .padding(horizontal = 12.dp, vertical = 7.dp),
            ) { sendText() }
        }
    }
}

internal fun defaultServiceTarget(): ChatTarget = ChatTarget(userId = 1L, nickname = "客服")

private fun toServiceRouteData(params: Map<String, Any?>): ServiceRouteData {
    val id = params["id"].asLong()
    // A missing or blank type becomes 客服, and a missing or blank title becomes the type: type 咨询客服
    // with no title puts 咨询客服 in the nav bar.
    val type = params["type"]?.toString()?.ifBlank { null } ?: "客服"
    return ServiceRouteData(
        serviceId = id,
        serviceType = type,
        serviceTitle = params["title"]?.toString()?.ifBlank { null } ?: type,
        pendingCar = params["car"].toChatListCarData(),
    )
}

/**
 * Reload takes the first page and scrolls to the bottom; LoadMore puts the next older page on top.
 */
private suspend fun loadServiceMessages(
    loadType: ServiceLoadType,
    messageService: MessageService,
    serviceId: MutableLongState,
    serviceType: MutableState<String>,
    loading: MutableState<Boolean>,
    noMore: MutableState<Boolean>,
    page: MutableIntState,
    msgList: MutableState<List<ChatRow>>,
    scrollToBottomTick: MutableLongState,
) {
    // Any call while a load runs is dropped, and LoadMore also stops once noMore is set.
    if (loading.value || (loadType == ServiceLoadType.LoadMore && noMore.value)) return
    loading.value = true
    // Reload always asks for page 1; LoadMore after page 3 asks for page 4, and page is saved only
    // after the answer arrives.
    val next = if (loadType == ServiceLoadType.Reload) 1 else page.intValue + 1
    // Snapshot of the rows before the request, so rows added while it runs can be told apart.
    val shown = msgList.value
    val data = messageService.getMessageDetails(serviceId.longValue, serviceType.value, next, SERVICE_PAGE_SIZE)
    // The server gives the newest first.
    val rows = toChatRows(data.list).reversed()
    // Rows sent while a reload was out stay, unless its answer already holds them.
    msgList.value = if (loadType == ServiceLoadType.Reload) {
        // Example: shown was [A, B]; while the request ran, local C (mid 0) and D (mid 7) were
        // added; the answer holds rows with mids 5 and 7. A and B are replaced, C stays because it
        // has no mid yet, and D is dropped because mid 7 is already in rows.
        rows + (msgList.value - shown.toSet()).filter { sent -> sent.mid == 0L || rows.none { it.mid == sent.mid } }
    } else rows + msgList.value
    page.intValue = next
    // Set from the answer's isLastPage; once true, later LoadMore calls stop at the guard until a
    // Reload sets it again.
    noMore.value = data.isLastPage
    loading.value = false
    // Only Reload asks the list to scroll; using the current time makes each tick differ from the
    // last.
    if (loadType == ServiceLoadType.Reload) scrollToBottomTick.longValue = System.currentTimeMillis()
}

/**
 * The row shows at once; a failed send takes it out again.
 */
internal suspend fun sendMessage(
    scope: CoroutineScope,
    userInfo: MutableState<ChatUserInfo?>,
    serviceType: MutableState<String>,
    msgList: MutableState<List<ChatRow>>,
    scrollToBottomTick: MutableLongState,
    serviceId: MutableLongState,
    messageService: MessageService,
    content: ChatContent,
    msgType: String,
) {
    // The local row's id is the send time in milliseconds and its time text uses yyyy-MM-dd
    // HH:mm:ss; with no user info it falls back to an empty ChatUserInfo.
    val row = ChatRow(
        id = System.currentTimeMillis(),
        type = "user",
        msg = ChatMessageBody(type = msgType, content = content, userinfo = userInfo.value ?: ChatUserInfo(),
            time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())),
    )
    // Appended and scrolled to before the network call, so the row shows while the send is
    // pending.
    msgList.value = msgList.value + row
    scrollToBottomTick.longValue = System.currentTimeMillis()
    // The flag is true only when serviceType is exactly 咨询客服.
    val result = sendServiceMessageResult(messageService, row, serviceType.value == "咨询客服", serviceId)
    // A reload that read the sent message already shows it: the row sent is then taken out.
    val shownAlready = result.mid != 0L && msgList.value.any { it.mid == result.mid }
    // The list is read again after the await, since a reload may have replaced it. Matching uses
    // identity, so only this row object is dropped or swapped. Example: a result mid of 42 with a
    // reloaded row of mid 42 present drops the local row; otherwise the row becomes a copy
    // carrying mid 42, which later reloads match on.
    msgList.value = if (result.success) msgList.value
        .filter { it !== row || !shownAlready }
        .map { if (it === row) it.copy(mid = result.mid) else it }
    else msgList.value - row
    if (!result.success) Uni.showFailToast("发送失败")
}
