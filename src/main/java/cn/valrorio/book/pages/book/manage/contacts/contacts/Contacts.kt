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
    // Keyed on params so a new route resets the id; the launched effect below only overwrites it
    // with a positive route value.
    val bookId = remember(params) { mutableLongStateOf(routeBookId(params)) }
    val book = remember { mutableStateOf(ContactBookState()) }
    val searchKeyword = remember { mutableStateOf("") }
    val activeContacts = remember { mutableStateOf<List<ContactItemState>>(emptyList()) }
    val inactiveContacts = remember { mutableStateOf<List<ContactItemState>>(emptyList()) }
    val applicationRequests = remember { mutableStateOf<List<ContactApplyItemState>>(emptyList()) }
    val isLoading = remember { mutableStateOf(false) }
    val isRefreshing = remember { mutableStateOf(false) }
    val inviteDialogVisible = remember { mutableStateOf(false) }
    val lastAliasSyncTime = remember { mutableLongStateOf(0L) }
    // Read on every composition for the current id and may be null, in which case only the page
    // state below can grant rights.
    val bookInfo = getBookService().getBook(bookId.longValue)
    val canManageMembers = book.value.isRoot() ||
        (
            bookInfo != null &&
                (
                    bookInfo.bookRole == "管理员" ||
                        bookInfo.managerRole
                    )
            )
    // Wider than canManageMembers: the addMember flag alone also grants adding, so this is true
    // whenever canManageMembers is true through the book role or the manager flag.
    val canAddMember = book.value.canAddMember || (
        bookInfo != null &&
            (
                bookInfo.bookRole == "管理员" ||
                    bookInfo.managerRole ||
                    bookInfo.addMember
                )
        )
    // Contacts without a positive userId never appear in these active groups. Without manage
    // rights every matching active contact lands here; with them, only the two listed roles do.
    val managementContacts = activeContacts.value.filter {
        it.userId > 0 &&
            it.matches(searchKeyword.value) &&
            (!canManageMembers || it.role == "管理员" || it.role == "合伙人")
    }
    // Role-string groups take only contacts with roleId 0. Anyone with a positive roleId goes to
    // roleContacts instead, whatever the role string says.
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
    // Join requests are hidden entirely from members who cannot manage.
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
            filteredInactiveContacts.isEmpty() &&
            filteredApplications.isEmpty()

    // The route id wins when positive; otherwise the id already held is kept. An id still at zero
    // or below shows a toast and leaves the page before any loading starts.
    LaunchedEffect(params) {
        val paramBookId = routeBookId(params)
        if (paramBookId > 0) {
            bookId.longValue = paramBookId
        }
        if (bookId.longValue <= 0L) {
            Uni.showFailToast("参数错误")
            onBack()
            return@LaunchedEffect
        }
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
        // The sticky event is consumed once, so a reload from it happens at most once per launch.
        // The page is reloaded first and only then are the alias and deleted-contact payloads
        // applied on top of the fresh lists, in that order.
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
        // Wrapped so a failing behaviour log cannot throw out of this effect once loading has
        // already run.
        runCatching { getSystemService().reportBehaviorLog("查看", "账本成员") }
    }

    // Keyed on the book id so the event subscriptions are torn down and rebuilt whenever the page
    // switches books; this scope is handed over so the helper can register the disposal.
    DisposableEffect(bookId.longValue) {
        contactEventsEffect(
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
            this,
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(containerBackground),
    ) {
        val historyTextColor = colorResource(R.color.color_333333)
        // The history link gets canAddMember, so its access follows the add right rather than the
        // manage right.
        NavBar(
            title = "管理账本成员",
            rightText = "历史成员",
            rightTextColor = historyTextColor,
            rightTextSize = 16,
            onBack = onBack,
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
                value = searchKeyword.value,
                onValueChange = { searchKeyword.value = it },
            )
        }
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
                contactListContent(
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
                    this,
                )
            }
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
private val ContactRed = Color(0xFFC40000)
private val ContactWhite = Color.White
