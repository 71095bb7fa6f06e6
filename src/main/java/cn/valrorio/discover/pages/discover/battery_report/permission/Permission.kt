/*
 * Shows an account book's members with a battery report permission switch for each, plus the
 * people outside the book who also hold that permission, and lets the user change them.
 * BatteryReportPermissionScreen keeps the book id, the two lists and two "in-flight user id" long
 * states in Compose state. A LaunchedEffect fills the lists through loadContacts, which calls the
 * HTTP fetchers and maps their loosely typed JSON through the as* converters. Row taps go through
 * onModify (toggle) or openDeleteAlert then deleteMember (removal). Each of these posts a request,
 * updates the shared state and uses the in-flight id to ignore repeat taps.
 */
package cn.valrorio.discover.pages.discover.battery_report.permission

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import cn.valrorio.common.utils.Logger
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getBookService
import cn.valrorio.common.utils.Uni
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.discover.R
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.getValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

private const val BOOKS_ROUTE = "pages/discover/books/books/books"
/**
 * Resting background of the add button; while pressed, the button uses the color_pressed resource
 * instead.
 */
private val BatteryRed = Color(0xFFC40000)
/**
 * Receives the error messages from loading, toggling and deleting; failures are logged here as
 * well as shown to the user as a toast.
 */
private val logger = Logger("BatteryPermission")

// Page entry points that wrap the shared permission screen and supply default callbacks.
@Composable
fun DiscoverBatteryReportPermissionPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (route: String, queryParams: Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BatteryReportPermissionScreen(
        params,
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

@Composable
fun BatteryReportPermissionPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (route: String, queryParams: Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BatteryReportPermissionScreen(
        params,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

@Composable
fun PermissionPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (route: String, queryParams: Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BatteryReportPermissionScreen(
        params,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

// Battery report permission screen: its state, the contact lists, the layout and the bottom bar.
@Composable
private fun BatteryReportPermissionScreen(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Keyed on params, so new params rebuild this state from a freshly resolved id before the
    // LaunchedEffect below runs again.
    val bookId: MutableLongState = remember(params) {
        mutableLongStateOf(resolveBookId(params))
    }
    val contacts: MutableState<List<BatteryPermissionContact>> = remember {
        mutableStateOf(emptyList())
    }
    val externalMembers: MutableState<List<BatteryExternalMember>> = remember {
        mutableStateOf(emptyList())
    }
    // Passed to listContent as the pending-modify state: it holds the user id whose toggle request
    // is running, and 0 while none is.
    val external0812Count1: MutableLongState = remember { mutableLongStateOf(0L) }
    // Passed to listContent as the deleting state: it holds the external member id whose deletion
    // is running, and 0 while none is.
    var external0816Count2 = remember { mutableLongStateOf(0L) }

    // The scope belongs to this composition, so toggle and delete coroutines are cancelled when
    // the screen leaves; the cancellation branches below hide the loader before rethrowing.
    val scope = rememberCoroutineScope()

   // Runs again whenever params change and cancels the previous load, so a stale load cannot
   // overwrite the lists after a switch.
   LaunchedEffect(params) {
        val resolved = resolveBookId(params)
        // Fall back to the current book when the params carry no book id
        bookId.longValue = if (resolved > 0L) resolved else getBookService().bookId
        loadContacts(bookId, contacts, externalMembers)
   }

   DisposableEffect(Unit) { onDispose { } }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(cn.valrorio.discover.R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        NavBar(
            title = "\u8bbe\u7f6e\u65b0\u80fd\u6e90\u8f66\u7535\u6c60\u62a5\u544a\u67e5\u8be2\u6743\u9650",
            navBackgroundColor = colorResource(cn.valrorio.discover.R.color.color_FFFFFF),
            titleColor = colorResource(cn.valrorio.discover.R.color.color_000000),
            backIconColor = colorResource(cn.valrorio.discover.R.color.color_000000),
            onBackClick = onBack
        )

        // The role strings are matched exactly. A contact whose role matches none of the three
        // groups is not listed at all.
        val managers = contacts.value.filter { it.userId != 0L && (it.role == "管理员" || it.role == "合伙人") }
        val coreStaff = contacts.value.filter { it.userId != 0L && it.role == "核心员工" }
        val staff = contacts.value.filter { it.userId != 0L && it.role == "员工" }

        // weight(1f) gives the Box all height left under the NavBar, and the add bar is drawn over
        // the bottom of the list inside it.
        Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
            LazyColumn(
                modifier = Modifier.fillMaxSize().background(colorResource(cn.valrorio.discover.R.color.color_F0F0F0)),
                horizontalAlignment = Alignment.Start,
            ) {
                // The state named external0812Count1 fills the pending-modify parameter and
                // external0816Count2 fills the deleting parameter; listContent's order must match.
                listContent(managers, coreStaff, staff, scope, bookId, external0812Count1, contacts, externalMembers, external0816Count2, this@LazyColumn)
            }

            // 底部添加外部人员按钮 — 固定不动
            AddExternalMemberBar(Modifier.align(Alignment.BottomCenter)) { onAdd(onNavigate) }
        }
    }
}


internal fun noOpAction() {}

internal fun ignoreResult(text: String, result: Map<String, Any?>) {}

private fun readBookId(state: MutableLongState): Long = state.longValue

private fun readContacts(
    contactsState: MutableState<List<BatteryPermissionContact>>
): List<BatteryPermissionContact> = contactsState.value

private fun readExternalMembers(
    externalMembersState: MutableState<List<BatteryExternalMember>>
): List<BatteryExternalMember> = externalMembersState.value

private fun readPendingModifyUserId(pendingModifyUserId: MutableLongState): Long = pendingModifyUserId.longValue

private fun readCurrentBookId(bookId: MutableLongState): Long = bookId.longValue

/**
 * Assigning a new list, rather than changing the old one, is what lets Compose see the change and
 * recompose.
 */
private fun setContacts(state: MutableState<List<BatteryPermissionContact>>, value: List<BatteryPermissionContact>) {
    state.value = value
}

private fun setExternalMembers(state: MutableState<List<BatteryExternalMember>>, value: List<BatteryExternalMember>) {
    state.value = value
}

private fun setPendingModifyUserId(state: MutableLongState, value: Long) {
    state.longValue = value
}

/**
 * Rebuilds the list with every entry for userId copied with the new flag; other entries are kept
 * as the same objects. If the id appears twice, both copies change; if it is absent, the list is
 * only rebuilt.
 */
private fun updateContact(
    contactsState: MutableState<List<BatteryPermissionContact>>,
    userId: Long,
    useBattery: Boolean
) {
    val currentContacts = readContacts(contactsState)
    setContacts(
        contactsState,
        currentContacts.map { contact ->
            if (contact.userId == userId) {
                contact.copy(isUseBattery = useBattery)
            } else {
                contact
            }
        }
    )
}

/**
 * Reads the book id at call time, so a reload after a delete uses whatever id the state holds
 * then.
 */
private suspend fun loadExternalMembers(
    bookIdState: MutableLongState,
    externalMembersState: MutableState<List<BatteryExternalMember>>
) {
    val bookId = readBookId(bookIdState)
    setExternalMembers(externalMembersState, fetchBatteryExternalMembers(bookId))
}

/**
 * Loads the book members and then the external members. The loader is hidden on every exit path
 * except the early return, which never shows it.
 */
private suspend fun loadContacts(
    bookIdState: MutableLongState,
    contactsState: MutableState<List<BatteryPermissionContact>>,
    externalMembersState: MutableState<List<BatteryExternalMember>>
) {
    val originalBookId = readBookId(bookIdState)
    // No positive id means nothing to load; the lists keep their previous values.
    if (originalBookId <= 0L) return
    Uni.showLoading("加载中...")
    try {
        val bookId = readBookId(bookIdState)
        // This fetch does not catch its own errors: a thrown request lands in the generic catch
        // below, leaving both lists unchanged.
        val contacts = fetchBatteryBookContacts(bookId)
        setContacts(contactsState, contacts)
        // The external fetch catches its own failures and returns an empty list, so contacts are
        // already set even when this part fails.
        loadExternalMembers(bookIdState, externalMembersState)
        Uni.hideLoading()
    } catch (e: CancellationException) {
        Uni.hideLoading()
        throw e
    } catch (e: Exception) {
        logger.error("[BatteryPermission] initContacts error", e.message)
        Uni.hideLoading()
    }
}

/**
 * Starts one toggle request for a contact. The displayed switch changes only after the request
 * reports success.
 */
internal fun onModify(
    scope: CoroutineScope,
    pendingModifyUserId: MutableLongState,
    bookIdState: MutableLongState,
    contactsState: MutableState<List<BatteryPermissionContact>>,
    contact: BatteryPermissionContact
) {
    if (contact.isManager) {
        Uni.showToast("账本创建人不可关闭")
        return
    }
    // Ids of zero or below have no account behind them, so there is nothing to send.
    if (contact.userId <= 0L) return
    // A change for this user is already in flight.
    if (readPendingModifyUserId(pendingModifyUserId) == contact.userId) return
    setPendingModifyUserId(pendingModifyUserId, contact.userId)
    scope.launch {
        Uni.showLoading("正在修改")
        try {
            // The request carries only the two ids and no target value, so the new local value is
            // derived from the contact snapshot taken at tap time.
            val result = setBatteryPermission(contact.userId, readBookId(bookIdState))
            Uni.hideLoading()
            if (result.ok) {
                // Example: a contact tapped while shown as on (true) becomes false here, and the
                // "closed" toast is shown.
                val newUseBattery = !contact.isUseBattery
                updateContact(contactsState, contact.userId, newUseBattery)
                Uni.showToast(if (newUseBattery) "已开启权限" else "已关闭权限")
            } else {
                val message = result.message
                Uni.showToast(if (message.isBlank()) "网络异常，请稍后再试" else message)
            }
        } catch (e: CancellationException) {
            Uni.hideLoading()
            throw e
        } catch (e: Exception) {
            logger.error("[BatteryPermission] onModify error", e.message)
            Uni.hideLoading()
            Uni.showToast("网络异常，请稍后再试")
        } finally {
            // Runs on success, failure and cancellation, so this user can be toggled again
            // afterwards; 0 means nothing is pending. A change started later for another user
            // keeps its own id.
            if (readPendingModifyUserId(pendingModifyUserId) == contact.userId) {
                setPendingModifyUserId(pendingModifyUserId, 0L)
            }
        }
    }
}


/**
 * The switch state is part of the key, so after a toggle, for example "42_partner_false" becoming
 * "42_partner_true", the row counts as a new item and its remembered click handler is rebuilt.
 */
private fun contactKeyPartner(item: BatteryPermissionContact): Any = "${item.userId}_partner_${item.isUseBattery}"
private fun contactKeyCore(item: BatteryPermissionContact): Any = "${item.userId}_core_${item.isUseBattery}"
private fun contactKeyStaff(item: BatteryPermissionContact): Any = "${item.userId}_staff_${item.isUseBattery}"
/**
 * External rows have no switch, so the key depends only on the user id.
 */
private fun externalMemberKey(item: BatteryExternalMember): Any = "${item.userId}_external"

// ==================== 公共函数 ====================

private fun onAdd(jump: (String, Map<String, Any?>) -> Unit) {
    jump("pages/discover/books/books/books", mapOf("type" to "contacts", "scene" to "battery_report"))
}

/**
 * Deletes one external member's permission. On success the list is reloaded from the server rather
 * than trimmed locally.
 */
private fun deleteMember(
    scope: CoroutineScope,
    deletingUserId: MutableLongState,
    bookId: MutableLongState,
    externalMembers: MutableState<List<BatteryExternalMember>>,
    member: BatteryExternalMember
) {
    // Skip invalid ids and repeated taps while this member is already being deleted
    if (member.userId <= 0 || deletingUserId.longValue == member.userId) return
    deletingUserId.longValue = member.userId
    scope.launch {
        Uni.showLoading()
        try {
            val result = deleteBatteryPermission(member.userId, bookId.longValue)
            Uni.hideLoading()
            if (!result.ok) {
                Uni.showToast(result.message.ifBlank { "删除失败" })
            } else {
                Uni.showToast("删除成功")
                loadExternalMembers(bookId, externalMembers)
            }
        } catch (e: CancellationException) {
            Uni.hideLoading()
            throw e
        } catch (e: Exception) {
            logger.error("[BatteryPermission] onDelete error", e.message)
            Uni.hideLoading()
            Uni.showToast("网络异常，请稍后再试")
        } finally {
            // Cleared in every outcome, including cancellation, so the same member can be tapped
            // again.
            deletingUserId.longValue = 0L
        }
    }
}

/**
 * The delete runs only when the user confirms the modal; cancelling leaves state untouched.
 */
internal fun openDeleteAlert(
    scope: CoroutineScope,
    deletingUserId: MutableLongState,
    bookId: MutableLongState,
    externalMembers: MutableState<List<BatteryExternalMember>>,
    member: BatteryExternalMember
) {
    // The modal result is delivered through the callback, so this function returns before the user
    // answers.
    Uni.showModal(
        title = "提示",
        content = "确定删除此账本外成员吗？",
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定"
    ) { res ->
        if (res.confirm) {
            deleteMember(scope, deletingUserId, bookId, externalMembers, member)
        }
    }
}

// The list: the three role groups of book members, then the external members and a bottom spacer
// that keeps the last row clear of the add bar.
private fun listContent(
    partnerContacts: List<BatteryPermissionContact>,
    coreContacts: List<BatteryPermissionContact>,
    staffContacts: List<BatteryPermissionContact>,
    scope: CoroutineScope,
    bookIdState: MutableLongState,
    pendingModifyUserIdState: MutableLongState,
    contactsState: MutableState<List<BatteryPermissionContact>>,
    externalMembersState: MutableState<List<BatteryExternalMember>>,
    deletingUserIdState: MutableLongState,
    lazyListScope: LazyListScope
) = with(lazyListScope) {
    // Each row's handler is remembered per scope, book state and contact object, so a copied
    // contact after a toggle gets a handler built from the new snapshot.
    items(partnerContacts, key = ::contactKeyPartner) { contact ->
        BatteryPermissionContactRow(contact, remember(scope, bookIdState, contact) { ModifyContactCallback2(contact, scope, pendingModifyUserIdState, bookIdState, contactsState) })
    }
    items(coreContacts, key = ::contactKeyCore) { contact ->
        BatteryPermissionContactRow(contact, remember(scope, bookIdState, contact) { ModifyContactCallback4(contact, scope, pendingModifyUserIdState, bookIdState, contactsState) })
    }
    items(staffContacts, key = ::contactKeyStaff) { contact ->
        BatteryPermissionContactRow(contact, remember(scope, bookIdState, contact) { ModifyContactCallback6(contact, scope, pendingModifyUserIdState, bookIdState, contactsState) })
    }
    // The header is added only when external members exist, so an empty external list shows no
    // section title.
    if (externalMembersState.value.isNotEmpty()) {
        item(key = "external_title") { ExternalMemberHeader() }
    }
    items(externalMembersState.value, key = ::externalMemberKey) { member ->
        BatteryExternalMemberRow(member, remember(scope, bookIdState, member) { OpenDeleteAlertCallback8(member, scope, deletingUserIdState, bookIdState, externalMembersState) })
    }
    // A fixed key keeps this spacer one stable item as the lists above change size.
    item(key = "bottom_space") {
        Box(modifier = Modifier.height(100.dp))
    }
}

// One battery permission contact: avatar, name and toggle, followed by a divider.
@Composable
private fun BatteryPermissionContactRow(
    item: BatteryPermissionContact,
    onClick: () -> Unit
) {
    // The white outer row spans the full width and centres the 92%-wide inner row, so the side
    // margins stay white.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF)),
        horizontalArrangement = Arrangement.Center
    ) {
        // Only this inner 50dp row is clickable; the margins and the divider below do not react to
        // taps.
        Row(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .height(50.dp)
                .background(colorResource(id = R.color.color_FFFFFF))
                .clickable { onClick() },
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically
            ) {
                PermissionAvatar(item.avatarUrl)
                // The fixed 175dp width with one line and ellipsis keeps long names from pushing
                // the switch off the row.
                Text(
                    text = item.displayName,
                    modifier = Modifier
                        .padding(start = 10.dp)
                        .width(175.dp),
                    color = colorResource(id = R.color.color_000000),
                    fontSize = getDisplayService().getFontSize(16f).sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Start,
                    lineHeight = getDisplayService().getFontSize(17f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            // The switch only displays the flag; taps reach onModify through the row's click
            // handler.
            PermissionToggle(item.isUseBattery)
        }
    }
    HorizontalDivider(
        thickness = 0.5.dp,
        color = colorResource(id = R.color.color_DCDCDC)
    )
}

// Row presenting one external battery member: avatar, name, phone, delete control and divider.
@Composable
private fun BatteryExternalMemberRow(
    member: BatteryExternalMember,
    onClick: () -> Unit,
) {
    // Same two-level layout as the contact row, with a name-over-phone column in place of the
    // single name.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = colorResource(R.color.color_FFFFFF)
            ),
        horizontalArrangement = Arrangement.Center
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .height(50.dp)
                .background(
                    color = colorResource(R.color.color_FFFFFF)
                )
                .clickable { onClick.invoke() },
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically
            ) {
                PermissionAvatar(member.avatarUrl)
                Column(
                    modifier = Modifier
                        .padding(start = 10.dp)
                        .width(175.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = member.displayName,
                        color = colorResource(R.color.color_000000),
                        fontSize = getDisplayService().getFontSize(16f).sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = getDisplayService().getFontSize(17f).sp,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1,
                    )
                    // The phone is drawn even when empty, so the name sits higher than in contact
                    // rows.
                    Text(
                        text = member.phone,
                        modifier = Modifier.padding(top = 2.5.dp),
                        color = colorResource(R.color.color_A9A9A9),
                        fontSize = getDisplayService().getFontSize(12f).sp,
                        lineHeight = getDisplayService().getFontSize(13f).sp,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1,
                    )
                }
            }
            // This control receives no handler; a tap anywhere in the inner row goes to onClick
            // instead.
            DeleteMemberButton()
        }
    }
    HorizontalDivider(
        thickness = 0.5.dp,
        color = colorResource(R.color.color_DCDCDC)
    )
}


@Composable
private fun AddExternalMemberBar(modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The padding and the navigation-bar inset both apply inside the white, bordered background,
    // so the button clears the system bar.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .border(0.5.dp, colorResource(R.color.color_DCDCDC))
            .padding(start = 15.dp, top = 6.dp, end = 15.dp, bottom = 10.dp)
            .navigationBarsPadding(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        PressableAddButton(
            modifier = Modifier
                .fillMaxWidth()
                .height(42.dp),
            onClick = onClick
        )
    }
}

@Composable
private fun PressableAddButton(modifier: Modifier = Modifier, onClick: () -> Unit) {
    val interactionSource = remember { MutableInteractionSource() }
    // Follows this source's press state, so the color switches as soon as a finger goes down and
    // returns on release or cancel.
    val isPressed by interactionSource.collectIsPressedAsState()
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(21.dp))
            // Pressed feedback is drawn through the background color instead of an indication
            .background(if (isPressed) colorResource(R.color.color_pressed) else BatteryRed)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(R.drawable.add_member),
            contentDescription = null,
            modifier = Modifier
                .padding(end = 10.dp)
                .size(15.dp)
        )
        Text(
            text = "添加其他账本成员",
            color = Color.White,
            fontSize = displayService.getFontSize(15f).sp,
            lineHeight = displayService.getFontSize(16f).sp,
            fontWeight = FontWeight.Bold
        )
    }
}


/**
 * Returns an empty list for a non-positive id or a response code other than 200. Request
 * exceptions propagate to the caller.
 */
private suspend fun fetchBatteryBookContacts(bookId: Long): List<BatteryPermissionContact> {
    if (bookId <= 0L) return emptyList()
    val res = withContext(Dispatchers.IO) {
        // The request goes out on the IO dispatcher; the result is mapped back on the calling
        // context.
        httpManager.post<Map<String, Any?>>(
            "accountBook/get/contacts",
            mapOf("bookId" to bookId, "userId" to userService.user.userId, "version" to "V2")
        )
    }
    if (res.responseCode() != 200) return emptyList()
    // Rows whose userId parses to 0, such as a missing or unparsable id, are dropped here.
    return res.extractContacts().map { it.toBatteryPermissionContact() }.filter { it.userId != 0L }
}

/**
 * Unlike the contact fetch, every non-cancellation failure here is logged and turned into an empty
 * list.
 */
private suspend fun fetchBatteryExternalMembers(bookId: Long): List<BatteryExternalMember> {
    val userId = userService.user.userId
    // Both ids must be positive; otherwise no request is made.
    if (bookId <= 0L || userId <= 0L) return emptyList()
    return try {
        val res = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "batteryReport/getPermissions",
                mapOf("userId" to userId, "bookId" to bookId)
            )
        }
        if (res.responseCode() != 200) emptyList()
        else res["data"].asRecordList()
            .map { it.toBatteryExternalMember() }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        logger.error("[BatteryPermission] getContacts2 error", e.message)
        emptyList()
    }
}

/**
 * ok is true only for code 200. The message is the response's "msg" as text, or "" when absent,
 * which callers replace with their own toast text.
 */
private suspend fun setBatteryPermission(userId: Long, bookId: Long): PermissionResult {
    val res =
        withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "accountBook/set/useBattery/permission",
                mapOf(
                    "userId" to userId,
                    "bookId" to bookId
                )
            )
        }
    return PermissionResult(res.responseCode() == 200, res["msg"].asText())
}

private suspend fun deleteBatteryPermission(userId: Long, bookId: Long): PermissionResult {
    val res =
        withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "batteryReport/deletePermission",
                mapOf(
                    "userId" to userId,
                    "bookId" to bookId
                )
            )
        }
    return PermissionResult(res.responseCode() == 200, res["msg"].asText())
}

/**
 * Contacts live under data.contacts; a missing or non-map "data" gives an empty list.
 */
private fun Map<String, Any?>.extractContacts(): List<Map<String, Any?>> {
    val data = this["data"].asMap()
    return data?.get("contacts").asRecordList()
}

// Reads "bookId" from the nested "data" map when present, otherwise from the params;
// falls back to the current book when no positive id is given.
private fun resolveBookId(params: Map<String, Any?>): Long {
    // A "data" value given as a map, JSONObject or JSON-object string wins over the top level.
    // Example: {"data": {"bookId": "15"}} gives 15, while {"bookId": 0} falls back to the current
    // book.
    val data = params["data"].asMap()
    return (data ?: params)["bookId"].asLong().takeIf { it > 0L } ?: bookService.bookId
}

private fun Map<String, Any?>.toBatteryPermissionContact(): BatteryPermissionContact {
    // Each text field falls back to its short key only when the long key is missing or not a
    // scalar. An empty string under "name" is kept, and "na" is not consulted.
    return BatteryPermissionContact(
        userId = this["userId"].asLong(),
        name = this["name"].asText(this["na"].asText()),
        nickname = this["nickname"].asText(this["nk"].asText()),
        avatarUrl = permissionAvatarUrl(),
        role = this["role"].asText(),
        roleName = this["roleName"].asText(this["rN"].asText()),
        isUseBattery = this["isUseBattery"].asBoolean(this["iUB"].asBoolean())
    )
}

private fun Map<String, Any?>.toBatteryExternalMember(): BatteryExternalMember {
    return BatteryExternalMember(
        userId = this["userId"].asLong(),
        nickname = this["nickname"].asText(),
        name = this["name"].asText(),
        avatarUrl = permissionAvatarUrl(),
        phone = this["phone"].asText()
    )
}

/**
 * Takes the first of the five keys, in this order, whose value trims to non-blank text. Maps and
 * lists under a key are skipped because asText turns them into "".
 */
private fun Map<String, Any?>.permissionAvatarUrl(): String {
    val raw = listOf(
        this["portrait"],
        this["pt"],
        this["portraitUrl"],
        this["avatar"],
        this["avatarUrl"]
    )
        .mapNotNull { it.asText().trim().takeIf(String::isNotBlank) }
        .firstOrNull()
        .orEmpty()
    return normalizePermissionAvatarUrl(raw)
}

// Relative paths are resolved against the image host; absolute URLs pass through.
private fun normalizePermissionAvatarUrl(url: String): String {
    val value = url.trim()
    if (value.isBlank()) return ""
    // One specific bare file name is mapped to a fixed absolute URL on a different path from other
    // relative names.
    if (value == "46aeda5af72f44ba818423c6cb54799a.png") {
        return "https://www.sample-host.example/common/bg/46aeda5af72f44ba818423c6cb54799a.png"
    }
    if (value.startsWith("http://") || value.startsWith("https://")) return value
    // Leading slashes are removed first, so "/a/b.png" and "a/b.png" give the same URL under the
    // image path.
    return "https://download.sample-host.example/img/${value.trimStart('/')}"
}

/**
 * Example: {"status": "200"} has no "code", so asInt falls back to status and returns 200. A
 * non-numeric "code" also falls back.
 */
private fun Map<String, Any?>.responseCode(): Int = this["code"].asInt(this["status"].asInt())

/**
 * Map keys are turned into strings. A String is parsed as a JSON object, and blank or invalid text
 * gives null.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { it.key.toString() to it.value }
        is JSONObject -> toMap()
        is String -> trim().takeIf { it.isNotBlank() }?.let {
            runCatching { JSONObject(it).toMap() }.getOrNull()
        }
        else -> null
    }
}

/**
 * Elements that do not convert to a map are dropped, not kept as empty maps. A string that is not
 * a JSON array gives an empty list.
 */
private fun Any?.asRecordList(): List<Map<String, Any?>> {
    return when (this) {
        is List<*> -> mapNotNull { it.asMap() }
        is JSONArray -> buildList {
            for (index in 0 until length()) {
                opt(index).asMap()?.let(::add)
            }
        }
        is String -> runCatching { JSONArray(this).asRecordList() }.getOrElse { emptyList() }
        else -> emptyList()
    }
}

/**
 * The linked map keeps the object's key iteration order, and nested values are converted so that
 * callers only see Kotlin maps, lists and scalars.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val output = linkedMapOf<String, Any?>()
    val iterator = keys()

    while (iterator.hasNext()) {
        val key = iterator.next()
        output[key] = normalizeJsonValue(opt(key))
    }

    return output
}

private fun normalizeJsonValue(value: Any?): Any? {
    return when (value) {
        // JSONObject.NULL becomes a real null so that the as* readers apply their fallbacks to it.
        null,
        JSONObject.NULL -> null
        is JSONObject -> value.toMap()
        is JSONArray -> buildList {
            for (index in 0 until value.length()) {
                add(normalizeJsonValue(value.opt(index)))
            }
        }
        else -> value
    }
}

/**
 * Example: 12 gives "12" and true gives "true". Maps, lists and nulls give the fallback.
 */
private fun Any?.asText(fallback: String = ""): String {
    return when (this) {
        null,
        JSONObject.NULL -> fallback
        is String -> this
        is Number,
        is Boolean -> toString()
        else -> fallback
    }
}

/**
 * "12.7" fails the long parse, parses as a double and truncates to 12. true gives 1, and
 * unparsable text gives the fallback.
 */
private fun Any?.asLong(fallback: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> trim().toLongOrNull() ?: trim().toDoubleOrNull()?.toLong() ?: fallback
        is Boolean -> if (this) 1L else 0L
        else -> fallback
    }
}

/**
 * Same rules as asLong; a number outside Int range wraps through toInt, as for any Kotlin Number.
 */
private fun Any?.asInt(fallback: Int = 0): Int {
    return when (this) {
        is Number -> toInt()
        is String -> trim().toIntOrNull() ?: trim().toDoubleOrNull()?.toInt() ?: fallback
        is Boolean -> if (this) 1 else 0
        else -> fallback
    }
}

/**
 * Only null or an unsupported type yields the fallback. Any string other than "true", "1" or "yes"
 * (trimmed, case-insensitive) is false, so " YES " is true and "no" is false without falling back.
 */
private fun Any?.asBoolean(fallback: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> when (trim().lowercase()) {
            "true",
            "1",
            "yes" -> true
            else -> false
        }
        else -> fallback
    }
}
