/*
 * Shows a paged list of purchase-request clues with a location chip and a brand chip, cards with
 * their messages, and links to details, publishing, private chat and ID verification. The list's
 * filters, items, paging and scroll positions live in MutableStates remembered in MarketClue and
 * handed to helper objects, while marketClueLoadData writes each page back into the same states
 * and uses a request token so an older response cannot overwrite a newer one. Before opening
 * details or publish, those values are saved in a map keyed by the event prefix, and the next
 * MarketClue with that prefix takes them back once. Filter changes arrive as EventUtil events
 * named after the prefix. A chat tap stores a request id that keeps the row greyed until a
 * route-transition event with the same id comes back.
 */
package cn.valrorio.discover.pages.discover.market.market.components.clue

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import cn.valrorio.discover.R
import cn.valrorio.discover.services.asInt
import cn.valrorio.discover.services.asLong
import cn.valrorio.discover.services.asMap
import cn.valrorio.discover.services.asRecordList
import cn.valrorio.discover.services.asString
import cn.valrorio.discover.services.asStringList
import cn.valrorio.discover.services.responseCode
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Details and publish are the two routes before which the list snapshot is saved, so returning
 * from them restores the list where it was.
 */
private const val DETAILS_ROUTE = "pages/discover/market/details/details"
private const val PUBLISH_ROUTE = "pages/discover/market/publish/publish"
private const val ID_CARD_ROUTE = "pages/payment/idcard/idcard"
private const val CHAT_ROUTE = "pages/msg/chat/chat"
private const val LOCATION_ROUTE = "pages/common/location/location"
private const val CAR_SYSTEM_ROUTE = "pages/common/carsystem/carsystem"

private val MarketRed = Color(0xFFC40000)
private val LinkBlue = Color(0xFF576B95)

internal val logger = Logger("MarketClue")

/**
 * Both codes count as success. For example, 200 and 0 pass, while 500 or -1 fail.
 */
internal fun isSuccessCode(code: Int): Boolean = code == 200 || code == 0

// The list a details or publish page was opened from, taken back when the list comes up again
private val returnSnapshots = mutableMapOf<String, ClueReturnSnapshot>()

/**
 * 同行求购线索列表：地区、品牌筛选，翻页，留言、私聊。isMyClue 只列本人发布的线索。
 */
@Composable
fun MarketClue(
    triggerFetch: Long = 0L,
    maxHeight: Dp = Dp.Unspecified,
    embedded: Boolean = false,
    isMyClue: Boolean = false,
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val scope = rememberCoroutineScope()
    // The prefix keys the saved snapshot, every event name and the event passed to the filter
    // pages. The two lists use "myClue" and "clue", so they never receive each other's events or
    // snapshots.
    val eventPrefix = if (isMyClue) "myClue" else "clue"
    // The snapshot is removed, not read, so it is restored at most once. Keying remember on the
    // prefix keeps later recompositions from removing again. With no saved entry this is null and
    // every state below starts from its default.
    val snapshot = remember(eventPrefix) { returnSnapshots.remove(eventPrefix) }
    // Turns a null argument map into an empty one before calling onNavigate. Keying on onNavigate
    // keeps the same lambda until the callback itself changes.
    val navigate: (String, Map<String, Any>?) -> Unit = remember(onNavigate) { { route, args -> onNavigate(route, args.orEmpty()) } }
    // These remember calls have no key, so the snapshot or the defaults are read only in the first
    // composition.
    val paramsState = remember { mutableStateOf(snapshot?.params ?: ClueParamsUi()) }
    val dataListState = remember { mutableStateOf(snapshot?.dataList ?: emptyList()) }
    val pageInfoState = remember { mutableStateOf(snapshot?.pageInfo ?: CluePageInfoUi()) }
    // Restores the saved first visible item and its pixel offset, or the top when no snapshot
    // exists.
    val listState = rememberLazyListState(snapshot?.listIndex ?: 0, snapshot?.listOffset ?: 0)
    val chipScrollState = rememberScrollState(snapshot?.chipScroll ?: 0)
    val isLoadingState = remember { mutableStateOf(false) }
    val isRefreshingState = remember { mutableStateOf(false) }
    // Each load raises this counter, and a response is applied only while the counter still holds
    // the value that load set.
    val requestTokenState = remember { mutableStateOf(0L) }
    // Read once here and read again on every triggerFetch, so a login after the first composition
    // shows up on the next fetch.
    val userIdState = remember { mutableStateOf(userService.runtimeUserId) }
    val isAuthState = remember { mutableStateOf(false) }
    val selectedListState = remember { mutableStateOf(emptyList<ClueSelectedFilterUi>()) }
    // 0 means no chat navigation is pending. While it is not 0, marketClueOpenChatWithTransition
    // ignores further taps.
    val actionTransitionRequestId = remember { mutableLongStateOf(0L) }
    val actionNavigationPressedKey = remember { mutableStateOf("") }
    // Built once with no remember key, so it keeps the scope, states, isMyClue and eventPrefix of
    // the first composition even if the parameters change later.
    val reload = remember {
        ClueReloadAction(
            scope, paramsState, isLoadingState, pageInfoState, requestTokenState, userIdState, listState,
            chipScrollState, isMyClue, dataListState, eventPrefix, selectedListState, isRefreshingState,
        )
    }

    // Runs on entering composition and again whenever triggerFetch changes. Auth is true only with
    // a positive user id and either the "已实名" status or hideTrade. For example, a user id of 0
    // gives false whatever the status is.
    LaunchedEffect(triggerFetch) {
        userIdState.value = userService.runtimeUserId
        isAuthState.value = userIdState.value > 0 && (userService.user.identity.status == "已实名" || userService.user.hideTrade)
        reload()
    }
    // snapshotFlow emits only when the index of the last visible row changes. The index is -1
    // while no row is laid out.
    LaunchedEffect(listState) {
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }.collect(
            ClueLoadMoreCollector(
                dataListState, isLoadingState, pageInfoState, scope, paramsState, requestTokenState, userIdState,
                listState, chipScrollState, isMyClue, eventPrefix, selectedListState, isRefreshingState,
            )
        )
    }
    // Keyed on the prefix, so the subscriptions are rebuilt only when the prefix changes. The
    // effect's result is built from every event name paired with its subscription.
    DisposableEffect(eventPrefix) {
        val locationSub = EventUtil.on("$eventPrefix.location") { data ->
            val location = asMap(data)
            // The city is used first, then the province, then "全国" when both are blank. For
            // example, a blank city with province "广东" gives "广东".
            val city = location?.get("city").asString().ifBlank { location?.get("province").asString() }
            paramsState.value = paramsState.value.copy(location = city.ifBlank { "全国" })
            reload()
        }
        val brandSub = EventUtil.on("$eventPrefix.brand") { data ->
            val brands = (asRecordList(data).ifEmpty { listOfNotNull(asMap(data)) }).map(::toClueBrand)
            paramsState.value = paramsState.value.copy(brand = brands)
            // The selected filters are replaced, not appended, so only the latest brand choice is
            // kept.
            selectedListState.value = listOf(ClueSelectedFilterUi("brand", brands))
            reload()
        }
        val reloadSub = EventUtil.on("$eventPrefix.reload") { reload() }
        // This event name carries no prefix, so both lists receive it and each compares the id
        // against its own pending request.
        val routeTransitionSub = EventUtil.on("main.routeTransition.finished") { data ->
            // Only the end of the chat navigation this list started lets go of the pressed row
            if (asMap(data)?.get("__routeTransitionRequestId").asLong() == actionTransitionRequestId.longValue) {
                // Resetting to 0 allows the next chat tap, and clearing the key greys no row.
                actionTransitionRequestId.longValue = 0L
                actionNavigationPressedKey.value = ""
            }
        }
        ClueSubscriptionDisposer(
            "$eventPrefix.location", locationSub, "$eventPrefix.brand", brandSub,
            "$eventPrefix.reload", reloadSub, routeTransitionSub,
        )
    }

    Column(
        modifier = if (embedded) Modifier.fillMaxWidth().height(maxHeight) else Modifier.fillMaxSize(),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(chipScrollState).padding(horizontal = 15.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The current location is sent as both province and city, because the list keeps only
            // one location string.
            FilterChip(paramsState.value.location) {
                navigate(LOCATION_ROUTE, mapOf("event" to "$eventPrefix.location", "location" to mapOf("province" to paramsState.value.location, "city" to paramsState.value.location)))
            }
            val brand = paramsState.value.brand.firstOrNull()
            // Only the first brand is shown and sent. Its brand plus series forms the label, and a
            // blank result or no brand at all shows "全部品牌".
            FilterChip(brand?.let { it.brand + it.series }?.ifBlank { null } ?: "全部品牌") {
                // Empty ids are sent when no brand is chosen.
                navigate(CAR_SYSTEM_ROUTE, mapOf("level" to 2, "event" to "$eventPrefix.brand", "carBrandId" to (brand?.carBrandId ?: ""), "carSeriesId" to (brand?.carSeriesId ?: "")))
            }
        }
        // The empty view is hidden while a load is running, so it does not show before the first
        // page arrives. The LazyColumn below is composed either way.
        if (dataListState.value.isEmpty() && !isLoadingState.value) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(top = 80.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("暂无求购信息", color = colorResource(R.color.color_A9A9A9), fontSize = 15.sp)
                Text(
                    text = "发布求购",
                    color = MarketRed,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 15.dp).clickable(
                        onClick = ClueToPublishAction(
                            userIdState, isAuthState, navigate, eventPrefix, listState, chipScrollState,
                            paramsState, dataListState, pageInfoState,
                        )
                    ),
                )
            }
        }
        LazyColumn(state = listState, modifier = Modifier.fillMaxWidth().weight(1f)) {
            // Rows are keyed by clue id, so appended pages keep the state of earlier rows.
            // LazyColumn needs these ids to be unique within the list.
            items(dataListState.value.size, key = { dataListState.value[it].id }) { index ->
                val item = dataListState.value[index]
                ClueCard(
                    item = item,
                    isLoggedIn = isAuthState.value,
                    currentUserId = userIdState.value,
                    isChatNavigationPressed = actionNavigationPressedKey.value == "chat:${item.id}",
                    onChatClick = ClueItemClickAction(
                        item, isMyClue, userIdState, isAuthState, navigate, eventPrefix, listState, chipScrollState,
                        paramsState, dataListState, pageInfoState,
                    ),
                    onChatNavigationPress = ClueChatTransitionAction(item, actionTransitionRequestId, actionNavigationPressedKey, navigate),
                    onNavigate = navigate,
                    onRefresh = reload,
                )
            }
        }
    }
}

@Composable
private fun FilterChip(text: String, onClick: () -> Unit) {
    Text(
        text = text,
        color = colorResource(R.color.color_333333),
        fontSize = 13.sp,
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .background(colorResource(R.color.color_F0F0F0))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 5.dp),
    )
}

// One clue: days left, publisher and private chat, what is wanted, and the messages left on it
@Composable
private fun ClueCard(
    item: ClueItemUi,
    isLoggedIn: Boolean,
    currentUserId: Long,
    isChatNavigationPressed: Boolean,
    onChatClick: () -> Unit,
    onChatNavigationPress: () -> Unit,
    onNavigate: (String, Map<String, Any>?) -> Unit,
    onRefresh: () -> Unit,
) {
    // This scope belongs to the card's composition and runs the message send and delete started
    // from this card.
    val scope = rememberCoroutineScope()
    // A tap anywhere on the card goes to onChatClick. The "私聊" text and "留言" have their own
    // clickables for their own actions.
    Column(modifier = Modifier.fillMaxWidth().clickable(onClick = onChatClick).padding(start = 15.dp, top = 12.dp, end = 15.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(painter = painterResource(R.drawable.buy), contentDescription = null, modifier = Modifier.size(35.dp))
            Column(modifier = Modifier.padding(start = 10.dp).weight(1f)) {
                Row {
                    Text("剩余", color = colorResource(R.color.color_000000), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text("${item.remainDays}天", color = MarketRed, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 6.dp))
                }
                Text(item.publishDate, color = colorResource(R.color.color_A9A9A9), fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
            }
            // The nickname is held to one line within 100dp, so long names do not push "私聊" off
            // the row.
            Text(item.publisher.nickname, color = colorResource(R.color.color_000000), fontSize = 14.sp, maxLines = 1, modifier = Modifier.width(100.dp))
            Text(
                text = "私聊",
                color = if (isChatNavigationPressed) colorResource(R.color.color_A9A9A9) else colorResource(R.color.color_000000),
                fontSize = 15.sp,
                modifier = Modifier.clickable(onClick = onChatNavigationPress).padding(start = 10.dp),
            )
        }
        Column(modifier = Modifier.padding(start = 45.dp, top = 8.dp)) {
            // Wanted brands are joined by spaces, and no brands shows "不限".
            ClueInfoRow("求购车型:", item.brand.joinToString(" ") { it.brand + it.series }.ifBlank { "不限" })
            ClueInfoRow("外观颜色:", item.outsideColor.joinToString(" ").ifBlank { "不限" })
            // The row is shown only for "贷款". Any other buy type is left out.
            if (item.buyType == "贷款") ClueInfoRow("求购方式:", item.buyType)
            ClueInfoRow("其它备注:", item.remarks.ifBlank { "无" })
        }
        Text(
            text = "留言",
            color = colorResource(R.color.color_333333),
            fontSize = 14.sp,
            modifier = Modifier.align(Alignment.End).padding(vertical = 6.dp).clickable {
                // A null sender makes this a new message on the clue, not a reply.
                openClueMessageBox(item, null, isLoggedIn, currentUserId, scope, onNavigate, onRefresh)
            },
        )
        if (item.msgs.isNotEmpty()) {
            Column(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                    .background(colorResource(R.color.color_F0F0F0)).padding(10.dp),
            ) {
                item.msgs.forEach { msg ->
                    ClueMessageRow(
                        msg = msg,
                        currentUserId = currentUserId,
                        onLongClick = {
                            // Only one's own message can be taken back
                            if (msg.sender.userId == currentUserId) {
                                // The delete runs only after the user confirms, in the card's
                                // scope.
                                Uni.showModal(title = "提示", content = "确定删除此留言吗？", success = { result ->
                                    if (result.confirm) scope.launch { deleteClueMessage(onRefresh, msg) }
                                })
                            }
                        },
                        onReply = { sender -> openClueMessageBox(item, sender, isLoggedIn, currentUserId, scope, onNavigate, onRefresh) },
                    )
                }
            }
        }
        // A 0.5dp line under each card serves as the divider between clues.
        Box(modifier = Modifier.fillMaxWidth().padding(top = 12.dp).height(0.5.dp).background(colorResource(R.color.color_DCDCDC)))
    }
}

@Composable
private fun ClueInfoRow(label: String, value: String) {
    Row(modifier = Modifier.padding(bottom = 6.dp)) {
        Text(label, color = colorResource(R.color.color_A9A9A9), fontSize = 14.sp, modifier = Modifier.width(80.dp))
        Text(value, color = colorResource(R.color.color_333333), fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun ClueMessageRow(
    msg: ClueMessageUi,
    currentUserId: Long,
    onLongClick: () -> Unit,
    onReply: (ClueSenderUi) -> Unit,
) {
    // The reply part appears only when replyTo has a positive id that is not the sender's. For
    // example, a sender answering their own message shows no "回复".
    val hasReply = msg.replyTo.userId > 0 && msg.replyTo.userId != msg.sender.userId
    val replyColor = colorResource(R.color.color_A9A9A9)
    val contentColor = colorResource(R.color.color_333333)
    val text = buildAnnotatedString {
        // String annotations mark each name's range with that user's id, so a tap offset can be
        // matched to a name.
        pushStringAnnotation("market_clue_sender", msg.sender.userId.toString())
        withStyle(SpanStyle(color = LinkBlue)) { append(msg.sender.name) }
        pop()
        if (hasReply) {
            withStyle(SpanStyle(color = replyColor)) { append(" 回复 ") }
            pushStringAnnotation("market_clue_replyer", msg.replyTo.userId.toString())
            withStyle(SpanStyle(color = LinkBlue)) { append(msg.replyTo.name) }
            pop()
        }
        // The message text follows a full-width colon after the names.
        withStyle(SpanStyle(color = contentColor)) { append("：${msg.content}") }
    }
    // Reset when the text changes and filled by onTextLayout, so the layout is null until the
    // first layout pass.
    val layout = remember(text) { mutableStateOf<TextLayoutResult?>(null) }
    // pointerInput restarts its handler whenever the text or the current user id changes.
    BasicText(
        text = text,
        modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp).pointerInput(
            text, currentUserId,
            ClueMessageTextTap(onLongClick, text, msg.replyTo, currentUserId, onReply, msg.sender, onReply, layout),
        ),
        style = TextStyle(fontSize = 14.sp, lineHeight = 22.sp),
        onTextLayout = { layout.value = it },
    )
}

// Leaves a message on the clue, or a reply to sender; unverified users are sent to verify first
private fun openClueMessageBox(
    item: ClueItemUi,
    sender: ClueSenderUi?,
    isAuth: Boolean,
    currentUserId: Long,
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any>?) -> Unit,
    onRefresh: () -> Unit,
) {
    // An unverified user gets only the verification prompt, and no message box opens.
    if (!isAuth) {
        showAuthModal(onNavigate)
        return
    }
    // A reply needs a sender with a positive id other than the current user. Otherwise it becomes
    // a plain message with replyId 0.
    val receiver = sender?.takeIf { it.userId > 0 && it.userId != currentUserId }
    Uni.showModal(
        title = if (receiver != null) "回复留言" else "发表留言",
        content = "",
        confirmText = "发送",
        editable = true,
        placeholderText = if (receiver != null) "回复:${receiver.name}" else "请输入留言",
        success = { result ->
            val content = result.content.trim()
            if (result.confirm && content.isEmpty()) Uni.showToast("请输入留言")
            if (result.confirm && content.isNotEmpty()) scope.launch {
                // The request runs on IO. A success code shows a toast and refreshes the list. Any
                // other code shows the server's msg, or "发送失败" when msg is blank.
                try {
                    val json = withContext(Dispatchers.IO) {
                        sendClueCommentResponse(
                            mapOf("id" to item.id, "userId" to currentUserId, "replyId" to (receiver?.userId ?: 0L), "content" to content)
                        )
                    }
                    if (isSuccessCode(json.responseCode())) {
                        Uni.showSuccessToast(if (receiver == null) "留言成功" else "回复成功")
                        onRefresh()
                    } else {
                        Uni.showFailToast(json["msg"].asString().ifBlank { "发送失败" })
                    }
                } catch (e: Exception) {
                    logger.error("[MarketClue] send msg error", e.message)
                    Uni.showFailToast("网络异常，请稍候再试")
                }
            }
        },
    )
}

/**
 * Confirming opens the ID card page with no arguments. Cancelling closes the prompt and nothing
 * else happens.
 */
private fun showAuthModal(onNavigate: (String, Map<String, Any>?) -> Unit) {
    Uni.showModal(
        title = "提示",
        content = "您暂未实名认证！无法使用该功能",
        cancelText = "取消",
        confirmText = "去认证",
        success = { result -> if (result.confirm) onNavigate(ID_CARD_ROUTE, null) },
    )
}

/**
 * Copies the current values, not the state holders, and overwrites any earlier snapshot under the
 * same key.
 */
private fun saveReturnSnapshot(
    key: String,
    listState: LazyListState,
    chipScrollState: ScrollState,
    paramsState: MutableState<ClueParamsUi>,
    dataListState: MutableState<List<ClueItemUi>>,
    pageInfoState: MutableState<CluePageInfoUi>,
) {
    returnSnapshots[key] = ClueReturnSnapshot(
        paramsState.value, dataListState.value, pageInfoState.value,
        listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset, chipScrollState.value,
    )
}

/**
 * Loads a page of clues: a pull refresh starts again at page 1, otherwise the next page is added.
 * The token drops the answer of a request that a newer one has replaced.
 */
internal fun marketClueLoadData(
    scope: CoroutineScope,
    paramsState: MutableState<ClueParamsUi>,
    isLoadingState: MutableState<Boolean>,
    pageInfoState: MutableState<CluePageInfoUi>,
    requestTokenState: MutableState<Long>,
    userIdState: MutableState<Long>,
    listState: LazyListState,
    chipScrollState: ScrollState,
    isMyClue: Boolean,
    dataListState: MutableState<List<ClueItemUi>>,
    currentEventPrefix: String,
    selectedListState: MutableState<List<ClueSelectedFilterUi>>,
    isRefreshingState: MutableState<Boolean>,
    isPullRefresh: Boolean,
) {
    // A pull refresh asks for page 1, and otherwise the next page, for example 3 becomes 4. params
    // is stored only after a successful response, so a failed load leaves pageIndex as it was and
    // the next attempt asks for the same page.
    val params = paramsState.value.copy(pageIndex = if (isPullRefresh) 1 else paramsState.value.pageIndex + 1)
    // The token is raised before the coroutine starts, so any request already in flight finds a
    // different value when it returns.
    val token = requestTokenState.value + 1
    requestTokenState.value = token
    isLoadingState.value = true
    isRefreshingState.value = isPullRefresh
    scope.launch {
        // A non-success code becomes an empty last page, which stops further paging. A thrown
        // exception becomes null.
        val page = try {
            val res = withContext(Dispatchers.IO) {
                fetchClues(userIdState.value, isMyClue, params.brand.firstOrNull(), params, params.pageIndex)
            }
            if (isSuccessCode(res.responseCode())) toCluePage(res, params.pageIndex) else CluePageResultUi(pageInfo = CluePageInfoUi(isLastPage = true))
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine ends as cancelled instead of showing the
            // network error toast.
            throw e
        } catch (e: Exception) {
            logger.error("[MarketClue] load $currentEventPrefix error", e.message)
            null
        }
        // A stale response returns without touching the loading flags, because the newer request
        // owns them.
        if (requestTokenState.value != token) return@launch
        if (page == null) {
            isLoadingState.value = false
            isRefreshingState.value = false
            Uni.showFailToast("网络异常，请稍候再试")
            return@launch
        }
        paramsState.value = params
        // A refresh replaces the list, and a next page is appended to it.
        dataListState.value = if (isPullRefresh) page.list else dataListState.value + page.list
        pageInfoState.value = page.pageInfo
        isLoadingState.value = false
        isRefreshingState.value = false
        // After a refresh the list scrolls to the top only if it is not already showing the first
        // row.
        if (isPullRefresh && listState.firstVisibleItemIndex > 0) clueScrollToTop(listState)
    }
}

/**
 * Opens a clue's details; unverified users are asked to verify instead. The list is kept to come
 * back to.
 */
internal fun marketClueOnItemClick(
    isMyClue: Boolean,
    userIdState: MutableState<Long>,
    isAuthState: MutableState<Boolean>,
    onNavigate: (String, Map<String, Any>?) -> Unit,
    returnStateKey: String,
    listState: LazyListState,
    chipScrollState: ScrollState,
    paramsState: MutableState<ClueParamsUi>,
    dataListState: MutableState<List<ClueItemUi>>,
    pageInfoState: MutableState<CluePageInfoUi>,
    item: ClueItemUi,
) {
    // One's own clues open without the check
    if (!isMyClue && item.publisher.userId != userIdState.value && !isAuthState.value) {
        showAuthModal(onNavigate)
        return
    }
    // The snapshot is saved before navigating, so coming back restores the filters, items and
    // scroll positions.
    saveReturnSnapshot(returnStateKey, listState, chipScrollState, paramsState, dataListState, pageInfoState)
    onNavigate(DETAILS_ROUTE, mapOf("detail" to item.raw))
}

internal fun marketClueToPublish(
    userIdState: MutableState<Long>,
    isAuthState: MutableState<Boolean>,
    onNavigate: (String, Map<String, Any>?) -> Unit,
    returnStateKey: String,
    listState: LazyListState,
    chipScrollState: ScrollState,
    paramsState: MutableState<ClueParamsUi>,
    dataListState: MutableState<List<ClueItemUi>>,
    pageInfoState: MutableState<CluePageInfoUi>,
) {
    // A positive user id and verification are both required. Failing either shows the verification
    // prompt.
    if (userIdState.value <= 0L || !isAuthState.value) {
        showAuthModal(onNavigate)
        return
    }
    saveReturnSnapshot(returnStateKey, listState, chipScrollState, paramsState, dataListState, pageInfoState)
    onNavigate(PUBLISH_ROUTE, null)
}

/**
 * Opens the private chat with the clue's publisher. The row stays pressed until the navigation that
 * carries this request id has finished.
 */
internal fun marketClueOpenChatWithTransition(
    actionTransitionRequestId: MutableLongState,
    actionNavigationPressedKey: MutableState<String>,
    onNavigate: (String, Map<String, Any>?) -> Unit,
    item: ClueItemUi,
) {
    // A second tap while a chat navigation is pending is ignored.
    if (actionTransitionRequestId.longValue != 0L) return
    val user = userService.user
    // Compared with userService.user's id, not with the id held in the list's state.
    if (item.publisher.userId == user.userId) {
        Uni.showToast("不能和自己私聊")
        return
    }
    // The id travels in the route arguments, so the finished-transition event can be matched to
    // this tap.
    val requestId = System.nanoTime()
    actionTransitionRequestId.longValue = requestId
    actionNavigationPressedKey.value = "chat:${item.id}"
    onNavigate(
        CHAT_ROUTE,
        mapOf(
            "type" to "聊天",
            "applier" to mapOf("userId" to user.userId, "phone" to user.phone, "nickname" to user.nickname, "portraitUrl" to user.portraitUrl),
            "target" to mapOf(
                "userId" to item.publisher.userId,
                "phone" to item.publisher.phone,
                "nickname" to item.publisher.nickname,
                "portraitUrl" to item.publisher.portraitUrl,
            ),
            "__routeTransitionRequestId" to requestId,
        ),
    )
}

// A page is the last one when it is short or the total is reached
private fun toCluePage(res: Map<String, Any?>, pageIndex: Int): CluePageResultUi {
    // Fields are read from "data" when present, otherwise from the response itself.
    val data = asMap(res["data"]) ?: res
    val list = asRecordList(data["list"]).map(::toClueItem)
    val total = asInt(data["total"])
    // Pages hold 10 rows. For example, page 3 with total 30 and 10 rows is last because 30 >= 30,
    // and a page of 8 rows is last whatever the total is.
    return CluePageResultUi(list, CluePageInfoUi(isLastPage = list.size < 10 || pageIndex * 10 >= total, total = total))
}

private fun toClueItem(m: Map<String, Any?>): ClueItemUi {
    // A missing publisher becomes an empty map, so every publisher field is read from a null
    // value.
    val publisher = asMap(m["publisher"]) ?: emptyMap()
    return ClueItemUi(
        id = asLong(m["id"]),
        brand = asRecordList(m["brand"]).map(::toClueBrand),
        publisher = CluePublisherUi(
            userId = asLong(publisher["userId"]),
            nickname = asString(publisher["nickname"]),
            portraitUrl = asString(publisher["portraitUrl"]),
            phone = asString(publisher["phone"]),
        ),
        licensePlate = asString(m["licensePlate"]),
        carAge = asString(m["carAge"]),
        startDate = asString(m["startDate"]),
        endDate = asString(m["endDate"]),
        outsideColor = m["outsideColor"].asStringList(),
        buyType = asString(m["buyType"]),
        publishDate = asString(m["publishDate"]),
        remarks = asString(m["remarks"]),
        remainDays = asInt(m["remainDays"]),
        msgs = asRecordList(m["msgs"]).map { msg ->
            ClueMessageUi(asLong(msg["id"]), asString(msg["content"]), toClueSender(asMap(msg["sender"])), toClueSender(asMap(msg["replyTo"])))
        },
        raw = m,
    )
}

private fun toClueBrand(m: Map<String, Any?>) = ClueBrandUi(
    brand = asString(m["brand"]),
    series = asString(m["series"]),
    carBrandId = asString(m["carBrandId"]),
    carSeriesId = asString(m["carSeriesId"]),
)

/**
 * A null map reads every field from null, so a message without replyTo gets a sender built from
 * null values.
 */
private fun toClueSender(m: Map<String, Any?>?) = ClueSenderUi(
    userId = asLong(m?.get("userId")),
    name = asString(m?.get("name")),
    phone = asString(m?.get("phone")),
)
