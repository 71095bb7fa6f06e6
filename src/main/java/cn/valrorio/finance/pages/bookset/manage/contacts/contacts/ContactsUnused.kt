// Kept out of the build (build/sources/finance.txt): handlers and an apply card of another version of
// the bookset members page (_ContactsPage*, apply status and update time the ApplyItem has not), and
// that version's page body. ContactsPage in Contacts.kt wires the handlers written against MutableState.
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

private val ContactsTopAddTightSides = setOf(PressSide.Left)

/** 别名数据返回后：写入别名，再异步初始化联系人 id */
private fun contactsPageAliasLoaded(
    scope: CoroutineScope,
    bookId: MutableState<Long?>,
    firstLevelResolverId: MutableState<Long?>,
    contacts: MutableState<List<MemberItem>>,
    iThresholdCm: MutableState<Any?>,
    rThresholdCm: MutableState<Any?>,
    logger: Logger,
    meId: MutableState<Long?>,
    payload: Any?,
) {
    contactsPageApplyAliasPayload(
        bookId = bookId,
        firstLevelResolverId = firstLevelResolverId,
        contactsState = contacts,
        payload = payload,
    )
    // The alias payload is applied synchronously before this launch, so the coroutine reads bookId
    // and firstLevelResolverId after they are written. Swapping the order could let id
    // initialisation see stale values.
    scope.launch {
        _ContactsPageInitId(iThresholdCm, rThresholdCm, contacts, bookId, firstLevelResolverId, logger, meId)
    }
}

/** 顶部「添加成员」按钮；点击 → 触发邀请流程 */
@Composable
private fun ContactsPageTopAddSlot(
    isSelfUnactive: MutableState<Boolean>,
    scope: CoroutineScope,
    myInfoCm: (String, Map<String, Any?>) -> Unit,
    bookId: MutableState<Long?>,
    currentGroup: MutableState<ContactsBooksetInfo?>,
) {
    // 自身未激活时按钮不可用（置灰）
    val enabled = !isSelfUnactive.value
    // One flag controls both the click (passed to pressEffectClickable) and the text colour, so a
    // disabled button looks and acts disabled together.
    TopAddButton(
        enabled = enabled,
        onClick = {
            _ContactsPageOnInvite(scope, currentGroup, bookId, myInfoCm)
        },
    )
}

internal fun contactsPageCallClick(phone: String) {
    _ContactsPageOnCall(phone)
}

internal fun contactsPageApplyClick(
    item: ApplyItem,
    scope: CoroutineScope,
    confirmReject: MutableState<Boolean>,
    rejectPending: MutableState<Boolean>,
    contactsState: MutableState<List<MemberItem>>,
    myInfoCm: (String, Map<String, Any?>) -> Unit,
    logger: Logger,
    bookId: MutableState<Long?>,
    iThresholdCm: MutableState<Any?>,
    rThresholdCm: MutableState<Any?>,
    applyRowActive: MutableState<List<String>>,
) {
    // This shares one handler with the force path. The only difference is the trailing flag, false
    // here.
    _ContactsPageHandleApply(scope, confirmReject, rejectPending, contactsState, myInfoCm, logger,
        bookId, iThresholdCm, rThresholdCm, applyRowActive, item, false)
}

internal fun contactsPageForceApplyClick(
    item: ApplyItem,
    scope: CoroutineScope,
    confirmReject: MutableState<Boolean>,
    rejectPending: MutableState<Boolean>,
    contactsState: MutableState<List<MemberItem>>,
    myInfoCm: (String, Map<String, Any?>) -> Unit,
    logger: Logger,
    bookId: MutableState<Long?>,
    iThresholdCm: MutableState<Any?>,
    rThresholdCm: MutableState<Any?>,
    applyRowActive: MutableState<List<String>>,
) {
    // This is the same handler as the normal apply click, with the trailing flag set to true.
    _ContactsPageHandleApply(scope, confirmReject, rejectPending, contactsState, myInfoCm, logger,
        bookId, iThresholdCm, rThresholdCm, applyRowActive, item, true)
}

internal fun contactsPageInviteFromList(
    scope: CoroutineScope,
    currentGroup: MutableState<ContactsBooksetInfo?>,
    bookId: MutableState<Long?>,
    myInfoCm: (String, Map<String, Any?>) -> Unit,
) {
    // This reuses the top button's invite handler, so both entry points behave the same.
    _ContactsPageOnInvite(scope, currentGroup, bookId, myInfoCm)
}


@Composable
private fun ApplyCard(
    item: ApplyItem,
    sending: Boolean,
    onAgree: (ApplyItem) -> Unit,
    onReject: (ApplyItem) -> Unit,
    onPhoneClick: (String) -> Unit
) {
    // Clip comes before the background so the white fill takes the rounded corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(colorResource(R.color.colorWhite))
            .padding(15.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(9.dp)
            ) {
                Text(item.name, color = colorResource(R.color.color_0F0F0F), fontSize = displayService.getFontSize(17f).sp, lineHeight = displayService.getFontSize(19f).sp)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(item.phone, color = colorResource(R.color.color_0F0F0F), fontSize = displayService.getFontSize(14f).sp, lineHeight = displayService.getFontSize(16f).sp)
                    // Modifier order matters here. The clip and border come first so the outline
                    // is rounded. `clickable` sits before the inner padding, so the padding ring
                    // is part of the tap target. The background is added after the padding, so it
                    // fills only the area inside it.
                    Text(
                        text = stringResource(R.string.import_contact),
                        color = colorResource(R.color.color_555E7A),
                        fontSize = displayService.getFontSize(11f).sp,
                        lineHeight = displayService.getFontSize(13f).sp,
                        modifier = Modifier
                            .padding(start = 15.dp)
                            .clip(RoundedCornerShape(2.dp))
                            .border(1.dp, colorResource(R.color.color_90E4FF), RoundedCornerShape(2.dp))
                            .clickable { onPhoneClick(item.phone) }
                            .padding(horizontal = 5.dp, vertical = 0.5.dp)
                            .background(colorResource(R.color.color_F2FDFF))
                    )
                }
            }
            // Status 1 is the only state with live actions; both pills receive `sending`, so agree
            // and reject are gated together while a request is pending.
            if (item.status == 1) {
                ApplyPill(R.drawable.agree_icon, R.color.color_48A62B, R.color.color_E9FFE0, R.string.agree, sending) { onAgree(item) }
                Spacer(Modifier.width(10.dp))
                ApplyPill(R.drawable.reject_icon, R.color.color_E41313, R.color.color_FFE6E6, R.string.reject, sending) { onReject(item) }
            } else {
                // Display-only pill: status 2 gets the grey "already agreed" style, and every
                // other non-1 value, including unknown codes, gets the red "rejected" style.
                ApplyPill(
                    iconRes = 0,
                    textColor = if (item.status == 2) R.color.color_999999 else R.color.color_E41313,
                    bg = if (item.status == 2) R.color.color_F0F0F0 else R.color.color_FFE6E6,
                    text = if (item.status == 2) R.string.already_agreed else R.string.rejected,
                    enabled = false
                ) {}
            }
        }
        HorizontalDivider(Modifier.padding(top = 10.dp), color = colorResource(R.color.color_D8D8D8))
        // `updatedAt` is read as epoch milliseconds by `Date(long)`, and it is what is shown as
        // the apply date.
        Text(
            "${getString(R.string.apply_date)}: ${dateFormat.format(Date(item.updatedAt))}",
            modifier = Modifier.padding(top = 10.dp),
            fontSize = displayService.getFontSize(11f).sp,
            lineHeight = displayService.getFontSize(13f).sp,
            color = colorResource(R.color.color_A8A8A8)
        )
    }
}

// The page body of that version (state read through delegates, NetBookContacts services):
    var bsId by remember(params) { mutableStateOf(params.routeBsId()) }
    var bookset by remember { mutableStateOf(ContactsBooksetInfo()) }
    var members by remember { mutableStateOf(emptyList<MemberItem>()) }
    var applyList by remember { mutableStateOf(emptyList<ApplyItem>()) }
    var loading by remember { mutableStateOf(false) }
    var submitting by remember { mutableStateOf(false) }
    var lastAliasSyncAt by remember { mutableStateOf(0L) }

    // The bookset creator, the other registered members, and members without an account yet.
    val ownerMembers = remember(members, bookset.uid) {
        members.filter { it.uid > 0L && it.uid == bookset.uid }
    }
    val otherMembers = remember(members, bookset.uid) {
        members.filter { it.uid > 0L && it.uid != bookset.uid }
    }
    val pendingMembers = remember(members) { members.filter { it.uid == 0L } }
    // Only the bookset creator manages members. A uid of 0 means no owner is known yet, so nothing
    // is manageable before the first load.
    val canManage = bookset.uid > 0L && bookset.uid == userService.user.userId

    // Overlays locally synced aliases on the loaded members. With `statusChanged`, an unchanged
    // sync timestamp means nothing new, so the walk is skipped.
    fun consumeAliasSyncState(statusChanged: Boolean = false) {
        if (bsId <= 0L) return
        val syncAt = system_alias_sync_at.get()
        if (statusChanged && syncAt == lastAliasSyncAt) return
        // The timestamp is recorded even when it is 0 or less, so a later status callback with the
        // same value is still skipped.
        lastAliasSyncAt = syncAt
        if (syncAt <= 0L) return
        members = members.map { member ->
            val alias = system_alias_store[member.uid]
            // Members with uid 0 have no account, so they keep the alias sent by the server.
            if (member.uid == 0L || alias == null) member
            else member.copy(alias = alias)
        }
    }

    // Without the spinner, a refresh after an action leaves the list in place. `loading` is
    // cleared whether or not either request succeeds.
    suspend fun refreshPage(showLoading: Boolean) {
        if (bsId <= 0L) return
        if (showLoading) loading = true
        findNetBookContactsService().findNetBookContacts(bsId).toast(null).onSuccess { response ->
            members = response.list
            bookset = ContactsBooksetInfo(
                bsId = response.bsId.takeIf { it > 0L } ?: bsId,
                uid = response.uid,
                bsName = response.bsName,
            )
        }
        // Only the first page of at most `APPLY_PAGE_SIZE` (20) applications is shown.
        findNetBookContactsApplyService().allBookContactsApply(
            bsId = bsId,
            page = 1,
            size = APPLY_PAGE_SIZE,
            orderBy = "",
        ).toast(null).onSuccess { response ->
            applyList = response.list
        }
        // Runs after `members` is replaced, because the network list would otherwise drop the
        // local aliases.
        consumeAliasSyncState()
        loading = false
    }

    fun onMemberClick(item: MemberItem) {
        val targetUserId = item.uid
        // A pending member (uid 0) matches no branch, so clicking it does nothing.
        when {
            canManage && targetUserId > 0L -> onNavigate(ADD_MEMBER_ROUTE, mapOf("bookset_id" to bookset.bsId, "user_id" to targetUserId))
            targetUserId > 0L -> onNavigate(INFO_ROUTE, mapOf("bookset_id" to bookset.bsId, "to_uid" to targetUserId))
        }
    }

    suspend fun openAddMember() {
        if (bsId <= 0L) return
        onNavigate(ADD_MEMBER_ROUTE, mapOf("bookset_id" to bsId))
    }

    suspend fun handleApplyClick(item: ApplyItem) {
        // `submitting` disables both add buttons until the request and any follow-up refresh
        // finish.
        submitting = true
        findNetBookContactsApplyViewService().viewApply(
            applyId = item.applyId,
            viewStatus = 1,
            approvalRemarks = "",
        ).toast("已查看").onSuccess {
            refreshPage(false)
        }
        submitting = false
    }

    suspend fun handleApplyDelete(item: ApplyItem) {
        submitting = true
        findNetBookContactsApplyDeleteService().deleteApply(item.applyId).toast("已删除").onSuccess {
            refreshPage(false)
        }
        submitting = false
    }

    LaunchedEffect(params) {
        // A route without a positive id keeps the current `bsId` instead of resetting it to 0.
        val nextBookId = params.routeBsId()
        if (nextBookId > 0L) {
            bsId = nextBookId
        }
        refreshPage(true)
        // A failure while logging the visit is swallowed, so it cannot affect the page.
        runCatching {
            systemService.reportBehaviorLog("查看", "账套成员")
        }
    }

    // When `bsId` changes, aliases are applied again to whatever members are currently held.
    LaunchedEffect(bsId) {
        consumeAliasSyncState()
    }

    // Runs once on first composition, passing `true` so a timestamp already consumed is not
    // applied twice.
    DisposableEffect(Unit) {
        val onSyncStatusChanged = {
            coroutineScope.launch {
                consumeAliasSyncState(true)
            }
        }
        onSyncStatusChanged()
        onDispose { }
    }

    val colorBg = colorResource(R.color.color_F0F0F0)
    val colorWhite = colorResource(R.color.color_FFFFFF)
    val colorDivider = colorResource(R.color.color_DCDCDC)

    Column(
        modifier = Modifier.fillMaxSize().background(colorBg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        NavBar(
            title = "管理账套成员",
            onBackClick = onBack,
            rightButton = {
                BasicText(
                    text = "添加",
                    modifier = Modifier.clickable(enabled = !submitting) {
                        coroutineScope.launch { openAddMember() }
                    },
                )
            },
        )
        Box(
            modifier = Modifier.fillMaxWidth().weight(1f).background(colorBg),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                modifier = Modifier.fillMaxSize().padding(top = 5.dp).verticalScroll(scrollState).background(colorBg),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                ContactSection(
                    ownerMembers,
                    loading = false,
                    color = colorDivider,
                    onClick = ::onMemberClick,
                )
                ContactSection(
                    otherMembers,
                    loading = false,
                    color = colorDivider,
                    showDivider = otherMembers.isNotEmpty(),
                    onClick = ::onMemberClick,
                )
                ContactSection(
                    pendingMembers,
                    loading = true,
                    color = colorDivider,
                    showDivider = pendingMembers.isNotEmpty(),
                    onClick = ::onMemberClick,
                )
                for (item in applyList) {
                    ApplyCard(
                        item,
                        { },
                        { coroutineScope.launch { handleApplyClick(item) } },
                        { coroutineScope.launch { handleApplyDelete(item) } },
                    )
                }
                if (applyList.isNotEmpty()) Spacer(Modifier.height(20.dp))
                // This bottom gap lets the last rows scroll clear of `BottomAddButton`, which is
                // drawn over the list at the bottom of the `Box`.
                Spacer(Modifier.height(150.dp))
            }
            BottomAddButton(
                modifier = Modifier.align(Alignment.BottomCenter),
                enabled = !submitting,
                color = colorDivider,
                textColor = colorWhite,
                onClick = {
                    coroutineScope.launch {
                        openAddMember()
                    }
                },
            )
        }
    }
}

