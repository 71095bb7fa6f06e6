/*
 * Shows the member-management screen for one bookset: it resolves the bookset id from the route,
 * reads that bookset from the local database, then fetches its members and pending join
 * applications from the server and renders them as up to three member groups followed by
 * application cards. All loaded data lives in Compose MutableState objects created in ContactsPage
 * and passed by reference into plain suspend and event functions, which read and write them
 * directly. Loads run in a fixed order: loadBookset must fill the bookset first, because
 * initMembers and loadApplyList return early while its bsId is not positive. Events from other
 * pages and the accept/refuse actions all lead back to the same initMembers reload. A timestamp
 * state keeps older alias updates from overwriting newer ones.
 */
package cn.valrorio.finance.pages.bookset.manage.contacts.contacts

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.services.systemService
import cn.valrorio.common.services.userService
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.R
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import cn.valrorio.common.models.booksetContactAliasSyncState
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import cn.valrorio.common.utils.Uni
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import cn.valrorio.common.services.bookService
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import cn.valrorio.common.components.ImageThumb
import java.util.Date
import kotlin.text.isNotBlank
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.navigationBars
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.database.entities.BooksetEntity
import org.json.JSONArray
import org.json.JSONObject

private const val INFO_ROUTE = "pages/bookset/manage/contacts/info/info"

private const val ADD_MEMBER_ROUTE = "pages/bookset/manage/contacts/add_member/add_member"

private const val MANAGE_BOOKS_ROUTE = "pages/book/manage/books/books"

private const val VIP_ROUTE = "pages/payment/vip/vip"

/**
 * Page size for the application list; the page number is derived from how many items are already
 * held, e.g. 25 held gives 25 / 20 + 1 = page 2, and an empty or force-refreshed list asks for
 * page 1.
 */
private const val APPLY_PAGE_SIZE = 20

private val ContactsTopAddTightSides = setOf(PressSide.Left)

/**
 * Entry composable; params carries the route arguments (possibly nested under "data"), and
 * onNavigate receives a route path plus its argument map, used for the info, add-member, VIP and
 * book pages.
 */
@Composable
fun ContactsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Remembered so every recomposition and every handler shares one logger tag.
    val logger = remember { Logger("BooksetContacts") }
    // Jobs launched here belong to the composition and are cancelled when the page leaves it,
    // which is what lets the finally blocks below hide the loading cover on exit.
    val coroutineScope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    // The id is re-read when `params` change, so a new route starts from its own bookset id before
    // the effect below runs.
    // The id is re-read when `params` change, so a new route starts from its own bookset id.
    val bsId = remember(params) { mutableStateOf(params.routeBsId()) }
    // Starts empty; loadBookset fills it, and every network call checks its bsId before going out.
    val bookset = remember { mutableStateOf(ContactsBooksetInfo()) }
    val members = remember { mutableStateOf(emptyList<MemberItem>()) }
    val applyList = remember { mutableStateOf(emptyList<ApplyItem>()) }
    val loading = remember { mutableStateOf(false) }
    // True while an application is being accepted or refused; it greys out both add buttons, and
    // member rows ignore taps while it is set.
    val handling = remember { mutableStateOf(false) }
    // The updatedAt of the newest alias change applied so far; 0 means none yet, so the first
    // positive timestamp always wins.
    val lastAliasSyncAt = remember { mutableStateOf(0L) }

    // The bookset creator, the other registered members, and members without an account yet.
    val ownerMembers = members.value.filter { it.uid > 0L && it.uid == bookset.value.uid }
    val otherMembers = members.value.filter { it.uid > 0L && it.uid != bookset.value.uid }
    // A member with a negative uid matches none of the three filters and is not shown.
    val pendingMembers = members.value.filter { it.uid == 0L }

    // Keyed on params, so a new route reloads everything with the loading cover; a failing
    // behaviour report is swallowed by runCatching and does not affect the load.
    LaunchedEffect(params) {
        refreshPage(bsId, bookset, loading, members, lastAliasSyncAt, logger, applyList, true)
        runCatching {
            systemService.reportBehaviorLog("查看", "账套成员")
        }
    }

    // Member and alias events from the add, role and info pages reload the list.
    DisposableEffect(bsId) {
        // The key is the bsId state object, which is re-created whenever params change, so
        // listeners are re-registered against the new state objects.
        registerEvents(coroutineScope, bookset, loading, members, bsId, lastAliasSyncAt, logger, applyList)
    }

    // One handler shared by the top and bottom add buttons.
    val invite = { onInvite(coroutineScope, bookset, bsId, onNavigate) }
    // The handling flag is read at tap time, so a tap during an accept/refuse request is dropped.
    val memberClick = { item: MemberItem -> onMemberClick(!handling.value, onNavigate, bookset, item) }

    val colorBg = colorResource(R.color.color_F0F0F0)
    val colorWhite = colorResource(R.color.color_FFFFFF)
    val colorDivider = colorResource(R.color.color_DCDCDC)

    Column(
        modifier = Modifier.fillMaxSize().background(colorBg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The top-right add button is disabled by the same handling flag as the bottom one.
        NavBar(
            title = "管理账套成员",
            onBackClick = onBack,
            rightButton = { TopAddButton(enabled = !handling.value, onClick = invite) },
        )
        // weight(1f) gives this box all height under the nav bar; the bottom add button is drawn
        // on top of its lower edge.
        Box(
            modifier = Modifier.fillMaxWidth().weight(1f).background(colorBg),
            contentAlignment = Alignment.TopStart,
        ) {
            // The top padding is applied before verticalScroll, so the 5dp gap stays fixed above
            // the scrolling content.
            Column(
                modifier = Modifier.fillMaxSize().padding(top = 5.dp).verticalScroll(scrollState).background(colorBg),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Owner first, then other registered members, then pending ones; each empty group
                // renders nothing.
                ContactSection(ownerMembers, showUnactiveTip = false, dividerColor = colorDivider, onClick = memberClick)
                ContactSection(otherMembers, showUnactiveTip = false, dividerColor = colorDivider, topGap = true, onClick = memberClick)
                ContactSection(pendingMembers, showUnactiveTip = true, dividerColor = colorDivider, topGap = true, onClick = memberClick)
                // Each card's callbacks capture their own item, so accept/refuse act on the tapped
                // application.
                for (item in applyList.value) {
                    ApplyCard(
                        item,
                        onCall = { phone -> onCall(phone) },
                        onRefuse = {
                            handleApply(coroutineScope, item, false, handling, logger, applyList, members, bookset, bsId, lastAliasSyncAt, loading, onNavigate)
                        },
                        onPass = {
                            handleApply(coroutineScope, item, true, handling, logger, applyList, members, bookset, bsId, lastAliasSyncAt, loading, onNavigate)
                        },
                    )
                }
                if (applyList.value.isNotEmpty()) Spacer(Modifier.height(20.dp))
                // Trailing space so the last rows can scroll clear of the bottom add button that
                // overlays this list.
                Spacer(Modifier.height(150.dp))
            }
            // Aligned to the box bottom so it stays pinned while the column behind it scrolls.
            BottomAddButton(
                modifier = Modifier.align(Alignment.BottomCenter),
                enabled = !handling.value,
                dividerColor = colorDivider,
                cardBg = colorWhite,
                onClick = invite,
            )
        }
    }
}

fun contactsPageNoOp() {}

fun contactsPageIgnoreArgs(
    ignoredText: String,
    ignoredMap: Map<*, *>,
) {
}

/**
 * Thin accessors over the shared page states, used by the handlers below.
 */
private fun readBsId(state: MutableState<Long>) = state.value
private fun writeBsId(
    state: MutableState<Long>,
    value: Long,
) {
    state.value = value
}

private fun readBookset(state: MutableState<ContactsBooksetInfo>) = state.value

private fun readMembers(state: MutableState<List<MemberItem>>) = state.value

private fun readApplies(state: MutableState<List<ApplyItem>>) = state.value

private fun readFlag(state: MutableState<Boolean>) = state.value
private fun writeFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readOtherFlag(state: MutableState<Boolean>) = state.value
private fun writeOtherFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readTimestamp(state: MutableState<Long>) = state.value

private fun writeTimestamp(
    state: MutableState<Long>,
    value: Long,
) {
    state.value = value
}

/**
 * Sets the alias on every member matching targetId by id or targetUid by uid; a null alias becomes
 * empty. E.g. targetId 0, targetUid 7 updates each member whose uid is 7. Returns whether anything
 * matched.
 */
private fun patchMemberAlias(
    state: MutableState<List<MemberItem>>,
    targetId: Long,
    targetUid: Long,
    alias: String?,
): Boolean {
    // With neither id positive nothing could match, so the list is left alone.
    if (targetId <= 0L && targetUid <= 0L) return false

    var changed = false
    val next =
        readMembers(state).map { member ->
            if ((targetId > 0L && member.id == targetId) || (targetUid > 0L && member.uid == targetUid)) {
                changed = true
                member.withAlias(alias.orEmpty())
            } else {
                member
            }
        }

    // The state is written only when something matched, so an unmatched update does not replace
    // the list.
    if (changed) writeMembers(state, next)
    return changed
}

private fun applyAliasPayload(
    bsId: MutableState<Long>,
    updatedAt: MutableState<Long>,
    members: MutableState<List<MemberItem>>,
    payload: Any?,
) {
    // The payload may be a Map, a JSONObject or a JSON string; anything else is ignored.
    val data = payload.asMap() ?: return
    val targetBsId = data["bsId"].asLong()
    // Payloads for another bookset are ignored once both ids are known
    if (targetBsId > 0L && readBsId(bsId) > 0L && targetBsId != readBsId(bsId)) return

    val targetId = data["targetId"].asLong()
    val targetUid = data["targetUid"].asLong()
    val alias = data["alias"].asString()
    val changedAt = data["updatedAt"].asLong()

    // Needs a target, a positive updatedAt and one strictly newer than the last applied; e.g. last
    // 1000: a payload at 1000 is dropped, 1001 is applied.
    if ((targetId <= 0L && targetUid <= 0L) || changedAt <= 0L || changedAt <= readTimestamp(updatedAt)) {
        return
    }

    // The timestamp is recorded before patching, so even an update matching no member blocks equal
    // or older updates later.
    writeTimestamp(updatedAt, changedAt)
    patchMemberAlias(members, targetId, targetUid, alias)
}

/**
 * Reapplies the alias kept in the shared booksetContactAliasSyncState; forceSnapshot skips the
 * freshness check so the stored alias is laid back over a freshly reloaded list. Matching is by
 * member id only.
 */
private fun consumeAliasSyncState(
    bsId: MutableState<Long>,
    updatedAt: MutableState<Long>,
    members: MutableState<List<MemberItem>>,
    forceSnapshot: Boolean = false,
) {
    val state = booksetContactAliasSyncState
    // Needs a positive bookset id, target id and timestamp in the shared state.
    if (state.bsId <= 0L || state.targetId <= 0L || state.updatedAt <= 0L) return
    // While the page id is still unknown (not positive), a snapshot for any bookset is accepted.
    if (readBsId(bsId) > 0L && state.bsId != readBsId(bsId)) return
    if (!forceSnapshot && state.updatedAt <= readTimestamp(updatedAt)) return
    writeTimestamp(updatedAt, state.updatedAt)
    patchMemberAlias(members, state.targetId, targetUid = 0L, state.alias)
}

private suspend fun loadBookset(
    bsId: MutableState<Long>,
    bookset: MutableState<ContactsBooksetInfo>,
) {
    // A non-positive page id falls back to the service's current bookset id; if that is also not
    // positive nothing loads.
    val targetId = readBsId(bsId).takeIf { it > 0L } ?: booksetManagerService.currentBsId
    if (targetId <= 0L) return

    // The database read runs on the IO dispatcher; no matching row leaves both states unchanged.
    val entity =
        withContext(Dispatchers.IO) {
            findBookset(targetId)
        } ?: return

    val info = entity.toContactsBooksetInfo()
    writeBookset(bookset, info)
    // The resolved id is written back so the events, invite and later reloads use it.
    writeBsId(bsId, info.bsId)
}

/**
 * Fetches one page of join applications and merges it into the held list; a non-200 code leaves
 * the list as it was.
 */
private suspend fun loadApplyList(
    bookset: MutableState<ContactsBooksetInfo>,
    applies: MutableState<List<ApplyItem>>,
    logger: Logger,
    forceRefresh: Boolean = false,
) {
    val booksetInfo = readBookset(bookset)
    if (booksetInfo.bsId <= 0L) return

    // A forced refresh starts from an empty list, so page 1 is requested and the result replaces
    // the old contents.
    val currentApplies = if (forceRefresh) emptyList() else readApplies(applies)
    runCatching {
        // The response is cast to a map inside runCatching, so a result of another type ends in
        // the failure branch and is logged.
        httpManager.post(
            url = "finance/member/apply/get",
            data =
                mapOf(
                    "bsId" to booksetInfo.bsId,
                    "pageNum" to currentApplies.size / APPLY_PAGE_SIZE + 1,
                    "pageSize" to APPLY_PAGE_SIZE,
                ),
        ) as Map<String, Any?>
    }.onSuccess { result ->
        if (result.responseCode() == 200) {
            val parsedApplies = pickApplyList(result["data"]).map { map -> map.toApplyItem() }
            // Replace applies already listed with the same id, append the new ones
            val mergedApplies = currentApplies.toMutableList()
            for (item in parsedApplies) {
                // E.g. held ids [4, 5], page ids [5, 6] give [4, 5 (new data), 6].
                val index = mergedApplies.indexOfFirst { it.id == item.id }
                if (index >= 0) {
                    mergedApplies[index] = item
                } else {
                    mergedApplies.add(item)
                }
            }
            writeApplies(applies, mergedApplies)
        }
    }.onFailure { throwable ->
        logger.error("[BooksetContacts] get apply list error", throwable.message ?: "")
    }
}

/**
 * 加载账套成员列表，并重新加载申请列表。
 */
internal suspend fun initMembers(
    booksetState: MutableState<ContactsBooksetInfo>,
    loadingState: MutableState<Boolean>,
    membersState: MutableState<List<MemberItem>>,
    refreshKeyState: MutableState<Long>,
    aliasSyncState: MutableState<Long>,
    logger: Logger,
    applyListState: MutableState<List<ApplyItem>>,
    isShowLoading: Boolean,
) {
    // Both the bookset id and the logged-in user id must be positive; otherwise it returns without
    // touching the loading flag or showing the cover.
    val bookset = booksetState.value
    val uid = userService.user.userId
    if (bookset.bsId <= 0 || uid <= 0) {
        return
    }
    // The flag records whether this load shows the cover; a background reload sets it to false.
    loadingState.value = isShowLoading
    if (isShowLoading) {
        Uni.showLoading("加载中")
    }
    try {
        runCatching {
            httpManager.post<Map<String, Any?>>(
                "finance/member/get",
                mapOf(
                    "uid" to uid,
                    "bsId" to bookset.bsId,
                ),
            )
        }.onSuccess { response ->
            if (response.responseCode() == 200) {
                // Reads data.members; a missing or malformed list yields an empty list, which
                // clears the shown members.
                val payloadList = pickMembers(response["data"])
                    .map { row -> row.toMemberItem() }
                membersState.value = payloadList
                // The forced snapshot lays the last stored alias over the server rows, in case the
                // server list does not carry it yet.
                consumeAliasSyncState(refreshKeyState, aliasSyncState, membersState, true)
            }
        }.onFailure { error ->
            if (error is CancellationException) throw error
            logger.error("[BooksetContacts] init members error", error.message.orEmpty())
            Uni.showToast("网络异常，请稍后再试")
        }
        // Applications are cleared and reloaded from page 1 even when the member request failed.
        applyListState.value = emptyList()
        loadApplyList(booksetState, applyListState, logger, true)
    } finally {
        // Also when the page is left mid-load, so the loading cover never stays up.
        if (isShowLoading) {
            Uni.hideLoading()
        }
        loadingState.value = false
    }
}

/**
 * 刷新账套信息和成员列表。
 */
private suspend fun refreshPage(
    refreshKeyState: MutableState<Long>,
    booksetState: MutableState<ContactsBooksetInfo>,
    loadingState: MutableState<Boolean>,
    membersState: MutableState<List<MemberItem>>,
    aliasSyncState: MutableState<Long>,
    logger: Logger,
    applyListState: MutableState<List<ApplyItem>>,
    isShowLoading: Boolean,
) {
    // The bookset must be loaded first; initMembers reads its bsId and stops if it is not
    // positive.
    loadBookset(refreshKeyState, booksetState)
    initMembers(
        booksetState,
        loadingState,
        membersState,
        refreshKeyState,
        aliasSyncState,
        logger,
        applyListState,
        isShowLoading,
    )
}

/**
 * 打开成员详情页；非账套创建者不能查看创建者的详情。
 */
private fun onMemberClick(
    enabled: Boolean,
    navigateTo: (String, Map<String, Any?>) -> Unit,
    booksetState: MutableState<ContactsBooksetInfo>,
    member: MemberItem,
) {
    // && binds before ||, so the tap is ignored when disabled, or when the row is the creator and
    // the viewer is not the creator.
    if (!enabled || member.uid == booksetState.value.uid &&
        userService.user.userId != booksetState.value.uid
    ) {
        return
    }
    // Both the member and the bookset go along as route payloads for the info page.
    navigateTo(
        "pages/bookset/manage/contacts/info/info",
        mapOf(
            "info" to member.toRoutePayload(),
            "bookset" to booksetState.value.toRoutePayload(),
        ),
    )
}

/**
 * 显示账套人数超限的 VIP 升级弹窗。
 */
private fun showVipLimitDialog(navigateTo: (String, Map<String, Any?>) -> Unit) {
    // Confirm opens the VIP page with up = 1; cancelling opens the book list in look-only mode.
    Uni.showModal(
        title = "提示",
        content = "您管理的账套总人数已超限，请升级VIP系统之后再添加成员。",
        showCancel = true,
        confirmText = "去升级",
        cancelText = "取消",
        success = { result ->
            if (result.confirm) {
                navigateTo(
                    "pages/payment/vip/vip",
                    mapOf("up" to 1),
                )
            } else {
                navigateTo(
                    "pages/book/manage/books/books",
                    mapOf("onlylook" to true),
                )
            }
        },
    )
}

private fun handleApply(
    scope: CoroutineScope,
    item: ApplyItem,
    pass: Boolean,
    handlingState: MutableState<Boolean>,
    logger: Logger,
    applyListState: MutableState<List<ApplyItem>>,
    membersState: MutableState<List<MemberItem>>,
    booksetState: MutableState<ContactsBooksetInfo>,
    bsIdState: MutableState<Long>,
    lastAliasSyncTimeState: MutableState<Long>,
    loadingState: MutableState<Boolean>,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    // Ignored while another application is in flight, for an application without a positive id, or
    // before the bookset is known.
    if (readFlag(handlingState) || item.id <= 0 || readBookset(booksetState).bsId <= 0) return
    // The flag is set before the VIP check, so taps during the check are ignored; the finally
    // below clears it when the check rejects the approval.
    setHandling(handlingState, true)
    scope.launch {
        try {
            // Only approving an application requires VIP; refusing does not.
            if (pass && !bookService.verifyVIP(userService.user.userId)) return@launch
            // The cover appears only after the VIP check has passed.
            Uni.showLoading("请稍后")
            val result = runCatching {
                httpManager.post<Map<String, Any?>>(
                    "finance/member/apply/handle",
                    mapOf(
                        "uid" to userService.user.userId,
                        "bsId" to readBookset(booksetState).bsId,
                        "memberId" to item.id,
                        "pass" to pass,
                    )
                )
            }
            // Set only on a successful approval; a refusal needs no member reload.
            var shouldRefreshMembers = false
            result.onSuccess { response ->
                if (response.responseCode() == 200) {
                    // The handled application is removed locally at once rather than refetching
                    // the list.
                    setApplyItems(applyListState, readApplies(applyListState).filterNot { it.id == item.id })
                    shouldRefreshMembers = pass
                    Uni.showToast(if (pass) "已同意" else "已拒绝")
                } else if (pass) {
                    showVipLimitDialog(onNavigate)
                } else {
                    Uni.showToast(response.responseMsg("操作失败"))
                }
            }.onFailure { e ->
                if (e is CancellationException) {
                    Uni.hideLoading()
                    throw e
                }
                logger.error(if (pass) "[BooksetContacts] agree apply error" else "[BooksetContacts] refuse apply error", e.message ?: "")
                Uni.showToast("网络异常，请稍后再试")
            }
            if (shouldRefreshMembers) {
                // initMembers shows and hides its own cover and also reloads the application list
                // from page 1.
                initMembers(booksetState, loadingState, membersState, bsIdState, lastAliasSyncTimeState, logger, applyListState, isShowLoading = true)
            }
            // Reached on every path that is not cancelled, including network failures.
            Uni.hideLoading()
        } finally {
            setHandling(handlingState, false)
        }
    }
}

/**
 * Resolves a bookset id and, after the VIP check passes, opens the add-member page with it; a
 * failed check navigates nowhere.
 */
private fun onInvite(
    scope: CoroutineScope,
    booksetState: MutableState<ContactsBooksetInfo>,
    bsIdState: MutableState<Long>,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    // Falls back from the loaded bookset to the stored id, then to the current bookset.
    val resolvedBsId = readBookset(booksetState).bsId.takeIf { it > 0 }
        ?: readBsId(bsIdState).takeIf { it > 0 }
        ?: booksetManagerService.currentBsId
    if (resolvedBsId <= 0) {
        Uni.showToast("账套信息异常")
        return
    }

    // The VIP check is a suspend call, so navigation happens in the page scope once it returns.
    scope.launch {
        if (!bookService.verifyVIP(userService.user.userId)) return@launch
        onNavigate(
            "pages/bookset/manage/contacts/add_member/add_member",
            mapOf("bsId" to resolvedBsId)
        )
    }
}

/**
 * A blank phone shows a notice instead of dialling.
 */
private fun onCall(phone: String) {
    if (phone.isBlank()) {
        Uni.showToast("暂无联系电话")
        return
    }
    Uni.makePhoneCall(phone)
}

/**
 * Subscribes to the two reload events; the handles returned by EventUtil.on are passed to off on
 * dispose, so the listeners never outlive the effect.
 */
fun DisposableEffectScope.registerEvents(
    scope: CoroutineScope,
    booksetState: MutableState<ContactsBooksetInfo>,
    loadingState: MutableState<Boolean>,
    membersState: MutableState<List<MemberItem>>,
    bsIdState: MutableState<Long>,
    lastAliasSyncTimeState: MutableState<Long>,
    logger: Logger,
    applyListState: MutableState<List<ApplyItem>>
): DisposableEffectResult {
    // A member change elsewhere reloads the list with the loading cover.
    val membersEvent = EventUtil.on("bmembers.init") { payload ->
        onMembersInit(
            scope,
            booksetState,
            loadingState,
            membersState,
            bsIdState,
            lastAliasSyncTimeState,
            logger,
            applyListState,
            payload
        )
    }
    // An alias change reloads quietly after first patching the alias in place.
    val contactsEvent = EventUtil.on("bcontacts.init") { payload ->
        onContactsInit(
            scope,
            bsIdState,
            lastAliasSyncTimeState,
            membersState,
            booksetState,
            loadingState,
            logger,
            applyListState,
            payload
        )
    }

    return onDispose {
        EventUtil.off(membersEvent)
        EventUtil.off(contactsEvent)
    }
}
/**
 * An alias change from the info page: the alias is written into the list at once, then the
 * members are reloaded without the loading overlay.
 */
fun onContactsInit(
    scope: CoroutineScope,
    bsIdState: MutableState<Long>,
    lastAliasSyncTimeState: MutableState<Long>,
    membersState: MutableState<List<MemberItem>>,
    booksetState: MutableState<ContactsBooksetInfo>,
    loadingState: MutableState<Boolean>,
    logger: Logger,
    applyListState: MutableState<List<ApplyItem>>,
    payload: Any?
) {
    // Patched first so the new alias is visible before the network reload returns.
    applyAliasPayload(bsIdState, lastAliasSyncTimeState, membersState, payload)
    scope.launch {
        initMembers(booksetState, loadingState, membersState, bsIdState, lastAliasSyncTimeState, logger, applyListState, isShowLoading = false)
    }
}


/**
 * Launches a reload with the loading cover in the page scope.
 */
fun onMembersInit(
    scope: CoroutineScope,
    booksetState: MutableState<ContactsBooksetInfo>,
    loadingState: MutableState<Boolean>,
    membersState: MutableState<List<MemberItem>>,
    bsIdState: MutableState<Long>,
    lastAliasSyncTimeState: MutableState<Long>,
    logger: Logger,
    applyListState: MutableState<List<ApplyItem>>,
    payload: Any?
) {
    scope.launch {
        initMembers(booksetState, loadingState, membersState, bsIdState, lastAliasSyncTimeState, logger, applyListState, isShowLoading = true)
    }
}

/**
 * The text turns grey while disabled; taps are blocked through pressEffectClickable's enabled
 * flag.
 */
@Composable
private fun TopAddButton(
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .height(44.dp)
            .pressEffectClickable(
                PressPosition.Right,
                ContactsTopAddTightSides,
                15.dp,
                showPressEffect = false,
                enabled = enabled,
                onClick = onClick,
            ),
        contentAlignment = Alignment.CenterEnd,
    ) {
        Text(
            modifier = Modifier,
            text = "添加成员",
            fontSize = displayService.getFontSize(16F).sp,
            color = colorResource(if (enabled) R.color.color_333333 else R.color.color_A9A9A9),
            fontWeight = FontWeight.Bold,
            lineHeight = displayService.getFontSize(18F).sp,
            maxLines = 1,
        )
    }
}

/** 联系人分组：列表为空时不渲染；topGap 为 true 时顶部留 5dp 间隔 */
@Composable
private fun ContactSection(
    contacts: List<MemberItem>,
    showUnactiveTip: Boolean,
    dividerColor: Color,
    topGap: Boolean = false,
    onClick: (MemberItem) -> Unit,
) {
    if (contacts.isEmpty()) return
   Column(modifier = Modifier
        .fillMaxWidth()
        .background(colorResource(R.color.color_FFFFFF))){
       if (topGap) {
           Box( modifier = Modifier
               .fillMaxWidth()
               .height((5 ).dp)
               .background(colorResource(R.color.color_F0F0F0))
           )
       }
      // isLast is counted per group, so no divider follows a group's last row.
      contacts.forEachIndexed { index, item ->
           ContactRow(
               item,
               index == contacts.lastIndex,
               showUnactiveTip,
               dividerColor,
           ) { onClick(item) }
       }

   }


}

private val AvatarSize = 40.dp

private val AvatarLeftPadding = 15.dp

private val AvatarRightPadding = 15.dp

private const val NameFontSize = 16f

private const val NameLineHeight = 18f

private const val RoleFontSize = 12f

private const val RoleLineHeight = 14f

private const val UnactiveTipFontSize = 11f

private const val UnactiveTipLineHeight = 13f

private val RowHeight = 60.dp

/**
 * 70 = avatar left padding 15 + avatar size 40 + right padding 15, so dividers start under the
 * name column.
 */
private val DividerStartPadding = 70.dp

private val DividerEndPadding = 0.dp

/**
 * Share of the row width right of the avatar given to the name and role texts; the rest holds the
 * spacer, tip and arrow.
 */
private const val NameColumnWidthFraction = 0.4667f

@Composable
private fun ContactSection(
    title: String,
    sectionKey: String = "",
    isCollapsed: Boolean = false,
    onToggleCollapse: ((String) -> Unit)? = null,
    items: List<MemberItem>,
    showUnactiveTip: Boolean = false,
    onContactClick: (MemberItem) -> Unit,
    sectionBackground: Color,
    dividerColor: Color
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(sectionBackground)
    ) {
        items.forEachIndexed { index, item ->
            ContactRow(
                item = item,
                isLast = index == items.lastIndex,
                showUnactiveTip = showUnactiveTip,
                dividerColor = dividerColor,
                onClick = { onContactClick(item) }
            )
        }
    }
}

@Composable
private fun ContactRow(
    item: MemberItem,
    isLast: Boolean,
    showUnactiveTip: Boolean,
    dividerColor: Color,
    onClick: () -> Unit
) {
    // 空角色显示为"成员"，"老板"显示为"创建人"，其余原样显示。
    val displayRole = when (item.role.trim()) {
        "" -> "成员"
        "老板" -> "创建人"
        else -> item.role
    }

    // The whole 60dp row is the tap target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(RowHeight)
            .background(colorResource(id = R.color.color_FFFFFF))
            .pressEffectClickable(PressPosition.FullRow, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Avatar(
            url = item.avatar,
            modifier = Modifier
                .padding(start = AvatarLeftPadding)
                .size(AvatarSize)
        )

        // weight(1f) lets this inner row take all width after the avatar and its padding.
        Row(
            modifier = Modifier
                .padding(start = AvatarRightPadding)
                .weight(1f)
                .height(RowHeight),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth(NameColumnWidthFraction)
                    .height(RowHeight),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = item.displayName(),
                    color = colorResource(id = R.color.color_000000),
                    fontSize = getDisplayService().getFontSize(NameFontSize).sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = getDisplayService().getFontSize(NameLineHeight).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Text(
                    text = displayRole,
                    color = colorResource(id = R.color.color_A9A9A9),
                    fontSize = getDisplayService().getFontSize(RoleFontSize).sp,
                    lineHeight = getDisplayService().getFontSize(RoleLineHeight).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }

            // Pushes the unregistered tip and the arrow to the row's end.
            Spacer(modifier = Modifier.weight(1f))

            if (showUnactiveTip) {
                Text(
                    text = "暂未注册登录",
                    modifier = Modifier.padding(start = 8.dp, end = 5.dp),
                    color = colorResource(id = R.color.color_C40000),
                    fontSize = getDisplayService().getFontSize(UnactiveTipFontSize).sp,
                    lineHeight = getDisplayService().getFontSize(UnactiveTipLineHeight).sp
                )
            }

            // The arrow is rotated -90 degrees so it points sideways.
            Image(
                painter = painterResource(id = R.drawable.arrow),
                contentDescription = null,
                modifier = Modifier
                    .padding(end = 15.dp)
                    .size(width = 11.dp, height = 9.dp)
                    .rotate(-90f)
            )
        }
    }

    // 分隔线：左 70 起，右无 padding。
    if (!isLast) {
        // Drawn outside the row but inside the group's column, so it sits between rows.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = DividerStartPadding, end = DividerEndPadding)
                .height(0.5.dp)
                .background(dividerColor)
        )
    }
}

// Card for one request to join: the applicant's avatar, nickname and phone,
// a dial action and the refuse/accept buttons.
@Composable
private fun ApplyCard(
    item: ApplyItem,
    onCall: (String) -> Unit,
    onRefuse: () -> Unit,
    onPass: () -> Unit,
) {
    // Order matters: outer padding, then shadow, then clip and white fill, then inner padding, so
    // the shadow and rounded corners surround the padded content.
    Column(
        modifier = Modifier
            .padding(start = 20.dp, end = 20.dp, top = 15.dp)
            .shadow(8.dp, RoundedCornerShape(10.dp), ambientColor = colorResource(R.color.color_8B8B8B), spotColor = colorResource(R.color.color_8B8B8B))
            .clip(RoundedCornerShape(10.dp))
            .background(colorResource(R.color.color_FFFFFF))
            .padding(start = 10.dp, bottom = 12.5.dp, top = 12.5.dp, end = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "申请日期 ${item.date}",
            color = colorResource(R.color.color_272727),
            fontSize = getDisplayService().getFontSize(9f).sp,
            lineHeight = getDisplayService().getFontSize(11f).sp,
            textAlign = TextAlign.End,
            modifier = Modifier
                .fillMaxWidth()
                .padding(end = 10.dp)
        )
        Row (
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp),
            verticalAlignment = Alignment.Top
        ) {
            Avatar(
                url = item.avatar,
                modifier = Modifier
                    .padding(start = 10.dp)
                    .size(40.dp)
            )
            Column(
                modifier = Modifier
                    .padding(start = 10.dp, top = 5.dp)
                    .weight(1f),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = item.nickname,
                    color = colorResource(R.color.color_000000),
                    fontSize = getDisplayService().getFontSize(14f).sp,
                    lineHeight = getDisplayService().getFontSize(16f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Row(
                    modifier = Modifier
                        .padding(top = 2.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = item.phone,
                        color = colorResource(R.color.color_000000),
                        fontSize = getDisplayService().getFontSize(12f).sp,
                        lineHeight = getDisplayService().getFontSize(14f).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    // clickable comes before the inner padding, so the padded label area responds
                    // to taps but the 15dp gap before it does not.
                    Text(
                        text = "拨打电话",
                        color = colorResource(R.color.color_save_text),
                        fontSize = getDisplayService().getFontSize(11f).sp,
                        lineHeight = getDisplayService().getFontSize(13f).sp,
                        modifier = Modifier
                            .padding(start = 15.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(colorResource(R.color.color_C40000))
                            .clickable {
                                onCall(item.phone)
                            }
                            .padding(vertical = 3.dp, horizontal = 10.dp)
                    )
                }
                Box(modifier = Modifier
                    .padding(end = 10.dp)
                    .padding(top = 5.dp)
                    .fillMaxWidth()
                    .height(0.5.dp)
                    .background(colorResource(R.color.color_F0F0F0))
                )
                Text(
                    text = "申请加入 > ${item.name}",
                    color = colorResource(R.color.color_272727),
                    fontSize = getDisplayService().getFontSize(13f).sp,
                    lineHeight = getDisplayService().getFontSize(15f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    modifier = Modifier
                        .padding(top = 5.dp)
                )
            }
        }
        Row (
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, end = 15.dp, top = 15.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(15.dp)
        ) {
            // Both buttons take equal weight, splitting the row evenly with a 15dp gap.
            ApplyButton(
                "拒 绝", colorResource(R.color.color_606060), Modifier.weight(1f)
            ) {
                onRefuse()
            }
            ApplyButton(
                "同意加入", colorResource(R.color.color_C40000), Modifier.weight(1f)
            ) {
                onPass()
            }
        }
    }
}

@Composable
private fun ApplyButton(text: String, color: Color, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(
        modifier
            .height(35.dp)
            .clip(RoundedCornerShape(3.dp))
            .background(color)
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Text(
            text,
            color = colorResource(R.color.color_save_text),
            fontSize = displayService.getFontSize(15f).sp,
            lineHeight = displayService.getFontSize(17f).sp
        )
    }
}

@Composable
private fun Avatar(url: String, modifier: Modifier = Modifier) {
    // The grey circle shows alone when the url is blank; otherwise the image is cropped to fill
    // it.
    Box(
        modifier
            .clip(CircleShape)
            .border(0.5.dp, colorResource(R.color.color_DCDCDC), CircleShape)
            .background(colorResource(R.color.color_F0F0F0)),
        contentAlignment = Alignment.Center
    ) {
        if (url.isNotBlank()) ImageThumb(url, Modifier.fillMaxSize(), imageBorderRadius = 50.dp, objectFit = ContentScale.Crop)
    }
}

@Composable
private fun BottomAddButton(
    modifier: Modifier,
    enabled: Boolean, // 按钮是否可用
    dividerColor: androidx.compose.ui.graphics.Color,
    cardBg: androidx.compose.ui.graphics.Color,
    onClick: () -> Unit,
) {
    /* ---------- 底部安全区 padding ---------- */
    val bottomPadBase = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // With a navigation inset of 24dp the bar is 45 + 9 + 24 = 78dp tall; with no inset it is 45 +
    // 9 + 20 = 74dp.
    val bottomPad = when {
        bottomPadBase > 0.dp -> bottomPadBase
        else -> 20.dp
    }
    // The button's bottom padding, which is 10dp when there is no inset.
    val safeBottom = when {
        bottomPadBase > 0.dp -> bottomPadBase
        else -> 10.dp
    }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(cardBg)
            .height(45.dp + 9.dp + bottomPad),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 顶部分隔线
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(.5.dp)
                .background(dividerColor)
        )
        // 圆角长按钮
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(start = 0.dp, top = 6.dp, end = 0.dp, bottom = safeBottom),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth(.92f)
                    .height(42.dp)
                    .clip(RoundedCornerShape(21.dp))
                    .background(
                        colorResource(
                            if (enabled) {
                                R.color.color_C40000
                            } else {
                                R.color.color_A9A9A9
                            }
                        )
                    )
                    .clickable(enabled = enabled) {
                        onClick()
                    },
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 添加图标
                Image(
                    painter = painterResource(id = R.drawable.add_member),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(end = 10.dp)
                        .size(17.5.dp)
                )
                // 添加文字
                Text(
                    text = "添加成员",
                    fontSize = getDisplayService().getFontSize(18f).sp,
                    lineHeight = getDisplayService().getFontSize(20f).sp,
                    fontWeight = FontWeight.Bold,
                    color = colorResource(R.color.color_save_text),
                )
            }
        }
    }
}

// Prefers the bookset owned by the current user, then any bookset with the same id.
private suspend fun findBookset(bsId: Long): BooksetEntity? {
    // A non-positive user id makes the first search accept any bookset with the id; the whole
    // table is listed and filtered in memory.
    val uid = userService.getUser().userId
    val booksets = dbManager.listBooksetEntities()
    return booksets.firstOrNull { it.bsId == bsId && (uid <= 0L || it.userId == uid) }
        ?: booksets.firstOrNull { it.bsId == bsId }
}

private fun BooksetEntity.toContactsBooksetInfo(): ContactsBooksetInfo {
    // Values stored in jsonData win over the entity's own fields; e.g. a blank JSON name falls
    // back to the entity name.
    val data = jsonData.asMap().orEmpty()
    val payloadUid = data["uid"].asLong(uid)
    val payloadName = data["name"].asString(name)
    return ContactsBooksetInfo(bsId, payloadUid, payloadName.ifBlank { name })
}

private fun Map<String, Any?>.toMemberItem(): MemberItem {
    // The row id falls back to memberId when "id" is missing or not positive; the avatar falls
    // back to "portrait".
    val memberId = this["memberId"].asLong()
    return MemberItem(
        this["id"].asLong(memberId).takeIf { it > 0L } ?: memberId,
        this["uid"].asLong(),
        this["avatar"].asString(this["portrait"].asString()),
        this["name"].asString(),
        this["nickname"].asString(),
        this["role"].asString(),
        this["phone"].asString(),
        this["uptAuth"].asBoolean()
    )
}

/**
 * Missing fields become 0 or empty text; the avatar falls back to "portrait".
 */
private fun Map<String, Any?>.toApplyItem(): ApplyItem =
    ApplyItem(
        this["id"].asLong(),
        this["date"].asString(),
        this["avatar"].asString(this["portrait"].asString()),
        this["nickname"].asString(),
        this["phone"].asString(),
        this["name"].asString()
    )

/**
 * Reads data.members; anything else gives an empty list.
 */
private fun pickMembers(value: Any?): List<Map<String, Any?>> =
    value.asMap()?.listValue("members").orEmpty()

private fun pickApplyList(value: Any?): List<Map<String, Any?>> =
    value.asMap()?.listValue("list").orEmpty()

/**
 * Reads bsId from a nested "data" map when present, otherwise from the params themselves; a
 * missing or non-positive value gives the service's current bookset id.
 */
private fun Map<String, Any?>.routeBsId(): Long {
    val data = this["data"].asMap()
    val source = data ?: this
    return source["bsId"].asLong().takeIf { it > 0L }
        ?: booksetManagerService.getCurrentBsId()
}

/**
 * "code" is read first, then "status"; a string "200" counts, and a missing code becomes 0,
 * failing every 200 check.
 */
private fun Map<String, Any?>.responseCode(): Int =
    (this["code"] ?: this["status"]).asLong().toInt()

/**
 * A missing or blank message gives the default text.
 */
private fun Map<String, Any?>.responseMsg(default: String): String =
    this["msg"].asString(default).ifBlank { default }

private fun Map<String, Any?>.mapValue(name: String): Map<String, Any?>? =
    get(name).asMap()

private fun Map<String, Any?>.listValue(name: String): List<Map<String, Any?>> =
    get(name).asMapList()

/**
 * Entries that cannot become maps are dropped rather than failing the whole list.
 */
private fun Any?.asMapList(): List<Map<String, Any?>> =
    when (this) {
        is List<*> -> mapNotNull { it.asMap() }
        is JSONArray -> buildList {
            for (i in 0 until length()) {
                opt(i).asMap()?.let(::add)
            }
        }
        else -> emptyList()
    }

/**
 * Map keys are turned into strings; a string is parsed as a JSON object, and invalid JSON gives
 * null.
 */
private fun Any?.asMap(): Map<String, Any?>? =
    when (this) {
        null, JSONObject.NULL -> null
        is Map<*, *> -> buildMap {
            for ((key, value) in this@asMap) {
                put(key.toString(), value)
            }
        }
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }

private fun JSONObject.toMap(): Map<String, Any?> =
    buildMap {
        val keys = keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // JSON nulls become Kotlin null so the conversions below fall back to their defaults.
            put(key, opt(key).let { if (it == JSONObject.NULL) null else it })
        }
    }

/**
 * Fractions are truncated, e.g. 3.9 gives 3; a non-numeric string gives the default; true and
 * false give 1 and 0.
 */
private fun Any?.asLong(default: Long = 0L): Long =
    when (this) {
        null, JSONObject.NULL -> default
        is Long -> this
        is Int -> toLong()
        is Double -> toLong()
        is Float -> toLong()
        is Number -> toLong()
        is String -> trim().toLongOrNull() ?: default
        is Boolean -> if (this) 1L else 0L
        else -> default
    }

/**
 * Values that are not strings use their toString text; only null gives the default.
 */
private fun Any?.asString(default: String = ""): String =
    when (this) {
        null, JSONObject.NULL -> default
        is String -> this
        else -> toString()
    }

// Strings meaning "no" or "off" count as false; any other non-blank text counts as true.
private fun Any?.asBoolean(default: Boolean = false): Boolean =
    when (this) {
        null, JSONObject.NULL -> default
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> {
            val text = trim()
            // E.g. "False" gives false, "yes" gives true, and blank text gives the default.
            if (text.isBlank()) default else !(text == "0" || text.equals("false", true) || text == "否" || text == "关闭")
        }
        else -> default
    }

// Plain reads and writes of the page state that the handlers above go through.
private fun <T> setApplyItems(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setHandling(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}

private fun <T> writeApplies(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}

private fun <T> writeBookset(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}

private fun <T> writeMembers(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}

