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

private const val INFO_ROUTE = "pages/bookset/manage/contacts/info/info"

private const val ADD_MEMBER_ROUTE = "pages/bookset/manage/contacts/add_member/add_member"

private const val MANAGE_BOOKS_ROUTE = "pages/book/manage/books/books"

private const val VIP_ROUTE = "pages/payment/vip/vip"

private const val APPLY_PAGE_SIZE = 20

private val ContactsTopAddTightSides = setOf(PressSide.Left)

@Composable
fun ContactsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val logger = remember { Logger("BooksetContacts") }
    val coroutineScope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    // The id is re-read when `params` change, so a new route starts from its own bookset id before
    // the effect below runs.
    var bsId by remember(params) { mutableStateOf(routeBsId(params)) }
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
        val nextBookId = routeBsId(params)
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
            onBack = onBack,
            rightContent = {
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
