/*
 * A screen that either moves one customer to another customer-list status or hands it to another
 * book member as its follow person. The route map is parsed once into FollowPersonRouteState,
 * which decides the mode and feeds every later step. Status rows come from customerTabs, and
 * member rows are loaded on the IO dispatcher and filtered by the search text. Every tap goes
 * through a confirm modal or the lost summary page, then reaches submitMove. submitMove uses the
 * shared submitting flag to send one request at a time, fires the update events and closes the
 * pages.
 */
package cn.valrorio.book.pages.book.customer.follow_person

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.customer.customer.customerTabs
import cn.valrorio.book.services.BookServiceBookContact
import cn.valrorio.book.services.asBoolean
import cn.valrorio.book.services.asInt
import cn.valrorio.book.services.asLong
import cn.valrorio.book.services.asMap
import cn.valrorio.book.services.asString
import cn.valrorio.book.services.responseCode
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Route of the page that collects a lost reason and summary; its answer comes back as an event on
 * lostSummaryCallbackId, not as a return value.
 */
private const val ROUTE_LOST_SUMMARY = "pages/book/customer/lost_summary/lost_summary"
/**
 * Customer type of the 已流失客户 tab: the only status that takes a detour through the lost summary
 * page and sends a reason with the move.
 */
private const val TYPE_LOST = "lost"

/**
 * 页面：客户状态 / 跟进人
 *
 * 路由带入 book（bookId、bookRole）、customer（打开的客户）、type（移动）、target（状态 / 跟进人），可带 callbackId、
 * returnBackSteps。状态：列出客户列表的各标签，点选后经 customer/move/customer 移到该类客户（已流失客户先在战败启示页填原因）；
 * 跟进人：列出账本成员，点选后经 customer/entertain/customer 分配给他，客户即到他的“我的客户”里。成功后发
 * customer.uptCustomer（列表随之重载），有 callbackId 时回传移动后的客户，并关闭此页与打开它的客户页（returnBackSteps，默认 2）。
 */
@Composable
fun FollowPerson(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onBackDelta: (Int) -> Unit = { _ -> onBack() },
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val logger = remember { Logger("CustomerFollowPerson") }
    val scope = rememberCoroutineScope()
    val storage = remember { StorageUtil.getInstance() }
    // The event handler and the launched coroutines outlive the composition that created them, so
    // they read these State holders to call the newest callbacks rather than the ones captured
    // first.
    val latestOnBack = rememberUpdatedState(onBack)
    val latestOnBackDelta = rememberUpdatedState(onBackDelta)
    val latestOnNavigate = rememberUpdatedState(onNavigate)
    // Keyed on params: a new route map rebuilds the state, which also restarts the loading effect
    // and re-registers the lost subscription, since both are keyed on routeState.
    val routeState = remember(params) { params.toFollowPersonRouteState() }
    // One flag shared by both click handlers and submitMove. It stays true for the whole request,
    // so taps made meanwhile return at once instead of sending a second move.
    val submitting = remember { mutableStateOf(false) }
    val contacts = remember { mutableStateOf<List<FollowPersonContactItem>>(emptyList()) }
    val searchText = remember { mutableStateOf("") }
    // Remembered once, so the id stays the same across recompositions and the subscription below
    // keeps matching what was passed to the lost summary page. The timestamp keeps two open
    // instances of this page apart.
    val lostSummaryCallbackId = remember { "customer.followPerson.lost.${System.currentTimeMillis()}" }
    // targetType defaults to 跟进人, so any target other than exactly 状态 shows the member list.
    val isStatus = routeState.targetType == "状态"

    LaunchedEffect(routeState) {
        // Checked before anything is loaded: a customer or book id that is not positive ends the
        // page with a toast.
        if (!routeState.valid) {
            Uni.showFailToast("页面参数异常")
            latestOnBack.value()
            return@LaunchedEffect
        }
        // Status mode needs no request, because its rows come from customerTabs.
        if (isStatus) return@LaunchedEffect
        Uni.showLoading("加载中...")
        try {
            // The list is replaced only on success. After a failure it stays empty, and the page
            // shows just the tip and bottom items.
            contacts.value = withContext(Dispatchers.IO) { loadFollowPersonContacts(routeState) }
        } catch (error: Throwable) {
            logger.error("[CustomerFollowPerson] load contacts error", error.message.orEmpty())
            Uni.showFailToast("加载成员失败")
        } finally {
            // Runs on both paths, so the loading mask never outlives the request.
            Uni.hideLoading()
        }
    }

    // The lost summary page hands back the reason and summary written there: the customer moves to 已流失客户 with them.
    DisposableEffect(lostSummaryCallbackId, routeState) {
        // The returned subscription is passed back to off on dispose, so only this handler is
        // removed and any other listener on the id is kept.
        val lostSubscription = EventUtil.on(lostSummaryCallbackId) { payload ->
            val result = payload.asMap().orEmpty()
            val lostReason = result["lostReason"].asString()
            val lostSummary = result["lostSummary"].asString()
            val toApprove = result["approvalConfirmed"].asBoolean()
            // Launched in the composition scope, so the move is cancelled if this page leaves the
            // composition first; submitMove itself blocks a second concurrent move.
            scope.launch {
                // Unlike other moves, this one carries the reason, summary and approval choice
                // made on the lost summary page.
                submitMove(routeState, submitting, logger, latestOnBackDelta, latestOnBack, movedCustomer(routeState, TYPE_LOST), "移动成功") {
                    moveCustomerResponse(routeState, TYPE_LOST, lostReason, lostSummary, toApprove)
                }
            }
        }
        onDispose { EventUtil.off(lostSummaryCallbackId, lostSubscription) }
    }

    // Built once from customerTabs; each tab's id becomes the type compared against the customer's
    // own.
    val statusItems = remember { customerTabs.map { FollowPersonStatusItem(it.name, it.id) } }
    // Recomputed on every recomposition, so each keystroke narrows the rows without extra state.
    val filteredContacts = filterContacts(searchText.value, contacts.value)

    Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        NavBar(title = if (isStatus) "客户状态" else "选择跟进人", onBackClick = { latestOnBack.value() })
        if (isStatus) {
            Column(modifier = Modifier.fillMaxWidth().padding(top = 10.dp)) {
                statusItems.forEachIndexed { index, item ->
                    FollowPersonStatusRow(item, item.type == routeState.customer.type) {
                        onStatusClick(routeState, lostSummaryCallbackId, latestOnNavigate, scope, submitting, logger, latestOnBackDelta, latestOnBack, item)
                    }
                    // Dividers go only between rows, so the last row has none under it.
                    if (index != statusItems.lastIndex) FollowPersonDivider(leadingPaddingDp = 15)
                }
            }
        } else {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colorResource(R.color.color_FFFFFF))
                    .padding(start = 14.dp, top = 10.dp, end = 14.dp, bottom = 10.dp)
            ) {
                SearchInputBar(
                    placeholder = "快速搜索",
                    text = searchText.value,
                    onTextChange = { searchText.value = it },
                    modifier = Modifier.fillMaxWidth()
                )
            }
            // weight(1f) gives the list all the height left under the nav bar and the search row.
            LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f)) {
                item(content = ComposableSingletonsFollowPersonKt.followPersonTipItem)
                // The count comes from the filtered list, so indices handed to the row content
                // refer to filteredContacts.
                items(filteredContacts.size) { index ->
                    FollowPersonContactItemContent(
                        items = filteredContacts,
                        routeState = routeState,
                        coroutineScope = scope,
                        storage = storage,
                        latestOnBackDelta = latestOnBackDelta,
                        logger = logger,
                        latestOnBack = latestOnBack,
                        filteredContacts = filteredContacts,
                        submitting = submitting,
                    ).invoke(this, index)
                }
                // The no-match item shows only when a non-blank search removes everything. An
                // empty list with a blank search shows just the tip.
                if (filteredContacts.isEmpty() && searchText.value.isNotBlank()) {
                    item(content = ComposableSingletonsFollowPersonKt.noSearchMemberItem)
                }
                item(content = ComposableSingletonsFollowPersonKt.bottomSpacer)
            }
        }
    }
}

/**
 * A status tapped: the customer's own does nothing; 已流失客户 opens the lost summary page (its reason and summary come
 * back to this page); any other is confirmed and moved to.
 */
internal fun onStatusClick(
    routeState: FollowPersonRouteState,
    lostSummaryCallbackId: String,
    latestOnNavigateState: State<(String, Map<String, Any?>) -> Unit>,
    scope: CoroutineScope,
    submittingState: MutableState<Boolean>,
    logger: Logger,
    latestOnBackDeltaState: State<(Int) -> Unit>,
    latestOnBackState: State<() -> Unit>,
    item: FollowPersonStatusItem,
) {
    // Also blocks taps while a move is in flight.
    if (submittingState.value || item.type == routeState.customer.type) return
    if (item.type == TYPE_LOST) {
        // Only navigates. The move happens later, when the lost summary page fires
        // lostSummaryCallbackId and the DisposableEffect handler calls submitMove. The customer's
        // current reason and summary go with it.
        latestOnNavigateState.value(
            ROUTE_LOST_SUMMARY,
            mapOf(
                "customer" to mapOf(
                    "id" to routeState.customer.id,
                    "lostReason" to routeState.customer.lostReason,
                    "lostSummary" to routeState.customer.lostSummary
                ),
                "callbackId" to lostSummaryCallbackId
            )
        )
        return
    }
    // Cancelling the modal does nothing; only a confirm starts the request.
    Uni.showModal(
        title = "提示",
        content = "确定将此客户移到${item.name}吗？",
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定",
        success = { result ->
            if (result.confirm) {
                scope.launch {
                    submitMove(routeState, submittingState, logger, latestOnBackDeltaState, latestOnBackState, movedCustomer(routeState, item.type), "移动成功") {
                        // Moves other than lost send an empty reason and summary, and false for
                        // approval.
                        moveCustomerResponse(routeState, item.type, "", "", false)
                    }
                }
            }
        }
    )
}

/**
 * A member tapped: the customer's own follow person does nothing; another is confirmed and takes the customer over.
 * Nothing of this page is kept in [storage].
 */
internal fun onFollowPersonClick(
    routeState: FollowPersonRouteState,
    scope: CoroutineScope,
    submittingState: MutableState<Boolean>,
    logger: Logger,
    storage: StorageUtil,
    latestOnBackDeltaState: State<(Int) -> Unit>,
    latestOnBackState: State<() -> Unit>,
    item: FollowPersonContactItem,
) {
    // Rejects a non-positive user id, and the member who already follows the customer, before any
    // modal opens.
    if (submittingState.value || item.userId <= 0L || item.userId == routeState.customer.followPersonId) return
    Uni.showModal(
        title = "提示",
        content = "确定将此客户分配给${item.name}吗？",
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定",
        success = { result ->
            if (result.confirm) {
                // This map is what update listeners and the caller's callback receive. The
                // customer becomes type my, with the chosen member as its follow person.
                val moved = mapOf(
                    "id" to routeState.customer.id,
                    "type" to "my",
                    "followPersonId" to item.userId,
                    "followPerson" to mapOf("userId" to item.userId, "name" to item.name, "portrait" to item.portrait)
                )
                scope.launch {
                    submitMove(routeState, submittingState, logger, latestOnBackDeltaState, latestOnBackState, moved, "分配成功") {
                        entertainCustomerResponse(routeState, item)
                    }
                }
            }
        }
    )
}

/** The customer as moved to [type]: moved to 我的客户 it is the user's, who follows it. */
private fun movedCustomer(routeState: FollowPersonRouteState, type: String): Map<String, Any?> {
    // For example, type lost gives just {id, type=lost}. Type my also adds followPersonId and
    // followPerson, taken from the signed-in user.
    val customer = mutableMapOf<String, Any?>("id" to routeState.customer.id, "type" to type)
    if (type == "my") {
        val user = userService.getUser()
        customer["followPersonId"] = user.userId
        customer["followPerson"] = mapOf("userId" to user.userId, "name" to user.nickname, "portrait" to user.portraitUrl)
    }
    return customer
}

/**
 * Runs one move request on the IO dispatcher and reports its outcome. On success it fires
 * customer.uptCustomer with moved, then the caller's callbackId if it has one, then closes pages.
 * On failure it shows a toast and the page stays open.
 */
private suspend fun submitMove(
    routeState: FollowPersonRouteState,
    submittingState: MutableState<Boolean>,
    logger: Logger,
    latestOnBackDeltaState: State<(Int) -> Unit>,
    latestOnBackState: State<() -> Unit>,
    moved: Map<String, Any?>,
    doneText: String,
    request: suspend () -> Map<String, Any?>,
) {
    // A second guard for coroutines that passed the click checks before the flag was set, such as
    // two confirmations accepted in quick succession.
    if (submittingState.value) return
    submittingState.value = true
    Uni.showLoading("请稍候...")
    try {
        val response = withContext(Dispatchers.IO) { request() }
        // The loading mask is hidden before any toast; the catch branch hides it again for
        // requests that threw.
        Uni.hideLoading()
        // Any code other than 200 shows the server's msg, or 操作失败 when there is none. No event
        // fires and no page closes; finally still clears the flag.
        if (response.responseCode() != 200) {
            Uni.showFailToast(response["msg"].asString("操作失败"))
            return
        }
        Uni.showSuccessToast(doneText)
        EventUtil.fire("customer.uptCustomer", mapOf("customer" to moved))
        // The callback is fired only when the route gave a non-blank callbackId, and it carries
        // the same moved map as the list event.
        if (routeState.callbackId.isNotBlank()) EventUtil.fireSticky(routeState.callbackId, moved)
        // The customer page this was opened from shows the customer as it was: it closes with this one.
        if (routeState.returnBackSteps > 1) latestOnBackDeltaState.value(routeState.returnBackSteps) else latestOnBackState.value()
    } catch (error: Throwable) {
        Uni.hideLoading()
        logger.error("[CustomerFollowPerson] move error", error.message.orEmpty())
        Uni.showFailToast("网络异常，请稍后再试")
    } finally {
        // Cleared on success, failure, exception and cancellation alike, so the page never stays
        // locked.
        submittingState.value = false
    }
}

/**
 * The name falls back to the trimmed nickname when the trimmed name is blank. For example, name "
 * " with nickname "A " gives "A".
 */
internal fun toFollowPersonContactItem(contact: BookServiceBookContact): FollowPersonContactItem =
    FollowPersonContactItem(
        userId = contact.userId,
        name = contact.name.trim().ifBlank { contact.nickname.trim() },
        portrait = contact.portrait,
        phone = contact.phone
    )

// Case and spaces ignored, by name or phone; a blank search keeps them all.
private fun filterContacts(searchText: String, contacts: List<FollowPersonContactItem>): List<FollowPersonContactItem> {
    // For example, a search of " 13 8 " becomes "138" and matches phone "138 0000", whose spaces
    // are also removed. Phone text is not lowercased, only names are.
    val keyword = searchText.trim().lowercase().replace(" ", "")
    if (keyword.isBlank()) return contacts
    return contacts.filter {
        it.name.lowercase().replace(" ", "").contains(keyword) || it.phone.replace(" ", "").contains(keyword)
    }
}

private fun Map<String, Any?>.toFollowPersonRouteState(): FollowPersonRouteState {
    val book = this["book"].asMap().orEmpty()
    val customer = this["customer"].asMap().orEmpty()
    val followPerson = customer["followPerson"].asMap().orEmpty()
    // The first positive id wins, in this order: book.bookId, top-level bookId, customer.bookId,
    // then the service's current book id.
    val bookId = book["bookId"].asLong().takeIf { it > 0L } ?: this["bookId"].asLong().takeIf { it > 0L }
        ?: customer["bookId"].asLong().takeIf { it > 0L } ?: bookService.getBookId()
    val customerId = customer["id"].asLong()
    // valid needs both ids positive. returnBackSteps falls back to 2 when it is missing or not
    // positive. So 3 closes three pages through onBackDelta(3), while 1 calls plain onBack.
    return FollowPersonRouteState(
        bookId = bookId,
        bookRole = book["bookRole"].asString(),
        bookGetCustomer = book["getCustomer"].asBoolean(),
        bookCustomerDel = book["customerDel"].asBoolean(),
        customer = FollowPersonCustomer(
            id = customerId,
            type = customer["type"].asString().ifBlank { "my" },
            followPersonId = customer["followPersonId"].asLong(),
            followPerson = FollowPersonLite(followPerson["userId"].asLong(), followPerson["name"].asString(), followPerson["portrait"].asString()),
            delApprove = customer["delApprove"].asInt(),
            failApprove = customer["failApprove"].asInt(),
            lostReason = customer["lostReason"].asString(),
            lostSummary = customer["lostSummary"].asString()
        ),
        actionType = this["type"].asString().ifBlank { "移动" },
        targetType = this["target"].asString().ifBlank { "跟进人" },
        callbackId = this["callbackId"].asString().trim(),
        returnBackSteps = this["returnBackSteps"].asInt().takeIf { it > 0 } ?: 2,
        valid = bookId > 0L && customerId > 0L
    )
}

@Composable
private fun FollowPersonStatusRow(item: FollowPersonStatusItem, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(53.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick)
            .padding(horizontal = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The selected status is drawn red and bold, with the check image at the far end because
        // of SpaceBetween.
        Text(
            text = item.name,
            color = colorResource(if (selected) R.color.color_C40000 else R.color.color_272727),
            fontSize = displayService.getFontSize(15f).sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
        )
        if (selected) {
            Image(painter = painterResource(R.drawable.select), contentDescription = null, modifier = Modifier.size(20.dp))
        }
    }
}

@Composable
internal fun FollowPersonContactRow(item: FollowPersonContactItem, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(53.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick)
            .padding(horizontal = 15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A blank portrait becomes a null model, so Coil shows the fallback drawable; a failed
        // load shows the same drawable through error.
        AsyncImage(
            model = item.portrait.trim().takeIf { it.isNotBlank() },
            contentDescription = null,
            modifier = Modifier
                .size(34.dp)
                .clip(CircleShape)
                .border(width = 0.5.dp, color = colorResource(R.color.color_DCDCDC), shape = CircleShape),
            placeholder = painterResource(R.drawable.portrait),
            error = painterResource(R.drawable.portrait),
            fallback = painterResource(R.drawable.portrait),
            contentScale = ContentScale.Crop
        )
        // weight(1f) lets the text column take the free width, which pushes the check image to the
        // right edge.
        Column(modifier = Modifier.padding(start = 12.dp).weight(1f)) {
            Text(
                text = item.name,
                color = colorResource(if (selected) R.color.color_C40000 else R.color.color_272727),
                fontSize = displayService.getFontSize(15f).sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The phone line appears only when there is a phone, so rows without one show the name
            // alone.
            if (item.phone.isNotBlank()) {
                Text(
                    text = item.phone,
                    modifier = Modifier.padding(top = 4.dp),
                    color = colorResource(R.color.color_A9A9A9),
                    fontSize = displayService.getFontSize(12f).sp,
                    maxLines = 1
                )
            }
        }
        if (selected) {
            Image(painter = painterResource(R.drawable.select), contentDescription = null, modifier = Modifier.size(20.dp))
        }
    }
}

@Composable
internal fun FollowPersonDivider(leadingPaddingDp: Int) {
    // Background is applied before the padding, so the inset on the left is filled white rather
    // than showing the page colour behind it.
    HorizontalDivider(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .padding(start = leadingPaddingDp.dp),
        thickness = 0.5.dp,
        color = colorResource(R.color.color_DCDCDC)
    )
}
