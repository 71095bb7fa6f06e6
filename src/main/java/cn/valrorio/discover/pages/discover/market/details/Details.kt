/*
 * Shows the detail screen of a buy-request listing taken from navigation params, together with its
 * comment thread, which is fetched and changed over HTTP. MarketDetailsPage parses the params once
 * and keeps five pieces of Compose state: the detail, a loaded flag, the comment list, a
 * pending-deletion id and a load counter. It hands those states to plain helper functions, which
 * show dialogs and launch network calls in the page's coroutine scope. The comment list is only
 * ever replaced by loadChatList, and sendMessage and deleteComment call it again through a reload
 * callback after a success. The remaining functions turn loosely typed maps into the Ui models and
 * format their fields for display.
 */
package cn.valrorio.discover.pages.discover.market.details

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import cn.valrorio.core.utils.Logger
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.utils.Uni
import cn.valrorio.discover.R
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import cn.valrorio.discover.services.responseCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.components.Icon
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import coil.compose.AsyncImage
import kotlin.text.isBlank
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.discover.services.asString
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.discover.services.asMap
import kotlinx.coroutines.delay
import cn.valrorio.common.constants.LicenseLocationData
import cn.valrorio.discover.services.asInt
import cn.valrorio.discover.services.asListValue
import cn.valrorio.discover.services.asLong
import cn.valrorio.discover.services.asRecordList
import cn.valrorio.discover.services.asStringList
import java.util.Calendar

/**
 * Same text as the string annotation tag that CommentRow pushes around a comment's sender name.
 */
private const val COMMENT_SENDER_TAG = "market_detail_comment_sender"

/**
 * Same text as the string annotation tag that CommentRow pushes around the name of the user a
 * comment replies to.
 */
private const val COMMENT_REPLY_TAG = "market_detail_comment_reply"

/**
 * Same route that ensureAuth opens when the user confirms the real-name prompt.
 */
private const val ID_CARD_ROUTE = "pages/payment/idcard/idcard"

/**
 * Same route that openChatPage opens for a private chat with the publisher.
 */
private const val CHAT_ROUTE = "pages/msg/chat/chat"

/**
 * Used for the remaining-days count, the loan buy type and the delete action in the nav bar.
 */
private val MarketRed = Color(0xFFC40000)

/**
 * Colour of tappable user names in comment rows.
 */
private val LinkBlue = Color(0xFF576B95)

private val logger = Logger("MarketDetails")

/**
 * Entry point that forwards to MarketDetailsPage unchanged; a Map<String, Any> is accepted where
 * Map<String, Any?> is expected.
 */
@Composable
fun DiscoverMarketDetailsPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    MarketDetailsPage(params = params, onBack = onBack, onNavigate = onNavigate)
}


@Composable
fun MarketDetailsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (route: String, params: Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Keyed on params, so the parse runs again only when a different params map arrives.
    val initialDetail = remember(params) { parseMarketDetailFromParams(params) }
    val coroutineScope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    val density: Density = LocalDensity.current
    // Converts the navigation-bar bottom inset from pixels to dp, so it can be compared with 12.dp
    // below.
    val systemBottom = with(density) { WindowInsets.navigationBars.getBottom(density).toDp() }
    // Fall back to a fixed gap when there is no navigation bar inset.
    val bottomPadding = if (systemBottom > 0.dp) systemBottom else 12.dp

    // Keyed on initialDetail, so a new parse resets the shown detail and the loaded flag together.
    val detailState = remember(initialDetail) { mutableStateOf(initialDetail) }
    // Doubles as the enabled flag that all actions check; a detail without a positive id starts in
    // the empty state.
    val visibleState = remember(initialDetail) { mutableStateOf(initialDetail.id > 0L) }
    val chatState = remember { mutableStateOf(emptyList<MarketCommentUi>()) }
    // Holds the id of the comment whose delete dialog is open, and is 0 when none is.
    val menuTargetId = remember { mutableStateOf(0L) }
    // Load counter that loadChatList increments, so that it can drop answers to requests that are
    // no longer the latest.
    val chatLoads = remember { mutableStateOf(0) }

    // Runs again whenever the parsed id changes; an id of 0 or below shows an error toast and
    // leaves the page without any request.
    LaunchedEffect(initialDetail.id) {
        if (initialDetail.id <= 0L) {
            Uni.showFailToast("参数错误")
            onBack()
            return@LaunchedEffect
        }
        detailState.value = initialDetail
        visibleState.value = true
        // Called only after the loaded flag is set true, because loadChatList clears the list and
        // returns without a request while that flag is false.
        loadChatList(visibleState, chatState, detailState, chatLoads)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF)),
    ) {
        NavBar(
            title = "求购详情",
            rightText = if (canDeleteClue(visibleState, detailState)) "删除" else "",
            rightTextColor = MarketRed,
            onBackClick = onBack,
            onRightClick = {
                confirmDeleteClue(
                    loadedState = visibleState,
                    detailState = detailState,
                    coroutineScope = coroutineScope,
                    navigate = onBack,
                )
            },
        )
        // Either the scrolling content or a centred empty notice fills the space under the nav
        // bar, through weight(1f).
        if (visibleState.value) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(scrollState),
            ) {
                MarketHeader(
                    ui = detailState.value,
                    onPrivateChatTap = {
                        openChatPage(
                            fireEvent = onNavigate,
                            loadedState = visibleState,
                            detailState = detailState,
                        )
                    },
                )
                MarketInfo(ui = detailState.value)
                HorizontalDivider(
                    modifier = Modifier.padding(start = 15.dp, top = 10.dp, end = 15.dp, bottom = 15.dp),
                    color = colorResource(R.color.color_F0F0F0),
                )
                ChatSection(
                    detail = detailState.value,
                    chatList = chatState.value,
                    currentUserId = currentUserId(),
                    onOpenMessageBox = { sender ->
                        openMessageBox(
                            fireEvent = onNavigate,
                            loadedState = visibleState,
                            coroutineScope = coroutineScope,
                            detailState = detailState,
                            commentListState = chatState,
                            loadsState = chatLoads,
                            receiver = sender,
                        )
                    },
                    onDeleteComment = { comment ->
                        confirmDeleteComment(
                            userIdState = menuTargetId,
                            coroutineScope = coroutineScope,
                            loadedState = visibleState,
                            detailState = detailState,
                            commentListState = chatState,
                            loadsState = chatLoads,
                            comment = comment,
                        )
                    },
                )
                // Keeps the last comments clear of the navigation bar, or 12.dp when there is no
                // inset.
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


@Suppress("unused")
private fun onEmptyClick() { }

@Suppress("unused")
private fun onEmptyResult(key: String, params: Map<String, Any?>) = Unit

@Suppress("unused")
private fun currentDetail(detailState: MutableState<MarketDetailUi>): MarketDetailUi = detailState.value

/**
 * The loaded flag doubles as the enabled flag for every action on the page.
 */
private fun isEnabled(loadedState: MutableState<Boolean>): Boolean = loadedState.value

private fun setEnabled(loadedState: MutableState<Boolean>, value: Boolean) { loadedState.value = value }

@Suppress("unused")
private fun commentList(commentListState: MutableState<List<MarketCommentUi>>): List<MarketCommentUi> = commentListState.value

@Suppress("unused")
private fun readUserIdState(userIdState: MutableState<Long>): Long = userIdState.value

private fun setUserIdState(userIdState: MutableState<Long>, value: Long) { userIdState.value = value }

private fun setCommentList(commentListState: MutableState<List<MarketCommentUi>>, value: List<MarketCommentUi>) { commentListState.value = value }

/**
 * The runtime user id from userService; callers treat any value of 0 or below as not logged in.
 */
internal fun currentUserId(): Long = userService.getRuntimeUserId()

private fun hasRealNameAuth(): Boolean {
    // Both a positive user id and an identity status equal to the exact string literal are
    // required.
    return currentUserId() > 0 && userService.getUser().identity.status == "已实名"
}

private fun canDeleteClue(
    loadedState: MutableState<Boolean>,
    detailState: MutableState<MarketDetailUi>,
): Boolean {
    // True only when the page is loaded, a user is logged in, and the publisher's positive id
    // equals that user's id. Both positive checks stop 0 from counting as a match with 0.
    return isEnabled(loadedState) &&
        currentUserId() > 0 &&
        currentDetail(detailState).publisher.userId > 0 &&
        currentDetail(detailState).publisher.userId == currentUserId()
}

/**
 * Returns false at once when auth is missing; the prompt's confirm button navigates to the ID-card
 * route later, and the caller does not wait for it.
 */
private fun ensureAuth(fireEvent: (eventName: String, eventParams: Map<String, Any?>) -> Unit): Boolean {
    if (hasRealNameAuth()) return true
    Uni.showModal(
        title = "提示",
        content = "您暂未实名认证！无法使用该功能",
        showCancel = true,
        confirmText = "去认证",
        success = { result ->
            if (result.confirm) {
                fireEvent("pages/payment/idcard/idcard", emptyMap())
            }
        }
    )
    return false
}

internal suspend fun loadChatList(
    loadedState: MutableState<Boolean>,
    commentListState: MutableState<List<MarketCommentUi>>,
    detailState: MutableState<MarketDetailUi>,
    loadsState: MutableState<Int>,
) {
    // Without a loaded detail the list is cleared and no request is sent.
    if (!isEnabled(loadedState)) {
        setCommentList(commentListState, emptyList())
        return
    }
    // Pre-increment gives this call its own number. For example, if a send reload starts as load 3
    // and a delete reload then starts as load 4, the answer to load 3 is discarded.
    val load = ++loadsState.value
    try {
        // The POST runs on the IO dispatcher; the code after it resumes in the caller's context
        // and writes Compose state there.
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                url = "citywide/get/clueComment",
                data = mapOf(
                    "id" to currentDetail(detailState).id,
                    "userId" to currentUserId(),
                )
            )
        }
        val code = responseCode(response)
        // A load begun after this one (a comment sent or deleted meanwhile) asked later: this
        // older answer is dropped.
        if (load != loadsState.value) return
        setCommentList(
            commentListState,
            if (isSuccessCode(code)) parseCommentList(response["data"]) else emptyList()
        )
    } catch (error: Exception) {
        logger.error("[MarketDetails] loadChatList failed", error.message)
        setCommentList(commentListState, emptyList())
    }
}

private fun openChatPage(
    fireEvent: (eventName: String, eventParams: Map<String, Any?>) -> Unit,
    loadedState: MutableState<Boolean>,
    detailState: MutableState<MarketDetailUi>,
) {
    // The auth check comes first, so the real-name prompt appears even before the page has loaded.
    if (!ensureAuth(fireEvent) || !isEnabled(loadedState)) return
    if (currentDetail(detailState).publisher.userId == currentUserId()) {
        Uni.showToast("不能和自己私聊")
        return
    }
    val userInfo = userService.getUser()
    // runCatching turns an exception thrown while navigating into a logged error and a failure
    // toast.
    runCatching {
        fireEvent(
            "pages/msg/chat/chat",
            mapOf(
                "type" to "聊天",
                "applier" to mapOf(
                    "userId" to userInfo.userId,
                    "phone" to userInfo.phone,
                    "nickname" to userInfo.nickname,
                    "portraitUrl" to userInfo.portraitUrl,
                    "score" to mapOf(
                        "chengxin" to 0,
                        "fuwu" to 0,
                        "kaopu" to 0,
                    ),
                    "time" to nowDateTimeText(),
                ),
                "target" to mapOf(
                    "userId" to currentDetail(detailState).publisher.userId,
                    "phone" to currentDetail(detailState).publisher.phone,
                    "nickname" to currentDetail(detailState).publisher.nickname,
                    "portraitUrl" to currentDetail(detailState).publisher.portraitUrl,
                ),
            )
        )
    }.onFailure { error ->
        logger.error("[MarketDetails] openChatPage failed", error.message)
        Uni.showFailToast("页面打开失败")
    }
}

private fun openMessageBox(
    fireEvent: (eventName: String, eventParams: Map<String, Any?>) -> Unit,
    loadedState: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    detailState: MutableState<MarketDetailUi>,
    commentListState: MutableState<List<MarketCommentUi>>,
    loadsState: MutableState<Int>,
    receiver: MarketSenderUi? = null,
) {
    // Same guard order as openChatPage: auth prompt first, then the loaded check.
    if (!ensureAuth(fireEvent) || !isEnabled(loadedState)) return
    // Replying to oneself or to an unknown sender falls back to a plain new message
    val normalizedReceiver = receiver?.takeIf { it.userId > 0 && it.userId != currentUserId() }
    Uni.showModal(
        title = if (normalizedReceiver != null) "回复留言" else "发表留言",
        content = "",
        showCancel = true,
        cancelText = "取消",
        confirmText = "发送",
        editable = true,
        placeholderText = if (normalizedReceiver != null) "回复:${normalizedReceiver.name}" else "请输入留言",
        success = { result ->
            if (result.confirm) {
                // The modal callback is not a suspend function, so the send work and the follow-up
                // reload are launched in the page scope.
                coroutineScope.launch {
                    // Calls the overload of openMessageBox that takes the dialog result, the
                    // receiver, the detail state and a reload lambda; the lambda refreshes the
                    // list through loadChatList.
                    openMessageBox(result, normalizedReceiver, detailState) { loadChatList(loadedState, commentListState, detailState, loadsState) }
                }
            }
        }
    )
}

private fun confirmDeleteComment(
    userIdState: MutableState<Long>,
    coroutineScope: CoroutineScope,
    loadedState: MutableState<Boolean>,
    commentListState: MutableState<List<MarketCommentUi>>,
    detailState: MutableState<MarketDetailUi>,
    loadsState: MutableState<Int>,
    comment: MarketCommentUi,
) {
    // Only the sender of a comment gets the delete dialog; the same check is made in CommentRow
    // before this is called.
    if (comment.sender.userId != currentUserId()) return
    // The state is named for a user id, but it holds the id of the comment being deleted while the
    // dialog is open.
    setUserIdState(userIdState, comment.id)
    Uni.showModal(
        title = "提示",
        content = "确定删除此留言吗？",
        showCancel = true,
        confirmText = "确定",
        success = { result ->
            if (result.confirm) {
                coroutineScope.launch {
                    // Calls the overload that takes the pending-id state and a reload lambda; the
                    // lambda refreshes the list after the delete.
                    confirmDeleteComment(userIdState) { loadChatList(loadedState, commentListState, detailState, loadsState) }
                }
            } else {
                // Cancelling clears the pending comment id back to 0.
                setUserIdState(userIdState, 0)
            }
        }
    )
}

private fun confirmDeleteClue(
    loadedState: MutableState<Boolean>,
    detailState: MutableState<MarketDetailUi>,
    coroutineScope: CoroutineScope,
    navigate: () -> Unit,
) {
    // Checked again here, because the nav bar callback can fire after the state it was drawn from
    // has changed.
    if (!canDeleteClue(loadedState, detailState)) return
    Uni.showModal(
        title = "提示",
        content = "确定删除吗？",
        showCancel = true,
        confirmText = "确定",
        success = { result ->
            if (result.confirm) {
                coroutineScope.launch {
                    // The current user id is passed as a function reference, so it is read when
                    // the overload runs rather than when the dialog opened.
                    confirmDeleteClue(navigate, detailState, ::currentUserId)
                }
            }
        }
    )
}


// Header bar of the market detail page: days left, publish date, publisher avatar,
// name, identity badge and the private-chat action.
@Composable
private fun MarketHeader(
    ui: MarketDetailUi,
    onPrivateChatTap: () -> Unit,
) {
    // Outer row pushes the days and date group to the left edge and the publisher group to the
    // right edge within a fixed 55.dp height.
    Row(Modifier.fillMaxWidth().height(55.dp).background(colorResource(R.color.color_FFFFFF)).padding(start = 15.dp, end = 10.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(painter = painterResource(R.drawable.buy), contentDescription = null, modifier = Modifier.size(35.dp))
            Column(modifier = Modifier.padding(start = 15.dp), horizontalAlignment = Alignment.Start) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("剩余", color = colorResource(R.color.color_000000), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text("${ui.remainDays}天", color = MarketRed, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 6.dp))
                }
                Text(ui.publishDate, color = colorResource(R.color.color_A9A9A9), fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp))
            }
        }
        // The whole publisher group, avatar and name included, is one tap target for the private
        // chat.
        Row(Modifier.clickable { onPrivateChatTap() }, verticalAlignment = Alignment.CenterVertically) {
            MarketAvatar(ui.publisher)
            Column(modifier = Modifier.padding(start = 8.dp).widthIn(max = 120.dp), horizontalAlignment = Alignment.Start) {
                Text(ui.publisher.nickname, color = colorResource(R.color.color_000000), fontSize = 14.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                Image(
                    painter = painterResource(
                        if (ui.publisher.identityStatus == "已实名") R.drawable.ucenter_realname else R.drawable.ucenter_no_realname
                    ),
                    contentDescription = null,
                    modifier = Modifier.padding(top = 6.dp).width(49.dp).height(17.5.dp),
                )
            }
            Row(modifier = Modifier.padding(start = 20.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("私聊", color = colorResource(R.color.color_000000), fontSize = 15.sp, modifier = Modifier.padding(end = 6.dp))
                Icon("\ueac3", 14f, colorResource(R.color.color_000000))
            }
        }
    }
}


/**
 * Draws a 38.dp background frame with a 35.dp circular portrait over it. A blank URL uses the
 * bundled default image, and any other URL is loaded by Coil's AsyncImage and cropped to fill the
 * circle.
 */
@Composable
private fun MarketAvatar(ui: MarketPublisherUi) {
    Box(modifier = Modifier.size(38.dp), contentAlignment = Alignment.Center) {
        Image(
            painterResource(R.drawable.portrait_bg),
            contentDescription = null,
            modifier = Modifier.size(38.dp),
        )
        if (ui.portraitUrl.isBlank()) {
            Image(
                painterResource(R.drawable.default_portrait),
                contentDescription = null,
                modifier = Modifier
                    .size(35.dp)
                    .clip(CircleShape),
            )
        } else {
            AsyncImage(
                model = ui.portraitUrl,
                contentDescription = null,
                modifier = Modifier
                    .size(35.dp)
                    .clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

@Composable
private fun MarketInfo(ui: MarketDetailUi) {
    // Lists the detail fields as label and value rows; each value falls back to its formatter's
    // placeholder when the field is empty.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .padding(start = 108.dp, top = 10.dp, end = 20.dp, bottom = 15.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        InfoRow("求购车型:", brandText(ui))
        InfoRow("求购车龄:", carAgeText(ui))
        InfoRow("外观颜色:", outsideColorText(ui))
        // The buy-type row is shown only for the loan value and is then drawn in MarketRed; any
        // other buy type is left out entirely.
        if (ui.buyType == "贷款") {
            InfoRow("求购方式:", ui.buyType, valueColor = MarketRed)
        }
        InfoRow("预上牌照:", plateText(ui))
        // The last row drops its bottom padding, because the column's own 15.dp bottom padding
        // already follows it.
        InfoRow("其它备注:", remarksText(ui), bottomPadding = 0.dp)
    }
}

/**
 * One label and value pair: the label has a fixed 80.dp width, so values line up in one column,
 * and the value takes the rest of the row and wraps.
 */
@Composable
private fun InfoRow(
    label: String,
    value: String,
    valueColor: Color? = null,
    bottomPadding: Dp = 8.dp,
) {
    // A null colour means the default dark grey resource; colorResource can only be read inside
    // composition, which is why it is resolved here and not in the default parameter.
    val resolvedValueColor = valueColor ?: colorResource(R.color.color_333333)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = bottomPadding),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = label,
            modifier = Modifier.width(80.dp),
            color = colorResource(R.color.color_A9A9A9),
            fontSize = 14.sp,
        )
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            color = resolvedValueColor,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

// Chat section of the market details screen: a send-message row above the list of
// comments, or an empty-state notice when there are none.
@Composable
private fun ChatSection(
    detail: MarketDetailUi,
    chatList: List<MarketCommentUi>,
    currentUserId: Long,
    onOpenMessageBox: (MarketSenderUi?) -> Unit,
    onDeleteComment: (MarketCommentUi) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 15.dp, top = 0.dp, end = 15.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 聊一下
        val sendMessage = remember(onOpenMessageBox) {
            { onOpenMessageBox(null) }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 10.dp)
                .clickable(onClick = sendMessage),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(id = R.drawable.chat),
                contentDescription = null,
                modifier = Modifier.size(14.dp)
            )

            Text(
                text = "聊一下",
                modifier = Modifier.padding(start = 8.dp),
                color = colorResource(id = R.color.color_333333),
                fontSize = 14.sp
            )
        }

        //聊天区域 start
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(colorResource(id = R.color.color_F0F0F0))
                .padding(15.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // An empty list, from no comments or from any failed load, shows the placeholder text
            // instead of rows.
            if (chatList.isEmpty()) {
                Text(
                    text = "当前还没有人发表留言",
                    color = colorResource(id = R.color.color_C4C4C4),
                    fontSize = 14.sp
                )
            } else {
                // Rows are emitted in list order, with no key, so the server's order is the
                // display order.
                chatList.forEach { comment ->
                    CommentRow(comment, detail, currentUserId, onOpenMessageBox, onDeleteComment)
                }
            }
        }
        //聊天区域 end
    }
}


/**
 * Draws one comment as annotated text, in the form sender, optional reply target and content. A
 * long press offers deletion of the viewer's own comment, and a tap on a name opens a reply to
 * that user.
 */
@Composable
private fun CommentRow(
    item: MarketCommentUi,
    detail: MarketDetailUi,
    currentUserId: Long,
    onOpenMessageBox: (MarketSenderUi) -> Unit,
    onDeleteComment: (MarketCommentUi) -> Unit,
) {
    // Comments without a replyTo user count as replies to the listing's publisher.
    val replyUser = replyTarget(item, detail)
    // The reply part is hidden when the target has no id or is the sender; for example, the
    // publisher commenting on their own listing shows only their name.
    val hasReply = replyUser.userId > 0 && replyUser.userId != item.sender.userId
    val replyColor = colorResource(R.color.color_A9A9A9)
    val contentColor = colorResource(R.color.color_333333)
    val annotated = buildAnnotatedString {
        // The annotation carries the sender id as text and spans only the name, so taps on the
        // content text fall outside it.
        pushStringAnnotation("market_detail_comment_sender", item.sender.userId.toString())
        withStyle(SpanStyle(color = LinkBlue)) { append(item.sender.name) }
        pop()
        if (hasReply) {
            withStyle(SpanStyle(color = replyColor)) { append(" 回复 ") }
            pushStringAnnotation("market_detail_comment_reply", replyUser.userId.toString())
            withStyle(SpanStyle(color = LinkBlue)) { append(replyUser.name) }
            pop()
        }
        withStyle(SpanStyle(color = contentColor)) { append("：${item.content}") }
    }
    // Reset whenever the text changes, so an old layout is never used to locate a tap in new text.
    val layout = remember(annotated) {
        mutableStateOf<TextLayoutResult?>(null)
    }
    BasicText(
        text = annotated,
        modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp).pointerInput(annotated, item.id, currentUserId) {
            // Long press deletes the user's own comment; tapping a name opens a message box for that user.
            detectTapGestures(
                onLongPress = {
                    if (item.sender.userId == currentUserId) onDeleteComment(item)
                },
                onTap = { point ->
                    val result = layout.value ?: return@detectTapGestures
                    val position = result.getOffsetForPosition(point)
                    val start = (position - 1).coerceAtLeast(0)
                    val end = (position + 1).coerceAtMost(annotated.length)
                    val replyAnnotation = annotated.getStringAnnotations("market_detail_comment_reply", start, end).isNotEmpty()
                    val senderAnnotation = annotated.getStringAnnotations("market_detail_comment_sender", start, end).isNotEmpty()
                    when {
                        // The reply name wins over the sender name, and a tap on the viewer's own
                        // name opens nothing.
                        replyAnnotation && replyUser.userId != currentUserId -> onOpenMessageBox(replyUser)
                        senderAnnotation && item.sender.userId != currentUserId -> onOpenMessageBox(item.sender)
                    }
                },
            )
        },
        style = TextStyle(fontSize = 14.sp, lineHeight = 25.sp),
        onTextLayout = { layout.value = it },
    )
}

/**
 * Sends a new comment, or a reply when replyUserId is not 0, and calls onReload after a success
 * code. The loading indicator is hidden on every path past the empty-text check.
 */
internal suspend fun sendMessage(
    detailId: Long,
    content: String,
    replyUserId: Long,
    onReload: suspend () -> Unit,
) {
    // Leading and trailing whitespace is removed before both the empty check and the upload, so
    // input made only of spaces counts as empty.
    val trimmed = content.trim()
    if (trimmed.isEmpty()) {
        Uni.showToast("请输入留言")
        return
    }
    Uni.showLoading("发送中...")
    try {
        val json = withContext(Dispatchers.IO) {
            getHttpManager().post<Map<String, Any?>>(
                "citywide/comment/clue",
                mapOf(
                    "id" to detailId,
                    "userId" to userService.getRuntimeUserId(),
                    "replyId" to replyUserId,
                    "content" to trimmed,
                ),
            )
        }
        Uni.hideLoading()
        // Success means a code of 200 or 0, as tested in isSuccessCode.
        if (isSuccessCode(json.responseCode())) {
            Uni.showSuccessToast(if (replyUserId == 0L) "留言成功" else "回复成功")
            onReload()
        } else {
            // The server's msg is shown when it is non-blank, otherwise a fixed fallback text.
            Uni.showFailToast(json["msg"].asString().ifBlank { "发送失败" })
        }
    } catch (e: Exception) {
        logger.error("[MarketDetails] sendMessage failed", e.message)
        Uni.hideLoading()
        Uni.showFailToast("网络异常，请稍候再试")
    }
}


/**
 * Failure toast text shared by the exception paths of deleteComment and deleteClue.
 */
private val NETWORK_ERROR_MSG = "\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u7a0d\u5019\u518d\u8bd5"

/** 删除评论 */
suspend fun deleteComment(commentId: Long, onReload: suspend () -> Unit, onDone: () -> Unit) {
    // An id of 0 or below returns before the try block, so onDone is not called in that case.
    if (commentId <= 0) return
    Uni.showLoading("\u5220\u9664\u4e2d...")
    try {
        val res = withContext(Dispatchers.IO) {
            getHttpManager().post<Map<String, Any?>>(
                "citywide/delete/clueComment",
                mapOf(
                    "id" to commentId,
                    "userId" to userService.getRuntimeUserId(),
                ),
            )
        }
        // Uses the same success rule as sendMessage; the loading indicator is hidden only after
        // the toast and the reload.
        if (isSuccessCode(res.responseCode())) {
            Uni.showSuccessToast("\u5220\u9664\u6210\u529f")
            onReload()
        } else {
            Uni.showFailToast(res["msg"].asString().ifBlank { "\u5220\u9664\u5931\u8d25" })
        }
        Uni.hideLoading()
    } catch (e: Exception) {
        Uni.hideLoading()
        logger.error("[MarketDetails] deleteComment failed", e.message)
        Uni.showFailToast(NETWORK_ERROR_MSG)
    } finally {
        // onDone runs after success, after a server error and after an exception alike.
        onDone()
    }
}

/** 删除线索 */
suspend fun deleteClue(detailId: Long, userId: Long, onBack: () -> Unit) {
    // An id of 0 or below returns with no request, no loading indicator and no navigation.
    if (detailId <= 0) return
    Uni.showLoading("\u5220\u9664\u4e2d...")
    try {
        val res = withContext(Dispatchers.IO) {
            getHttpManager().post<Map<String, Any?>>(
                "citywide/delete/clue",
                mapOf(
                    "id" to detailId,
                    "userId" to userId,
                ),
            )
        }
        Uni.hideLoading()
        if (isSuccessCode(res.responseCode())) {
            Uni.showSuccessToast("\u5220\u9664\u6210\u529f")
            val payload = mapOf("refresh" to true)
            // Two reload events, both carrying refresh set to true, are fired so that pages
            // listening for them can refresh.
            EventUtil.fire("clue.reload", payload)
            EventUtil.fire("myClue.reload", payload)
            // The page closes one second after the success toast is shown.
            delay(1000)
            onBack()
        } else {
            Uni.showFailToast(res["msg"].asString().ifBlank { "\u5220\u9664\u5931\u8d25" })
        }
    } catch (e: Exception) {
        logger.error("[MarketDetails] deleteClue failed", e.message)
        Uni.hideLoading()
        Uni.showFailToast(NETWORK_ERROR_MSG)
    }
}

private fun parseMarketDetailFromParams(params: Map<String, Any?>): MarketDetailUi {
    // Accepts the detail under data, under params or at the top level. For example, a params map
    // of data to a map of detail to a map holding id 5 resolves through both lookups to the map
    // holding id 5.
    val data = params["data"].asMap() ?: params["params"].asMap() ?: params
    val detail = data["detail"].asMap() ?: data
    // A map with neither a publisher nor an id gives the default MarketDetailUi instead of a
    // parse.
    if (detail["publisher"] == null && detail["id"] == null) return MarketDetailUi()
    return toMarketDetail(detail)
}

// Helpers that turn loosely typed maps into market detail, publisher, brand, comment and sender
// models, the text formatting for the detail screen, and a success-code check.

private fun toMarketDetail(m: Map<String, Any?>): MarketDetailUi {
    // A missing or non-map publisher still yields a publisher, with empty fields, through
    // toPublisher.
    val publisher = toPublisher(asMap(m["publisher"]))
    return MarketDetailUi(
        id = asLong(m["id"]),
        brand = asRecordList(m["brand"]).map { toMarketBrand(it) },
        licensePlate = asString(m["licensePlate"]).trim().ifBlank { asString(m["license_plate"]).trim() },
        carAge = asString(m["carAge"]).trim().ifBlank { asString(m["car_age"]).trim() },
        startDate = asString(m["startDate"]).trim().ifBlank { asString(m["start_date"]).trim() },
        endDate = asString(m["endDate"]).trim().ifBlank { asString(m["end_date"]).trim() },
        outsideColor = m["outsideColor"].asStringList().ifEmpty { m["outside_color"].asStringList() },
        buyType = asString(m["buyType"]).trim().ifBlank { asString(m["buy_type"]).trim() },
        publishDate = asString(m["publishDate"]).trim().ifBlank { asString(m["publish_date"]).trim() },
        remarks = asString(m["remarks"]).trim().ifBlank { asString(m["remark"]).trim() },
        remainDays = (asInt(m["remainDays"])).takeIf { it > 0 } ?: asInt(m["remain_days"]),
        publisher = publisher,
    )
}

private fun toPublisher(m: Map<String, Any?>?): MarketPublisherUi {
    // A null map is treated as empty, so every field takes its empty value.
    val safe = m ?: emptyMap()
    return MarketPublisherUi(
        userId = asLong(safe["userId"], asLong(safe["user_id"])),
        nickname = firstNonBlank(
            safe["nickname"],
            safe["name"],
        ),
        portraitUrl = firstNonBlank(
            safe["portraitUrl"],
            safe["portrait_url"],
            safe["portrait"],
        ),
        phone = firstNonBlank(
            safe["phone"],
            safe["mobile"],
        ),
        identityStatus = firstNonBlank(
            safe["identityStatus"],
            safe["identity_status"],
        ),
    )
}

/**
 * Reads a brand entry whose brand, series and both ids may sit under any of several keys; for each
 * field, the first non-blank key in the listed order wins.
 */
private fun toMarketBrand(m: Map<String, Any?>): MarketBrandUi {
    val brand = firstNonBlank(
        m["brand"],
        m["brandName"],
        m["pinpai"],
    )
    val series = firstNonBlank(
        m["series"],
        m["seriesName"],
        m["chexi"],
        m["cheXi"],
    )
    val brandId = firstNonBlank(
        m["carBrandId"],
        m["pinpaiId"],
        m["brandId"],
    )
    val seriesId = firstNonBlank(
        m["carSeriesId"],
        m["chexiId"],
        m["seriesId"],
    )
    return MarketBrandUi(
        brand = brand,
        series = series,
        carBrandId = brandId,
        carSeriesId = seriesId,
    )
}

private fun parseCommentList(raw: Any?): List<MarketCommentUi> {
    // A non-empty list is mapped directly, and items that are not maps are dropped.
    val rawList = asListValue(raw)
    if (rawList.isNotEmpty()) return rawList.mapNotNull { item -> asMap(item)?.let { toMarketComment(it) } }

    // Otherwise the comments may be wrapped in an object under "data" or "list"
    val map = asMap(raw) ?: return emptyList()
    // Recurses, so the comments may be nested at any depth under data or list keys. For example, a
    // map of data to a map of list to a list of comments is found through data and then list. Data
    // is tried before list.
    val dataList = parseCommentList(map["data"])
    if (dataList.isNotEmpty()) return dataList
    return parseCommentList(map["list"])
}

/**
 * The sender falls back from the sender key to the from key, and replyTo from replyTo to reply_to;
 * a missing map gives an empty sender.
 */
private fun toMarketComment(m: Map<String, Any?>): MarketCommentUi = MarketCommentUi(
    id = asLong(m["id"]),
    content = asString(m["content"]).trim(),
    sender = toSender(asMap(m["sender"]) ?: asMap(m["from"])),
    replyTo = toSender(asMap(m["replyTo"]) ?: asMap(m["reply_to"])),
)

/**
 * Same pattern as toPublisher, with the name tried before the nickname.
 */
private fun toSender(m: Map<String, Any?>?): MarketSenderUi {
    val safe = m ?: emptyMap()
    return MarketSenderUi(
        userId = asLong(safe["userId"], asLong(safe["user_id"])),
        name = firstNonBlank(
            safe["name"],
            safe["nickname"],
        ),
        phone = firstNonBlank(
            safe["phone"],
            safe["mobile"],
        ),
    )
}

/**
 * Returns the first argument whose asString text is non-blank after trimming, or an empty string
 * if none is. For example, if asString yields an empty string and then " Li ", the result is "Li".
 */
private fun firstNonBlank(vararg values: Any?): String {
    for (v in values) {
        val s = asString(v).trim()
        if (s.isNotBlank()) return s
    }
    return ""
}

private fun brandText(detail: MarketDetailUi): String {
    if (detail.brand.isEmpty()) return "不限"
    // Brand and series are joined without a gap, and the entries with a space. For example, brand
    // A with series B and brand C with series D give "AB CD".
    return detail.brand.joinToString(separator = " ") { b -> b.brand + b.series }
}

private fun plateText(detail: MarketDetailUi): String {
    val city = plateCityText(detail)
    // The plate letter comes from the first LicenseLocationData item whose city matches exactly;
    // when none matches, the letter is empty and trim() removes the trailing space.
    val letter = LicenseLocationData.items.firstOrNull { it.city == city }?.licencePlate.orEmpty()
    return "$city $letter".trim()
}

// The city name is the part after the first "-" when the plate value has one
private fun plateCityText(detail: MarketDetailUi): String {
    val raw = detail.licensePlate.trim()
    if (raw.isBlank()) return ""
    return if (raw.contains("-")) {
        // Only the text after the first dash is kept, so "x-y-z" gives "y-z".
        raw.substringAfter("-")
    } else {
        raw
    }
}

private fun carAgeText(detail: MarketDetailUi): String {
    // carAge only decides whether a range is shown; the text itself is built from startDate and
    // endDate.
    if (detail.carAge.trim().isBlank()) return "不限"
    // Dashes become slashes. For example, a start of "2018-01" and an end of "2020-06" give
    // "2018/01 - 2020/06".
    return detail.startDate.replace("-", "/") + " - " + detail.endDate.replace("-", "/")
}

private fun outsideColorText(detail: MarketDetailUi): String {
    if (detail.outsideColor.isEmpty()) return "不限"
    return detail.outsideColor.joinToString(separator = " ")
}

/**
 * A blank value shows the fixed placeholder instead.
 */
private fun remarksText(detail: MarketDetailUi): String = detail.remarks.ifBlank { "无" }

private fun replyTarget(comment: MarketCommentUi, detail: MarketDetailUi): MarketSenderUi {
    // A replyTo user id of 0 or below means a comment on the listing itself, so the publisher
    // becomes the reply target.
    return if (comment.replyTo.userId > 0) comment.replyTo else MarketSenderUi(
        userId = detail.publisher.userId,
        name = detail.publisher.nickname,
        phone = detail.publisher.phone,
    )
}

private fun nowDateTimeText(): String {
    val cal = Calendar.getInstance()
    val y = cal.get(Calendar.YEAR)
    // Calendar.MONTH counts from 0, so 1 is added to get the calendar month number.
    val m = cal.get(Calendar.MONTH) + 1
    val d = cal.get(Calendar.DAY_OF_MONTH)
    val hh = cal.get(Calendar.HOUR_OF_DAY)
    val mm = cal.get(Calendar.MINUTE)
    val ss = cal.get(Calendar.SECOND)
    // Every part is zero-padded, so month 3 and minute 5 print as 03 and 05.
    return "%04d-%02d-%02d %02d:%02d:%02d".format(y, m, d, hh, mm, ss)
}

private fun isSuccessCode(code: Int): Boolean {
    // Both 200 and 0 count as success; every other code counts as failure.
    return code == 200 || code == 0
}
