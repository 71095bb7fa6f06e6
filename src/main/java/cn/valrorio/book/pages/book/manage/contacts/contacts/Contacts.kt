/*
 * Renders a book's member-management screen and keeps its registered-member, unregistered-contact
 * and application lists in Compose state. The page composable owns every state holder and passes
 * them by position into top-level helpers. initPageData loads the book, then both contact lists,
 * then refreshed permissions and the application list, using one flag as a re-entry guard and
 * another to drive the loading placeholder. Changes arrive as "contacts.init" payloads, either
 * consumed once on entry or delivered to a listener registered per book id; each triggers a quiet
 * reload followed by alias and deletion patches to the lists. The list groups the filtered
 * contacts into sections whose visibility depends on the viewer's management rights.
 */
package cn.valrorio.book.pages.book.manage.contacts.contacts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.services.getBookService
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.getSystemService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.userService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.CancellationException
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import org.json.JSONArray
import org.json.JSONObject

/**
 * Contacts page for a book: holds the page state, starts the data loading, and lays out
 * the search bar, the member list and the add button.
 */
@Composable
fun BookManageContactsContactsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val scope = rememberCoroutineScope()
    val logger = remember { Logger("BookManageContactsContactsPage") }
    getDisplayService().isDarkMode().collectAsState()
    val containerBackground = colorResource(R.color.color_F0F0F0)
    val surfaceColor = colorResource(R.color.color_FFFFFF)
    val accentColor = colorResource(R.color.color_000000)
    val textPrimary = colorResource(R.color.color_272727)
    val textSecondary = colorResource(R.color.color_A9A9A9)
    val lineColor = colorResource(R.color.color_DCDCDC)
    // Keyed on params, so a new params map re-seeds the id; the LaunchedEffect below may overwrite
    // it again when the route value is positive.
    val bookId = remember(params) { mutableLongStateOf(params.routeBookId()) }
    val book = remember { mutableStateOf(ContactBookState()) }
    val searchKeyword = remember { mutableStateOf("") }
    val activeContacts = remember { mutableStateOf<List<ContactItemState>>(emptyList()) }
    val inactiveContacts = remember { mutableStateOf<List<ContactItemState>>(emptyList()) }
    val applicationRequests = remember { mutableStateOf<List<ContactApplyItemState>>(emptyList()) }
    val isLoading = remember { mutableStateOf(false) }
    // Used as the re-entry guard of initPageData (its state1), not as a visual flag;
    // handleContactsInit waits on it before reloading.
    val isRefreshing = remember { mutableStateOf(false) }
    // Passed to the application cards as their "handling" flag, which disables the agree/refuse
    // buttons while it is true.
    val inviteDialogVisible = remember { mutableStateOf(false) }
    val lastAliasSyncTime = remember { mutableLongStateOf(0L) }
    // Read from the book service on every recomposition, so permissions can be decided before
    // loadBook has filled the book state.
    val bookInfo = getBookService().getBook(bookId.longValue)
    // Either source grants management: the loaded book's isRoot, or the cached book info having
    // role "管理员" or managerRole. For example, isRoot false but bookInfo.managerRole true still
    // gives true.
    val canManageMembers = book.value.isRoot ||
        (
            bookInfo != null &&
                (
                    bookInfo.bookRole == "管理员" ||
                        bookInfo.managerRole
                    )
            )
    // Same sources as canManageMembers plus the addMember flag; this value also gates the history
    // button, not only the add button.
    val canAddMember = book.value.canAddMember || (
        bookInfo != null &&
            (
                bookInfo.bookRole == "管理员" ||
                    bookInfo.managerRole ||
                    bookInfo.addMember
                )
        )
    // Registered members (userId > 0) matching the search. When the viewer can manage members,
    // only roles "管理员" and "合伙人" pass; when they cannot, the role test is skipped and every
    // registered match lands in this one section.
    val managementContacts = activeContacts.value.filter {
        it.userId > 0 &&
            it.matches(searchKeyword.value) &&
            (!canManageMembers || it.role == "管理员" || it.role == "合伙人")
    }
    // The core-staff, staff and role groups exist only for managers; a non-manager sees them
    // empty, so their members appear solely in managementContacts.
    val coreStaffContacts = if (canManageMembers) {
        activeContacts.value.filter {
            it.userId > 0 &&
                it.role == "核心员工" &&
                it.roleId == 0L &&
                it.matches(searchKeyword.value)
        }
    } else {
        emptyList()
    }
    val staffContacts = if (canManageMembers) {
        activeContacts.value.filter {
            it.userId > 0 &&
                it.role == "员工" &&
                it.roleId == 0L &&
                it.matches(searchKeyword.value)
        }
    } else {
        emptyList()
    }
    // Any registered member with a positive roleId lands here whatever their role text; members
    // with roleId 0 fall into the core-staff or staff groups by role name instead.
    val roleContacts = if (canManageMembers) {
        activeContacts.value.filter {
            it.userId > 0 &&
                it.roleId > 0 &&
                it.matches(searchKeyword.value)
        }
    } else {
        emptyList()
    }
    val filteredInactiveContacts = inactiveContacts.value.filter {
        it.matches(searchKeyword.value)
    }
    // Applications are filtered for managers only; non-managers always get an empty list, so no
    // application cards are emitted for them.
    val filteredApplications = if (canManageMembers) {
        applicationRequests.value.filter {
            it.matches(searchKeyword.value)
        }
    } else {
        emptyList()
    }
    // True when none of the listed groups has an entry to show
    val isListEmpty =
        managementContacts.isEmpty() &&
            coreStaffContacts.isEmpty() &&
            staffContacts.isEmpty() &&
            roleContacts.isEmpty() &&
            filteredInactiveContacts.isEmpty() &&
            filteredApplications.isEmpty()

    // Re-runs whenever params changes; the id check, the first load with the loading indicator,
    // and the one-time payload handling all happen in this order.
    LaunchedEffect(params) {
        val paramBookId = params.routeBookId()
        if (paramBookId > 0) {
            bookId.longValue = paramBookId
        }
        // A missing or non-positive id ends the page here, before any load, the listener's reload
        // or the behavior log.
        if (bookId.longValue <= 0L) {
            Uni.showFailToast("参数错误")
            onBack()
            return@LaunchedEffect
        }
        // The first load passes showLoading = true, so the modal indicator appears if the active
        // list is still empty.
        initPageData(
            onBack,
            bookId,
            isRefreshing,
            isLoading,
            book,
            activeContacts,
            logger,
            inactiveContacts,
            applicationRequests,
            true,
        )
        // Handles a payload already queued under the same key the listener at the DisposableEffect
        // uses: reload quietly, then patch aliases and remove deleted contacts. The earlier load
        // has finished by now, so the re-entry guard does not block this call.
        EventUtil.consumeSticky("contacts.init")?.let { payload ->
            initPageData(
                onBack,
                bookId,
                isRefreshing,
                isLoading,
                book,
                activeContacts,
                logger,
                inactiveContacts,
                applicationRequests,
                false,
            )
            applyAliasPayload(
                bookId,
                lastAliasSyncTime,
                activeContacts,
                inactiveContacts,
                payload,
            )
            applyDeletedContactPayload(
                bookId,
                activeContacts,
                inactiveContacts,
                payload,
            )
        }
        // Wrapped in runCatching so a failing behavior report cannot cancel or crash this effect.
        runCatching { getSystemService().reportBehaviorLog("查看", "账本成员") }
    }

    // Keyed on the book id, so a different id unregisters the old listener and registers a new
    // one; leaving the composition unregisters it too.
    DisposableEffect(bookId.longValue) {
        contactsInitEffect(
            scope,
            onBack,
            bookId,
            isRefreshing,
            isLoading,
            book,
            activeContacts,
            logger,
            inactiveContacts,
            applicationRequests,
            lastAliasSyncTime,
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(containerBackground),
    ) {
        val historyTextColor = colorResource(R.color.color_333333)
        NavBar(
            title = "管理账本成员",
            rightText = "历史成员",
            rightTextColor = historyTextColor,
            rightTextFontSize = 16,
            onBackClick = onBack,
            onRightClick = { onHistoryClick(canAddMember, onNavigate, bookId) },
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .background(surfaceColor)
                .padding(horizontal = 15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SearchInputBar(
                placeholder = "快速搜索姓名/手机号",
                text = searchKeyword.value,
                onTextChange = { searchKeyword.value = it },
            )
        }
        // The list and the add button share this Box, so the button is drawn over the bottom of
        // the list.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(containerBackground),
        ) {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = 5.dp)
                    .background(containerBackground),
                contentPadding = PaddingValues(bottom = 150.dp),
            ) {
                // Arguments are positional and renamed on the callee: isListEmpty becomes
                // isSearching, activeContacts applyListState, inactiveContacts memberListState,
                // ContactRed loadingColor, textSecondary emptyTextColor, managementContacts
                // partnerList, surface/line/accent colors first/second/thirdColor,
                // filteredInactiveContacts fifthList, textPrimary applyColor, inviteDialogVisible
                // applyFirstState and applicationRequests applySecondState.
                contactsListContent(
                    isListEmpty,
                    filteredApplications,
                    canManageMembers,
                    isLoading,
                    activeContacts,
                    inactiveContacts,
                    ContactRed,
                    textSecondary,
                    managementContacts,
                    surfaceColor,
                    lineColor,
                    accentColor,
                    onNavigate,
                    scope,
                    bookId,
                    logger,
                    book,
                    coreStaffContacts,
                    staffContacts,
                    roleContacts,
                    filteredInactiveContacts,
                    textPrimary,
                    inviteDialogVisible,
                    applicationRequests,
                )
            }
            // The trailing lambda is the click handler; the permission check and the VIP check run
            // inside onInviteClick.
            BottomAddButton(
                Modifier.align(Alignment.BottomCenter),
                ContactRed,
                surfaceColor,
                lineColor,
            ) {
                onInviteClick(
                    canAddMember,
                    scope,
                    onNavigate,
                    bookId,
                    book,
                )
            }
        }
    }
}

private const val ADD_MEMBER_ROUTE = "pages/book/manage/contacts/add_member/add_member"
private const val HISTORY_ROUTE = "pages/book/manage/contacts/history/history"
private const val INFO_ROUTE = "pages/book/manage/contacts/info/info"
private const val RECORD_CREATE_ROUTE = "pages/book/manage/contacts/record/create/create"
private const val RECORD_ROUTE = "pages/book/manage/contacts/record/record/record"
private const val SELECT_ROLE_ROUTE = "pages/book/manage/contacts/select_role/select_role"
/**
 * Used as the loading indicator color, the red marker color in rows ("限时", "未注册"), the application
 * card accent and the add button color.
 */
private val ContactRed = Color(0xFFC40000)
/**
 * Text color for the application buttons.
 */
private val ContactWhite = Color.White

/**
 * Thin accessors over the state holders; writes through them are snapshot writes, so every
 * composable reading the holder recomposes.
 */
private fun readBookId(state: MutableLongState): Long = state.longValue

private fun readContactList(state: MutableState<List<ContactItemState>>): List<ContactItemState> = state.value

private fun readOtherContactList(state: MutableState<List<ContactItemState>>): List<ContactItemState> = state.value

private fun readUpdatedAt(state: MutableLongState): Long = state.longValue

private fun writeContactList(state: MutableState<List<ContactItemState>>, list: List<ContactItemState>) { state.value = list }

private fun writeOtherContactList(state: MutableState<List<ContactItemState>>, list: List<ContactItemState>) { state.value = list }

private fun writeUpdatedAt(state: MutableLongState, value: Long) { state.longValue = value }

/**
 * Shows a modal with a single confirm button and no cancel button.
 */
internal fun showAlert(message: String) {
    Uni.showModal(content = message, showCancel = false)
}

/**
 * Replaces every entry with the target userId in both lists with its withAlias copy, not just the
 * first match. For example, userId 42 present only in the active list changes that list and leaves
 * the other unchanged, returning true.
 */
private fun patchContactAlias(
    contactsState: MutableState<List<ContactItemState>>,
    allContactsState: MutableState<List<ContactItemState>>,
    targetUserId: Long,
    alias: String,
): Boolean {
    // Unregistered contacts have userId <= 0, so they can never be patched by alias.
    if (targetUserId <= 0L) return false
    var patched = false
    // Both lists are rebuilt with map even when nothing matches.
    writeContactList(contactsState, readContactList(contactsState).map { item ->
        if (item.userId == targetUserId) {
            patched = true
            item.withAlias(alias)
        } else {
            item
        }
    })
    writeOtherContactList(allContactsState, readOtherContactList(allContactsState).map { item ->
        if (item.userId == targetUserId) {
            patched = true
            item.withAlias(alias)
        } else {
            item
        }
    })
    return patched
}

/**
 * Applies an alias change from a "contacts.init" payload; the callers pass the active list as
 * contactsState and the inactive list as allContactsState.
 */
private fun applyAliasPayload(
    bookIdState: MutableLongState,
    lastAliasUpdatedAtState: MutableLongState,
    contactsState: MutableState<List<ContactItemState>>,
    allContactsState: MutableState<List<ContactItemState>>,
    payload: Any?,
) {
    val data = payload.asMap() ?: return
    val bookId = data["bookId"].asLong()
    // Payloads that belong to another book are ignored.
    if (bookId > 0L && readBookId(bookIdState) > 0L && bookId != readBookId(bookIdState)) return
    // asLong returns its default when "targetId" is missing, null or non-numeric, so
    // {"targetId":"x","userId":7} gives 7; a numeric targetId of 0 gives 0 and the payload is
    // dropped below.
    val userId = data["targetId"].asLong(data["userId"].asLong())
    // The fallback to "userAlias" applies only when "alias" is absent or null; an empty "alias"
    // string is passed on as empty.
    val alias = data["alias"].asString(data["userAlias"].asString())
    val updatedAt = data["updatedAt"].asLong()
    // Only strictly newer stamps are applied: with a last stamp of 1000, a payload at 1000 is
    // ignored and one at 1200 is applied.
    if (userId <= 0L || updatedAt <= 0L || updatedAt <= readUpdatedAt(lastAliasUpdatedAtState)) return
    // The stamp is stored before patching, so the same payload seen again (e.g. via both the
    // sticky path and the listener) patches once.
    writeUpdatedAt(lastAliasUpdatedAtState, updatedAt)
    patchContactAlias(contactsState, allContactsState, userId, alias)
}

/**
 * Removes a deleted contact named by a "contacts.init" payload from both lists, using the same
 * book-id rule as applyAliasPayload.
 */
private fun applyDeletedContactPayload(
    bookIdState: MutableLongState,
    contactsState: MutableState<List<ContactItemState>>,
    allContactsState: MutableState<List<ContactItemState>>,
    payload: Any?,
) {
    val data = payload.asMap() ?: return
    val bookId = data["bookId"].asLong()
    // Payloads that belong to another book are ignored.
    if (bookId > 0L && readBookId(bookIdState) > 0L && bookId != readBookId(bookIdState)) return
    val deletedUserId = data["deletedUserId"].asLong()
    val deletedPhone = data["deletedPhone"].asString().trim()
    // A payload with neither a positive id nor a phone deletes nothing.
    if (deletedUserId <= 0L && deletedPhone.isBlank()) return
    // A positive id matches registered entries by userId. Without one, only unregistered entries
    // (userId <= 0) whose trimmed phone equals the trimmed deleted phone match, so a registered
    // member sharing that phone is kept.
    fun matchDeleted(item: ContactItemState): Boolean {
        return if (deletedUserId > 0L) item.userId == deletedUserId
        else item.userId <= 0L && item.phone.trim() == deletedPhone
    }
    // filterNot drops every match, so duplicates of the same contact disappear together.
    writeContactList(contactsState, readContactList(contactsState).filterNot(::matchDeleted))
    writeOtherContactList(allContactsState, readOtherContactList(allContactsState).filterNot(::matchDeleted))
}

/**
 * Runs the lookup on the IO dispatcher; a null entity becomes a default ContactBookState, which
 * initPageData rejects when its bookId is not positive.
 */
private suspend fun loadBook(bookIdState: MutableLongState): ContactBookState {
    val entity = withContext(Dispatchers.IO) {
        bookService.getBookById(readBookId(bookIdState))
    }
    return entity?.toContactBookState() ?: ContactBookState()
}

/**
 * Exceptions are not caught here; a null result keeps the book loaded earlier, so the permissions
 * on screen do not regress to defaults.
 */
private suspend fun refreshBookPermissions(bookIdState: MutableLongState, fallback: ContactBookState): ContactBookState {
    val entity = withContext(Dispatchers.IO) {
        bookService.refreshPermissions(readBookId(bookIdState))
    }
    return entity?.toContactBookState() ?: fallback
}

// Loading code for the contacts page: fetches the contact lists and the apply list
// and sends the results to the page state.
private suspend fun initContacts(
    logger: Logger,
    bookId: MutableLongState,
    activeContacts: MutableState<List<ContactItemState>>,
    inactiveContacts: MutableState<List<ContactItemState>>,
    showLoading: Boolean
) {
    // Fetches the active list and then the inactive list on the IO dispatcher, one after the
    // other; both lists are written only after both fetches succeed, so a failure in either leaves
    // both lists as they were.
    if (bookIdOf(bookId) <= 0L) return
    if (showLoading) Uni.showLoading("加载中")
    try {
        val activeMaps = withContext(Dispatchers.IO) { getBookService().getBookContacts(bookIdOf(bookId)) }
        val activeList = activeMaps.map { it.toContactItemState() }
        val inactiveMaps = withContext(Dispatchers.IO) { getBookService().getNotactiveContacts(bookIdOf(bookId)) }
        val inactiveList = inactiveMaps.map { it.toContactItemState() }
        setActiveContacts(activeContacts, activeList)
        setInactiveContacts(inactiveContacts, inactiveList)
    } catch (e: Exception) {
        // Cancellation is rethrown so a cancelled load ends its coroutine instead of showing the
        // network-error toast.
        if (e is CancellationException) throw e
        logger.error("[BookManageContactsContactsPage] init contacts error", e.message ?: "")
        Uni.showFailToast("网络异常，请稍后再试")
    } finally {
        // Hides the indicator only when this call showed it, so calls without the indicator leave
        // any other loading display alone.
        if (showLoading) {
            Uni.hideLoading()
        }
    }
}

/**
 * Loads the application list only when the book reports isRoot, which is narrower than the page's
 * canManageMembers; in every other case the list is cleared.
 */
private suspend fun loadApplyList(
    logger: Logger,
    bookId: MutableLongState,
    applyState: MutableState<List<ContactApplyItemState>>,
    contactBook: ContactBookState
) {
    if (!contactBook.isRoot || bookIdOf(bookId) <= 0L) {
        setApplyList(applyState, emptyList())
        return
    }
    val applyList = try {
        val maps = withContext(Dispatchers.IO) { getBookService().getApplyList(bookIdOf(bookId)) }
        maps.map { it.toContactApplyItemState() }
    } catch (e: Exception) {
        logger.error("[BookManageContactsContactsPage] load apply list error", e.message ?: "")
        emptyList()
    }
    setApplyList(applyState, applyList)
}

// -------------------- 状态 --------------------
internal fun bookIdOf(state: MutableLongState): Long = state.longValue

internal fun bookStateOf(state: MutableState<ContactBookState>): ContactBookState = state.value

private fun contactsOf(state: MutableState<List<ContactItemState>>): List<ContactItemState> = state.value

private fun isLoadingFlag(state: MutableState<Boolean>): Boolean = state.value

/**
 * Loads the whole page. state is the book id, state1 the re-entry guard, state2 the flag behind
 * the list's loading placeholder, state3 the book, state4 and state5 the active and inactive
 * contacts, state6 the applications.
 */
internal suspend fun initPageData(
    navigateBack: () -> Unit,
    state: MutableLongState,
    state1: MutableState<Boolean>,
    state2: MutableState<Boolean>,
    state3: MutableState<ContactBookState>,
    state4: MutableState<List<ContactItemState>>,
    logger: Logger,
    state5: MutableState<List<ContactItemState>>,
    state6: MutableState<List<ContactApplyItemState>>,
    showLoading: Boolean,
) {
    // Skip when there is no book yet or a load is already running
    if (bookIdOf(state) <= 0L || isLoadingFlag(state1)) return
    // No suspension point lies between the guard check and this write, so a second call started
    // before this one suspends returns at the guard.
    setLoadingFlag(state1, true)
    // The placeholder flag is raised only for loads requested with showLoading.
    setPendingFlag(state2, showLoading)
    try {
        val book = loadBook(state)
        // A missing book ends the page; the return still runs the finally block, so both flags are
        // cleared.
        if (book.bookId <= 0L) {
            Uni.showFailToast("账本信息异常")
            navigateBack()
            return
        }
        setBookState(state3, book)
        // The modal indicator appears only when requested and the active list is empty: a reload
        // with five members already on screen refreshes quietly.
        initContacts(logger, state, state4, state5, showLoading && contactsOf(state4).isEmpty())
        // Permissions are refreshed after the contacts, and the refreshed book, not the first one,
        // decides whether applications are loaded.
        val refreshed = refreshBookPermissions(state, book)
        setBookState(state3, refreshed)
        loadApplyList(logger, state, state6, refreshed)
    } finally {
        setPendingFlag(state2, false)
        setLoadingFlag(state1, false)
    }
}

/**
 * Opens the create-record page for a registered member when the book role is "管理员" or modifyDoc is
 * set; unregistered contacts and everyone else get the no-permission alert.
 */
internal fun goCreateDoc(
    navigateTo: (String, Map<String, Any>) -> Unit,
    state: MutableState<ContactBookState>,
    state1: MutableLongState,
    item: ContactItemState,
) {
    if (item.userId > 0L && (bookStateOf(state).bookRole == "管理员" || bookStateOf(state).modifyDoc)) {
        navigateTo(
            "pages/book/manage/contacts/record/create/create",
            mapOf("info" to item.toRouteMap(), "bookId" to bookIdOf(state1)),
        )
        return
    }
    showAlert("您暂无权限新建人事档案！如有需要请联系账本管理员给您开通权限")
}

private fun setBookState(state: MutableState<ContactBookState>, book: ContactBookState) {
    state.value = book
}

private fun setActiveContacts(state: MutableState<List<ContactItemState>>, list: List<ContactItemState>) { state.value = list }

private fun setInactiveContacts(state: MutableState<List<ContactItemState>>, list: List<ContactItemState>) { state.value = list }

internal fun setApplyList(state: MutableState<List<ContactApplyItemState>>, list: List<ContactApplyItemState>) { state.value = list }

private fun setLoadingFlag(state: MutableState<Boolean>, loading: Boolean) {
    state.value = loading
}

private fun setPendingFlag(state: MutableState<Boolean>, pending: Boolean) {
    state.value = pending
}

/**
 * Without permission only the alert is shown. With it, verifyVIP runs off the main thread for the
 * current runtime user, and a false result ends the coroutine without navigating.
 */
private fun onInviteClick(
  canInvite: Boolean,
  scope: CoroutineScope,
  onNavigate: (String, Map<String, Any?>) -> Unit,
  bookIdState: MutableLongState,
  bookState: MutableState<ContactBookState>
) {
  if (!canInvite) {
    showAlert("您暂无权限添加成员！如有需要请联系账本管理员添加或给您打开添加成员权限")
    return
  }
  context@ scope.launch {
    // The check runs off the main thread; navigation only happens when it passes.
    val hasPermission = withContext(Dispatchers.IO) {
      bookService.verifyVIP(userService.runtimeUserId)
    }
    if (!hasPermission) {
      return@launch
    }
    // The book role sent along is read when the check finishes, so it reflects any refresh that
    // happened meanwhile.
    onNavigate(
      "pages/book/manage/contacts/add_member/add_member",
      mapOf(
        "bookId" to bookIdOf(bookIdState),
        "bookRole" to bookStateOf(bookState).bookRole
      )
    )
  }
}

/**
 * The permission alert comes before the id check, so a user without rights sees it even when no
 * book id is set.
 */
private fun onHistoryClick(
  canViewHistory: Boolean,
  onNavigate: (String, Map<String, Any?>) -> Unit,
  bookIdState: MutableLongState
) {
  if (!canViewHistory) {
    showAlert("您暂无权限查看历史成员")
    return
  }
  if (bookIdOf(bookIdState) <= 0L) return
  onNavigate(
    "pages/book/manage/contacts/history/history",
    mapOf("bookId" to bookIdOf(bookIdState))
  )
}

/**
 * Registers the "contacts.init" listener. Each event launches its own coroutine in the composition
 * scope, so several events can be handled at once. onRefresh receives the page's onBack;
 * firstState is the re-entry guard and secondState the placeholder flag.
 */
private fun DisposableEffectScope.contactsInitEffect(
  scope: CoroutineScope,
  onRefresh: () -> Unit,
  bookIdState: MutableLongState,
  firstState: MutableState<Boolean>,
  secondState: MutableState<Boolean>,
  thirdState: MutableState<ContactBookState>,
  fourthState: MutableState<List<ContactItemState>>,
  logger: Logger,
  fifthState: MutableState<List<ContactItemState>>,
  sixthState: MutableState<List<ContactApplyItemState>>,
  extraLongState: MutableLongState
): DisposableEffectResult {
  val eventKey = "contacts.init"
  val contactsInitId = EventUtil.on(eventKey) { data ->
    scope.launch {
      handleContactsInit(
        data,
        onRefresh,
        bookIdState,
        firstState,
        secondState,
        thirdState,
        fourthState,
        logger,
        fifthState,
        sixthState,
        extraLongState
      )
    }
  }
  // Unregisters by the id EventUtil.on returned, removing only this page's listener for the key.
  return onDispose {
    EventUtil.off(eventKey, contactsInitId)
  }
}

// A "contacts.init" event reloads the page, then applies its alias and deleted-contact payloads. One that comes while a
// load runs (the first load reads the book and its applications after the members) waits for it: that load read the
// members before the change.
private suspend fun handleContactsInit(
  data: Any?,
  onBack: () -> Unit,
  bookIdState: MutableLongState,
  refreshingState: MutableState<Boolean>,
  loadingState: MutableState<Boolean>,
  bookState: MutableState<ContactBookState>,
  activeState: MutableState<List<ContactItemState>>,
  logger: Logger,
  inactiveState: MutableState<List<ContactItemState>>,
  applyState: MutableState<List<ContactApplyItemState>>,
  aliasUpdatedAtState: MutableLongState
) {
  // Suspends until the guard is false, returning at once when no load runs. Without it,
  // initPageData would return at its guard and the running load would write its older member lists
  // after the patches.
  snapshotFlow { refreshingState.value }.first { !it }
  // A quiet reload (showLoading false), so no modal indicator or placeholder appears.
  initPageData(onBack, bookIdState, refreshingState, loadingState, bookState, activeState, logger, inactiveState, applyState, false)
  applyAliasPayload(bookIdState, aliasUpdatedAtState, activeState, inactiveState, data)
  applyDeletedContactPayload(bookIdState, activeState, inactiveState, data)
}

/**
 * Emits the list in a fixed order: loading placeholder, empty-result text, management, core staff,
 * staff, role and unregistered sections, one card per application, then the role introduction for
 * managers.
 */
private fun LazyListScope.contactsListContent(
  isSearching: Boolean,
  applyItems: List<ContactApplyItemState>,
  canManage: Boolean,
  loadingState: MutableState<Boolean>,
  applyListState: MutableState<List<ContactItemState>>,
  memberListState: MutableState<List<ContactItemState>>,
  loadingColor: Color,
  emptyTextColor: Color,
  partnerList: List<ContactItemState>,
  firstColor: Color,
  secondColor: Color,
  thirdColor: Color,
  onNavigate: (String, Map<String, Any?>) -> Unit,
  scope: CoroutineScope,
  bookIdState: MutableLongState,
  logger: Logger,
  bookState: MutableState<ContactBookState>,
  coreList: List<ContactItemState>,
  staffList: List<ContactItemState>,
  fourthList: List<ContactItemState>,
  fifthList: List<ContactItemState>,
  applyColor: Color,
  applyFirstState: MutableState<Boolean>,
  applySecondState: MutableState<List<ContactApplyItemState>>
) {
  // The placeholder shows only while the placeholder flag is set and both the active and the
  // inactive lists are still empty.
  if (isLoadingFlag(loadingState) &&
    contactsOf(applyListState).isEmpty() &&
    contactsOf(memberListState).isEmpty()
  ) {
    item {
      LoadingState(loadingColor)
    }
  }
  // isSearching is the page's isListEmpty, so this text appears whenever every group is empty and
  // no placeholder load runs, searching or not.
  if (isSearching && !isLoadingFlag(loadingState)) {
    item {
      Text(
        "无搜索成员",
        modifier = Modifier.fillMaxWidth().padding(top = 150.dp),
        color = emptyTextColor,
        fontSize = displayService.getFontSize(14f).sp,
        textAlign = TextAlign.Center
      )
    }
  }
  item {
    // bookState is left out of the keys; the lambda reads the holder when clicked, so it still
    // sees the latest book.
    val onItemAction = remember(onNavigate, scope, bookIdState, logger) {
      { contact: ContactItemState, action: String ->
        onContactClick(onNavigate, bookState, scope, logger, bookIdState, contact, action)
      }
    }
    // The first section gets no top gap; the following ones add one only when they have rows.
    ContactSection(
      partnerList,
      "合伙人",
      canManage,
      bookStateOf(bookState),
      false,
      firstColor,
      secondColor,
      thirdColor,
      emptyTextColor,
      loadingColor,
      onItemAction
    )
  }
  item {
    val onItemAction = remember(onNavigate, scope, bookIdState, logger) {
      { contact: ContactItemState, action: String ->
        onContactClick(onNavigate, bookState, scope, logger, bookIdState, contact, action)
      }
    }
    ContactSection(
      coreList,
      "核心员工",
      canManage,
      bookStateOf(bookState),
      coreList.isNotEmpty(),
      firstColor,
      secondColor,
      thirdColor,
      emptyTextColor,
      loadingColor,
      onItemAction
    )
  }
  item {
    val onItemAction = remember(onNavigate, scope, bookIdState, logger) {
      { contact: ContactItemState, action: String ->
        onContactClick(onNavigate, bookState, scope, logger, bookIdState, contact, action)
      }
    }
    ContactSection(
      staffList,
      "员工",
      canManage,
      bookStateOf(bookState),
      staffList.isNotEmpty(),
      firstColor,
      secondColor,
      thirdColor,
      emptyTextColor,
      loadingColor,
      onItemAction
    )
  }
  // fourthList holds the role-based members; they are shown under type "员工", so a row with a blank
  // role name is labelled "员工".
  item {
    staffSectionItem(
      fourthList,
      canManage,
      firstColor,
      secondColor,
      thirdColor,
      emptyTextColor,
      loadingColor,
      onNavigate,
      scope,
      bookIdState,
      logger,
      bookState,
      this
    )
  }
  item {
    notActiveSectionItem(
      fifthList,
      canManage,
      firstColor,
      secondColor,
      thirdColor,
      emptyTextColor,
      loadingColor,
      onNavigate,
      scope,
      bookIdState,
      logger,
      bookState,
      this
    )
  }
  // Keys combine id and phone; each pair must be unique within the list, as LazyColumn requires
  // distinct keys.
  applyItems.forEach { apply ->
    item(key = "apply_${apply.id}_${apply.phone}") {
      applyCardItem(
        apply,
        firstColor,
        secondColor,
        applyColor,
        loadingColor,
        scope,
        logger,
        onNavigate,
        applyFirstState,
        applySecondState,
        bookState,
        this
      )
    }
  }
  if (canManage) {
    item {
      // The introduction is hidden whenever the list shows nothing, because isSearching is passed
      // through as RoleIntro's noData.
      roleIntroItem(isSearching, applyColor, bookState, this)
    }
  }
}

/**
 * Wraps ContactSection for the role-based group. clickTimeState receives the page's book id holder
 * and is forwarded in the bookIdState position of onContactClick.
 */
@Composable
fun staffSectionItem(
    list: List<ContactItemState>,
    isRoot: Boolean,
    cardBg: Color,
    dividerColor: Color,
    primaryTextColor: Color,
    secondaryTextColor: Color,
    redColor: Color,
    onContactSelected: (String, Map<String, Any?>) -> Unit,
    scope: CoroutineScope,
    clickTimeState: MutableLongState,
    logger: Logger,
    contactBookStateHolder: MutableState<ContactBookState>,
    itemScope: LazyItemScope
) {
    // The book is read at composition, while the click lambda reads the holder again when tapped.
    val bookState = bookStateOf(contactBookStateHolder)
    val onClick: (ContactItemState, String) -> Unit = { item, type ->
        onContactClick(
            onContactSelected,
            contactBookStateHolder,
            scope,
            logger,
            clickTimeState,
            item,
            type
        )
    }
    ContactSection(
        contacts = list,
        type = "员工",
        isRoot = isRoot,
        book = bookState,
        topGap = list.isNotEmpty(),
        cardBg = cardBg,
        dividerColor = dividerColor,
        primaryTextColor = primaryTextColor,
        secondaryTextColor = secondaryTextColor,
        redColor = redColor,
        onClick = onClick
    )
}

/**
 * Wraps NotActiveSection; every tap reaches onContactClick with the action "未注册" regardless of the
 * contact.
 */
@Composable
fun notActiveSectionItem(
    list: List<ContactItemState>,
    isRoot: Boolean,
    cardBg: Color,
    dividerColor: Color,
    primaryTextColor: Color,
    secondaryTextColor: Color,
    redColor: Color,
    onContactSelected: (String, Map<String, Any?>) -> Unit,
    scope: CoroutineScope,
    clickTimeState: MutableLongState,
    logger: Logger,
    contactBookStateHolder: MutableState<ContactBookState>,
    itemScope: LazyItemScope
) {
    val onItemClick: (ContactItemState) -> Unit = { item ->
        onContactClick(
            onContactSelected,
            contactBookStateHolder,
            scope,
            logger,
            clickTimeState,
            item,
            "未注册"
        )
    }
    NotActiveSection(
        contacts = list,
        isRoot = isRoot,
        cardBg = cardBg,
        dividerColor = dividerColor,
        primaryTextColor = primaryTextColor,
        secondaryTextColor = secondaryTextColor,
        redColor = redColor,
        onClick = onItemClick
    )
}

/**
 * Draws one application card. The page passes its inviteDialogVisible holder as applyIsShow, its
 * application list as applyRefuseList and its book holder as applyPassList.
 */
@Composable
fun applyCardItem(
    state: ContactApplyItemState,
    cardBg: Color,
    dividerColor: Color,
    primaryTextColor: Color,
    secondaryTextColor: Color,
    scope: CoroutineScope,
    logger: Logger,
    onAgreeContact: (String, Map<String, Any?>) -> Unit,
    applyIsShow: MutableState<Boolean>,
    applyRefuseList: MutableState<List<ContactApplyItemState>>,
    applyPassList: MutableState<ContactBookState>,
    itemScope: LazyItemScope
) {
    // Both card buttons are disabled while the shared handling flag is set, so one pending request
    // blocks actions on every card.
    val showActions = !handlingOf(applyIsShow)
    val onRefuse: () -> Unit = {
        onRefuseApply(scope, applyIsShow, logger, applyRefuseList, state)
    }
    val onAgree: () -> Unit = {
        onAgreeApply(scope, applyIsShow, onAgreeContact, applyPassList, state)
    }
    ApplyCard(
        item = state,
        cardBg = cardBg,
        dividerColor = dividerColor,
        titleTextColor = primaryTextColor,
        redColor = secondaryTextColor,
        enabled = showActions,
        onRefuse = onRefuse,
        onAgree = onAgree
    )
}

@Composable
fun roleIntroItem(
    showRoleIntro: Boolean,
    roleIntroTextColor: Color,
    contactBookStateHolder: MutableState<ContactBookState>,
    itemScope: LazyItemScope
) {
    val bookState = bookStateOf(contactBookStateHolder)
    RoleIntro(
        isOverview = bookState.isOverview,
        noData = showRoleIntro,
        titleTextColor = roleIntroTextColor
    )
}

@Composable
private fun ContactSection(
    contacts: List<ContactItemState>,
    type: String,
    isRoot: Boolean,
    book: ContactBookState,
    topGap: Boolean,
    cardBg: Color,
    dividerColor: Color,
    primaryTextColor: Color,
    secondaryTextColor: Color,
    redColor: Color,
    onClick: (ContactItemState, String) -> Unit
) {
    // An empty group emits nothing, so its LazyColumn item has zero height.
    if (contacts.isEmpty()) return
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(cardBg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The gap is 5dp tall for viewers who can manage members and 1dp otherwise.
        if (topGap) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(if (isRoot) 5.dp else 1.dp)
                    .background(colorResource(id = R.color.color_F0F0F0))
            )
        }
        // Only the last row drops its divider; each row reports the section's type along with the
        // tapped contact.
        contacts.forEachIndexed { index, item ->
            ContactRow(
                item = item,
                type = type,
                isRoot = isRoot,
                book = book,
                isLast = index == contacts.lastIndex,
                cardBg = cardBg,
                dividerColor = dividerColor,
                primaryTextColor = primaryTextColor,
                secondaryTextColor = secondaryTextColor,
                redColor = redColor,
                onClick = { onClick(item, type) }
            )
        }
    }
}

// One member row: portrait, name and phone, the role (or "未注册") on the right, and a divider below all but the last.
@Composable
private fun ContactRow(
    item: ContactItemState,
    type: String,
    isRoot: Boolean,
    book: ContactBookState,
    isLast: Boolean,
    cardBg: Color,
    dividerColor: Color,
    primaryTextColor: Color,
    secondaryTextColor: Color,
    redColor: Color,
    onClick: () -> Unit,
    showRegister: Boolean = false,
) {
    // The whole row, including its divider, is the click target.
    Column(modifier = Modifier.fillMaxWidth().background(cardBg).clickable(onClick = onClick)) {
        Row(
            modifier = Modifier.fillMaxWidth().height(65.dp).padding(horizontal = 15.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Avatar(item.portrait, Modifier.size(40.dp))
            Column(modifier = Modifier.padding(start = 10.dp).weight(1f)) {
                Text(item.displayName(), color = primaryTextColor, fontSize = getDisplayService().getFontSize(15f).sp, maxLines = 1)
                Text(item.phone, color = secondaryTextColor, fontSize = getDisplayService().getFontSize(12f).sp, maxLines = 1)
            }
            // The "限时" marker needs all three: a managing viewer, showDateLimit for this book and
            // section type, and a date range on the contact.
            if (isRoot && item.showDateLimit(book, type) && item.hasDateRange()) {
                Text("限时", modifier = Modifier.padding(end = 5.dp), color = redColor, fontSize = getDisplayService().getFontSize(12f).sp)
            }
            // Unregistered rows show "未注册" in red; others show roleName in the secondary color, or
            // the section type when roleName is blank, e.g. "核心员工" for an unnamed role in that
            // section.
            Text(
                if (showRegister) "未注册" else item.roleName.ifBlank { type },
                color = if (showRegister) redColor else secondaryTextColor,
                fontSize = getDisplayService().getFontSize(13f).sp
            )
        }
        if (!isLast) {
            // The 65dp inset equals the 15dp padding plus the 40dp avatar plus the 10dp gap, so
            // the divider starts under the name text.
            HorizontalDivider(modifier = Modifier.padding(start = 65.dp), thickness = 0.5.dp, color = dividerColor)
        }
    }
}

@Composable
private fun NotActiveSection(
    contacts: List<ContactItemState>,
    isRoot: Boolean,
    cardBg: Color,
    dividerColor: Color,
    primaryTextColor: Color,
    secondaryTextColor: Color,
    redColor: Color,
    onClick: (ContactItemState) -> Unit,
) {
    // Unlike ContactSection, the top gap here is always 5dp and does not depend on isRoot.
    if (contacts.isEmpty()) return

    // 卡片容器
    Column(modifier = Modifier.fillMaxWidth().background(cardBg)) {
        // 顶部分割条
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(5.dp)
                .background(colorResource(R.color.color_F0F0F0))
        )

        // 联系人列表
        contacts.forEachIndexed { index, item ->
            // 未注册联系人不需要账本状态，使用默认值
            val defaultBookState = ContactBookState()
            val isLastItem = index == contacts.lastIndex

            ContactRow(
                item = item,
                type = "未注册",
                isRoot = isRoot,
                book = defaultBookState,
                isLast = isLastItem,
                cardBg = cardBg,
                dividerColor = dividerColor,
                primaryTextColor = primaryTextColor,
                secondaryTextColor = secondaryTextColor,
                redColor = redColor,
                onClick = remember(item, onClick) { { onClick(item) } },
                showRegister = true,
            )
        }
    }
}

@Composable
private fun ApplyButton(
    text: String,
    color: Color,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // A disabled button ignores taps through clickable's enabled flag.
    Box(
        modifier = modifier
            .height(35.dp)
            .clip(RoundedCornerShape(2.dp))
            // Disabled buttons are greyed out instead of using the given color
            .background(if (enabled) color else colorResource(R.color.color_A9A9A9))
            .clickable(
                enabled = enabled,
                onClick = { onClick() }
            ),
        contentAlignment = Alignment.Center
    ) {
        // 文本内容
        Text(
            text = text,
            color = ContactWhite,
            fontSize = getDisplayService().getFontSize(15f).sp
        )
    }
}

@Composable
private fun RoleIntro(isOverview: Boolean, noData: Boolean, titleTextColor: Color) {
    // Nothing is drawn when noData is true.
    if (noData) return
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 30.dp, bottom = 15.dp),
    ) {
        Text(
            text = "*账本成员系统身份简介*",
            modifier = Modifier.padding(bottom = 15.dp),
            color = titleTextColor,
            fontSize = getDisplayService().getFontSize(15f).sp,
            fontWeight = FontWeight.Bold
        )
        RoleIntroLine(
            "管理员",
            "简介：和账本创建人权限基本相同；",
            titleTextColor
        )
        // The text of the "合伙人" line depends on isOverview, and the "员工" line is shown only when
        // isOverview is false.
        RoleIntroLine(
            "合伙人",
            if (isOverview) "简介：默认可以看到此账本内所有信息（无法添加/删除账本成员）；"
            else "简介：默认可以看到此账本内所有信息（管理员只能管理其少量权限）；",
            titleTextColor
        )
        if (isOverview.not()) {
            RoleIntroLine(
                "员工",
                "简介：默认只能看到库存车辆的基础信息（其他所有权限均需要管理员给予开通）。",
                titleTextColor
            )
        }
    }
}

// Lenient conversions of loosely typed JSON values (Map, JSONObject, String, Number, Boolean).

internal fun Any?.asMap(): Map<String, Any?>? {
    // Map keys are turned into strings with toString, so a null key becomes "null"; a String must
    // parse as a JSON object: "{\"bookId\":5}" gives {bookId=5}, while "[1]" or malformed text
    // gives null.
    if (this == null || this === JSONObject.NULL) return null
    return when (this) {
        is Map<*, *> -> entries.associate { it.key.toString() to it.value }
        is JSONObject -> this.toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * Numbers are truncated (3.9 gives 3); strings are trimmed, so " 12 " gives 12 and "12.5" gives
 * the default; false gives 0 rather than the default.
 */
internal fun Any?.asLong(default: Long = 0L): Long {
    if (this == null || this === JSONObject.NULL) return default
    return when (this) {
        is Number -> toLong()
        is String -> trim().toLongOrNull() ?: default
        is Boolean -> if (this) 1L else 0L
        else -> default
    }
}

/**
 * Non-string values use toString, so 12 gives "12" and a Map gives its printed form; only null and
 * JSONObject.NULL fall back to the default.
 */
internal fun Any?.asString(default: String = ""): String {
    if (this == null || this === JSONObject.NULL) return default
    return when (this) {
        is String -> this
        else -> toString()
    }
}

internal fun Any?.asBoolean(default: Boolean = false): Boolean {
    if (this == null || this === JSONObject.NULL) return default
    // Numbers go through toInt, so 0.5 counts as false; a blank string returns the default; any
    // other unlisted string, such as "no", counts as true; a Map or JSONObject is true when
    // non-empty.
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> {
            val value = trim()
            when {
                value.isBlank() -> default
                // "0", "false" and the words for no / closed / not activated count as false
                value == "0" || value.equals("false", ignoreCase = true) || value == "否" || value == "关闭" || value == "未开通" -> false
                else -> true
            }
        }
        is Map<*, *> -> isNotEmpty()
        is JSONObject -> length() > 0
        else -> default
    }
}

/**
 * Converts recursively: JSON null becomes null and nested objects become maps, but arrays become
 * lists of their raw elements, so objects inside an array stay JSONObject and nulls inside it stay
 * JSONObject.NULL.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    // A linked map keeps keys in the order the JSONObject's key iterator returns them.
    val result = linkedMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        result[key] = when (val value = opt(key)) {
            JSONObject.NULL -> null
            is JSONObject -> value.toMap()
            is JSONArray -> List(value.length()) { index -> value.opt(index) }
            else -> value
        }
    }
    return result
}
