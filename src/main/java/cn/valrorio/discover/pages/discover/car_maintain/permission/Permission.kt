/*
 * Shows one account book's members with a toggle for the car maintenance permission, and below
 * them the external members who hold it and can be removed. On entry the book id is resolved from
 * the navigation params. Contacts are fetched and stored first; external members are fetched after
 * that and filtered against them. Tapping a book member calls the set endpoint and flips the local
 * flag on success, while tapping an external member asks for confirmation, calls the delete
 * endpoint and reloads the external list. All state sits in holders remembered by the screen and
 * passed by reference into plain helper functions, and server replies are loose maps read through
 * lenient converters.
 */
package cn.valrorio.discover.pages.discover.car_maintain.permission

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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getBookService
import cn.valrorio.discover.R
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import coil.compose.AsyncImage
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.navigationBarsPadding
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Car maintenance permission screens. The four public page entry points each forward their
// arguments to the shared MaintainPermissionScreen.

private val MaintainRed = Color(0xFFC40000)

private const val BOOKS_ROUTE = "pages/discover/books/books/books"

private val logger = Logger("MaintainPermission")

// ─── Entry composables ──────────────────────────────────────────────────────────

@Composable
fun DiscoverCarMaintainPermissionPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) { MaintainPermissionScreen(params, onBack, onNavigate) }

@Composable
fun DiscoverCarMaintainPermissionPermissionPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) { MaintainPermissionScreen(params, onBack, onNavigate) }

@Composable
fun MaintainPermissionPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) { MaintainPermissionScreen(params, onBack, onNavigate) }

@Composable
fun PermissionPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) { MaintainPermissionScreen(params, onBack, onNavigate) }

/**
 * Owns all screen state: the resolved book id, the contact and external lists, and two markers for
 * the user whose toggle or deletion is in flight. The three role groups are derived again from the
 * contact list on every recomposition, so any write to the contact state regroups the rows at
 * once. The list and the add bar only read and write these holders through the helpers below.
 */
@Composable
private fun MaintainPermissionScreen(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val scope = rememberCoroutineScope()
    // The holder is rebuilt whenever params change, and resolveBookId gives it a first value; the
    // effect below then overwrites it before loading.
    val bookId = remember(params) { mutableLongStateOf(resolveBookId(params)) }
    val contacts = remember { mutableStateOf(emptyList<MaintainPermissionContact>()) }
    val externalMembers = remember { mutableStateOf(emptyList<MaintainExternalMember>()) }
    // Passed on as the pending-toggle marker; 0 means no toggle is in flight.
    val selectedContactId = remember { mutableLongStateOf(0L) }
    // Passed on as the deleting marker for external members; 0 means no deletion is in flight.
    val selectedMemberId = remember { mutableLongStateOf(0L) }

    // Fall back to the current book when the params carry no valid book id
    LaunchedEffect(params) {
        // Keyed on params, so new params cancel a running load and start over; the load sees the
        // id written on this line.
        bookId.longValue = resolveBookId(params).takeIf { it > 0L } ?: getBookService().getBookId()
        loadContacts(
            bookIdState = bookId,
            contactsState = contacts,
            externalMembersState = externalMembers,
        )
    }

    // Keyed on Unit, so this runs once for the screen's lifetime; the result comes from
    // HideLoadingOnDispose.
    DisposableEffect(Unit) {
        HideLoadingOnDispose()
    }

    // Contacts with user id 0 are never shown. A contact whose role matches none of the four role
    // strings falls into no group and gets no row. For example, roles ["管理员", "员工", "访客"] give one
    // admin row, one staff row and nothing for the third.
    val admins = contacts.value
        .filter {
            it.userId != 0L &&
                    (it.role == "管理员" ||
                            it.role == "合伙人")
        }
    val coreStaff = contacts.value
        .filter {
            it.userId != 0L &&
                    it.role == "核心员工"
        }
    val staff = contacts.value
        .filter {
            it.userId != 0L &&
                    it.role == "员工"
        }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        NavBar(
            title = "设置出险记录查询权限",
            navBackgroundColor = colorResource(R.color.color_FFFFFF),
            titleColor = colorResource(R.color.color_000000),
            backIconColor = colorResource(R.color.color_000000),
            onBackClick = onBack,
        )
        // weight(1f) gives the list all the height left under the NavBar. The add bar is drawn
        // over the bottom of this same box rather than below it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.TopStart,
        ) {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colorResource(R.color.color_F0F0F0)),
                horizontalAlignment = Alignment.Start,
            ) {
                // The arguments match the parameters by position. selectedContactId becomes the
                // pending-toggle marker and selectedMemberId becomes the deleting marker.
                buildContactList(
                    admins,
                    coreStaff,
                    staff,
                    scope,
                    bookId,
                    selectedContactId,
                    contacts,
                    externalMembers,
                    selectedMemberId,
                    this
                )
            }
            // Aligned to the bottom of the box, so it overlays the list; the list's trailing
            // spacer item keeps the last row reachable.
            AddExternalMemberBar(modifier = Modifier.align(Alignment.BottomCenter)) {
                maintainPermissionAddClick(onNavigate, contacts, externalMembers)
            }
        }
    }
}


/**
 * Thin readers and writers over the state holders, so the loading and action helpers never touch
 * .value or .longValue directly.
 */
private fun bookId(state: MutableLongState): Long = state.longValue

private fun contacts(state: MutableState<List<MaintainPermissionContact>>): List<MaintainPermissionContact> = state.value

private fun externalMembers(state: MutableState<List<MaintainExternalMember>>): List<MaintainExternalMember> = state.value

private fun pendingModifyUserId(state: MutableLongState): Long = state.longValue

private fun setPendingModifyUserId(state: MutableLongState, userId: Long) {
    state.longValue = userId
}

private fun setContacts(state: MutableState<List<MaintainPermissionContact>>, list: List<MaintainPermissionContact>) {
    state.value = list
}

private fun setExternalMembers(state: MutableState<List<MaintainExternalMember>>, list: List<MaintainExternalMember>) {
    state.value = list
}

private fun currentUserId(state: MutableLongState): Long = state.longValue

/**
 * Builds a new list in which every contact with a matching userId gets the new flag, and assigns
 * it even if nothing matched. A new list instance is what makes Compose see the change.
 */
private fun updateContact(
    state: MutableState<List<MaintainPermissionContact>>,
    userId: Long,
    isUseMaintain: Boolean,
) {
    setContacts(
        state = state,
        list = contacts(state).map { contact ->
            if (contact.userId == userId) {
                contact.copy(isUseMaintain = isUseMaintain)
            } else {
                contact
            }
        },
    )
}

/**
 * Does nothing, and shows no loading, while the book id is 0 or below. Contacts are stored before
 * the external fetch because that fetch filters by the stored contacts. Every path hides the
 * loading indicator. Cancellation is rethrown so the effect can stop, and any other error clears
 * only the external list, leaving the contacts as they were.
 */
private suspend fun loadContacts(
    bookIdState: MutableLongState,
    contactsState: MutableState<List<MaintainPermissionContact>>,
    externalMembersState: MutableState<List<MaintainExternalMember>>,
) {
    if (bookId(bookIdState) <= 0) return
    Uni.showLoading("加载中...")
    try {
        val contactList = fetchMaintainBookContacts(bookId = bookId(bookIdState))
        setContacts(
            state = contactsState,
            list = contactList,
        )
        loadExternalMembers(
            bookIdState = bookIdState,
            contactsState = contactsState,
            externalMembersState = externalMembersState,
        )
        Uni.hideLoading()
    } catch (e: CancellationException) {
        Uni.hideLoading()
        throw e
    } catch (e: Exception) {
        logger.error("[MaintainPermission] initContacts error", e.message)
        Uni.hideLoading()
        setExternalMembers(
            state = externalMembersState,
            list = emptyList(),
        )
    }
}

/**
 * Reads the contact state at call time. Both the initial load and the reload after a deletion
 * therefore filter against whatever contacts are current.
 */
private suspend fun loadExternalMembers(
    bookIdState: MutableLongState,
    contactsState: MutableState<List<MaintainPermissionContact>>,
    externalMembersState: MutableState<List<MaintainExternalMember>>,
) {
    val members = fetchMaintainExternalMembers(bookId = bookId(bookIdState))
    setExternalMembers(
        state = externalMembersState,
        list = normalizeExternalMembers(members, contacts(contactsState)),
    )
}

/**
 * Called from a row click. It guards and marks the user synchronously, then does the network work
 * in the screen's scope, so leaving the screen cancels it.
 */
internal fun onModify(
    scope: CoroutineScope,
    pendingModifyUserIdState: MutableLongState,
    bookIdState: MutableLongState,
    contactsState: MutableState<List<MaintainPermissionContact>>,
    contact: MaintainPermissionContact,
) {
    // Contacts for which isManager() returns true get a toast and never reach the request or the
    // pending marker.
    if (contact.isManager()) {
        Uni.showToast("账本创建人不可关闭")
        return
    }
    val userId = contact.userId
    // Ignore invalid users and repeated taps while this user's change is still pending.
    if (userId <= 0 || pendingModifyUserId(pendingModifyUserIdState) == userId) return

    setPendingModifyUserId(pendingModifyUserIdState, userId)
    scope.launch {
        Uni.showLoading("正在修改")
        try {
            try {
                // The request carries no target value. On success the local flag is set to the
                // opposite of the contact captured when the row was built.
                val result = setMaintainPermission(userId = userId, bookId = bookId(bookIdState))
                Uni.hideLoading()
                if (result.ok) {
                    val nextValue = !contact.isUseMaintain
                    updateContact(
                        state = contactsState,
                        userId = userId,
                        isUseMaintain = nextValue,
                    )
                    Uni.showToast(if (nextValue) "已开启权限" else "已关闭权限")
                } else {
                    // A blank server message is replaced by the local failure text.
                    Uni.showToast(result.message.ifBlank { "修改失败，请重试" })
                }
            } catch (e: CancellationException) {
                Uni.hideLoading()
                throw e
            } catch (e: Exception) {
                logger.error("[MaintainPermission] onModify error", e.message)
                Uni.hideLoading()
                Uni.showToast("网络异常，请稍后再试")
            }
        } finally {
            // This clears the marker, even on error or cancellation, so the same user can be
            // tapped again; a change started later for another user keeps its own id. Zero works
            // as "none" because user ids of zero or below are rejected above.
            if (pendingModifyUserId(pendingModifyUserIdState) == userId) {
                setPendingModifyUserId(pendingModifyUserIdState, 0)
            }
        }
    }
}


/**
 * Same guard-then-launch pattern as onModify. The deleting marker is cleared in finally on every
 * outcome, without checking which user it holds.
 */
private fun maintainPermissionScreenDeleteMember(
    scope: CoroutineScope,
    deletingUserId: MutableLongState,
    bookId: MutableLongState,
    partners: MutableState<List<MaintainPermissionContact>>,
    external: MutableState<List<MaintainExternalMember>>,
    member: MaintainExternalMember,
) {
    if (member.userId <= 0 || deletingUserId.longValue == member.userId) return
    deletingUserId.longValue = member.userId
    scope.launch {
        Uni.showLoading()
        try {
            val result = deleteMaintainPermission(
                userId = member.userId,
                bookId = bookId.longValue,
            )
            Uni.hideLoading()
            if (result.ok) {
                Uni.showToast("删除成功")
                // Reloads only the external list. Its fetch catches its own errors, so a failed
                // reload leaves an empty list instead of a network toast.
                loadExternalMembers(
                    bookId,
                    partners,
                    external,
                )
            } else {
                Uni.showToast(result.message.ifBlank { "删除失败" })
            }
        } catch (e: CancellationException) {
            Uni.hideLoading()
            throw e
        } catch (e: Exception) {
            logger.error("[MaintainPermission] onDelete error", e.message)
            Uni.hideLoading()
            Uni.showToast("网络异常，请稍后再试")
        } finally {
            deletingUserId.longValue = 0L
        }
    }
}

/**
 * The request runs only when the user confirms the modal; cancelling leaves state and markers
 * untouched.
 */
internal fun maintainPermissionScreenOpenDeleteAlert(
    scope: CoroutineScope,
    deletingUserId: MutableLongState,
    bookId: MutableLongState,
    partners: MutableState<List<MaintainPermissionContact>>,
    external: MutableState<List<MaintainExternalMember>>,
    member: MaintainExternalMember,
) {
    Uni.showModal(
        title = "提示",
        content = "确定删除此账本外成员吗？",
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定",
    ) { result ->
        if (result.confirm) {
            maintainPermissionScreenDeleteMember(
                scope = scope,
                deletingUserId = deletingUserId,
                bookId = bookId,
                partners = partners,
                external = external,
                member = member,
            )
        }
    }
}

private fun maintainPermissionScreenOnAdd(
    navigate: (String, Map<String, Any?>) -> Unit,
    partners: MutableState<List<MaintainPermissionContact>>,
    external: MutableState<List<MaintainExternalMember>>,
) {
    // Collects ids already on the screen so the picker can hide them. For example, contacts [5, 0,
    // 7] and external [7, 9] give [5, 7, 9].
    val excludeIds = (
        partners.value.map { it.userId } +
            external.value.map { it.userId }
        )
        .filter { it > 0 }
        .distinct()
    navigate(
        "pages/discover/books/books/books",
        mapOf(
            "type" to "contacts",
            "excludeIds" to excludeIds,
            "scene" to "car_maintain",
        ),
    )
}

// The list: the three role groups of book members, then the external members and a bottom spacer
// that keeps the last row clear of the add bar.
private fun buildContactList(
    partnerContacts: List<MaintainPermissionContact>,
    coreContacts: List<MaintainPermissionContact>,
    staffContacts: List<MaintainPermissionContact>,
    scope: CoroutineScope,
    bookIdState: MutableLongState,
    pendingModifyUserIdState: MutableLongState,
    contactsState: MutableState<List<MaintainPermissionContact>>,
    externalMembersState: MutableState<List<MaintainExternalMember>>,
    deletingUserIdState: MutableLongState,
    lazyListScope: LazyListScope,
) = with(lazyListScope) {
    // Each key holds the user id, the group and the current flag, so toggling a contact changes
    // its key. The item and its remembered action are then rebuilt with the updated contact, and
    // the next tap flips from the new value.
    items(partnerContacts, key = { "${it.userId}_partner_${it.isUseMaintain}" }) { contact ->
        MaintainPermissionContactRow(contact, remember(scope, bookIdState, contact) { ModifyContactAction2(scope, pendingModifyUserIdState, bookIdState, contactsState, contact) })
    }
    items(coreContacts, key = { "${it.userId}_core_${it.isUseMaintain}" }) { contact ->
        MaintainPermissionContactRow(contact, remember(scope, bookIdState, contact) { ModifyContactAction4(scope, pendingModifyUserIdState, bookIdState, contactsState, contact) })
    }
    items(staffContacts, key = { "${it.userId}_staff_${it.isUseMaintain}" }) { contact ->
        MaintainPermissionContactRow(contact, remember(scope, bookIdState, contact) { ModifyContactAction6(scope, pendingModifyUserIdState, bookIdState, contactsState, contact) })
    }
    // The header item is added only when external members exist; their rows follow under their own
    // keys.
    if (externalMembersState.value.isNotEmpty()) {
        item(key = "external_title", content = ComposableSingletonsPermission.lambda1263705557)
    }
    // Keys here rely on normalizeExternalMembers having dropped repeated user ids, since a lazy
    // list rejects duplicate keys.
    items(externalMembersState.value, key = { "${it.userId}_external" }) { member ->
        MaintainExternalMemberRow(member, remember(scope, bookIdState, member) { OpenDeleteAlertAction8(scope, deletingUserIdState, bookIdState, contactsState, externalMembersState, member) })
    }
    // Always added last, even for an empty list, so content never ends under the overlaid add bar.
    item(key = "bottom_space", content = ComposableSingletonsPermission.lambda1152298512)
}

/**
 * Forwards the add-bar click to maintainPermissionScreenOnAdd unchanged.
 */
internal fun maintainPermissionAddClick(
    navigate: (String, Map<String, Any?>) -> Unit,
    partners: androidx.compose.runtime.MutableState<List<MaintainPermissionContact>>,
    external: androidx.compose.runtime.MutableState<List<MaintainExternalMember>>,
) {
    maintainPermissionScreenOnAdd(
        navigate = navigate,
        partners = partners,
        external = external,
    )
}

// Row for one maintenance contact: avatar, name and toggle, tappable, followed by a divider.
@Composable
internal fun MaintainPermissionContactRow(contact: MaintainPermissionContact, onClick: () -> Unit) {
    // The outer row spans the full width and paints it white. The inner row takes 92% of the
    // width, centred, and only it is clickable. The divider after the row spans the full width.
    Row(
        modifier =
            Modifier.fillMaxWidth()
                .background(colorResource(id = R.color.color_FFFFFF)),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
    ) {
        Row(
            modifier =
                Modifier.fillMaxWidth(fraction = 0.92f)
                    .height(50.dp)
                    .background(colorResource(id = R.color.color_FFFFFF))
                    .clickable { onClick() },
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PermissionAvatar(contact.portrait)
                // Fixed at 175 dp and one line, so long names end in an ellipsis instead of
                // pushing the toggle out. Font sizes pass through the display service's scaling.
                Text(
                    text = contact.getDisplayName(),
                    modifier = Modifier.padding(start = 10.dp).width(175.dp),
                    color = colorResource(id = R.color.color_000000),
                    fontSize = getDisplayService().getFontSize(16f).sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Start,
                    lineHeight = getDisplayService().getFontSize(17f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            // Shows the flag only and has no click of its own; a tap anywhere in the inner row
            // triggers the toggle.
            PermissionToggle(contact.isUseMaintain)
        }
    }
    HorizontalDivider(thickness = 0.5f.dp, color = colorResource(id = R.color.color_DCDCDC))
}

// 外部成员行
@Composable
fun MaintainExternalMemberRow(
    member: MaintainExternalMember,
    onClick: () -> Unit
) {
    // The whole inner row carries the click that opens the delete confirmation. The delete button
    // inside it has no handler of its own.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF)),
        horizontalArrangement = Arrangement.Center
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .height(50.dp)
                .background(colorResource(id = R.color.color_FFFFFF))
                .clickable(onClick = onClick),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                PermissionAvatar(member.getAvatar())
                Column(
                    modifier = Modifier
                        .padding(start = 10.dp)
                        .width(175.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = member.getDisplayName(),
                        color = colorResource(id = R.color.color_000000),
                        fontSize = getDisplayService().getFontSize(16f).sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = getDisplayService().getFontSize(17f).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    // The second line shows the phone text as received, so a member without a
                    // phone gets an empty line.
                    Text(
                        text = member.phone,
                        modifier = Modifier.padding(top = 2.5.dp),
                        color = colorResource(id = R.color.color_A9A9A9),
                        fontSize = getDisplayService().getFontSize(12f).sp,
                        lineHeight = getDisplayService().getFontSize(13f).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }
            DeleteMemberButton()
        }
    }
    HorizontalDivider(
        thickness = 0.5.dp,
        color = colorResource(id = R.color.color_DCDCDC)
    )
}

// Member-list widgets of the car maintenance permission screen: an avatar,
// a toggle switch, a delete button and a header for other members.

@Composable
private fun PermissionAvatar(url: String) {
    // A blank url becomes a null model, which makes AsyncImage show the fallback painter. The same
    // default portrait is also used while loading and on a load error.
    AsyncImage(
        model = url.takeIf { !it.isBlank() },
        contentDescription = null,
        modifier = Modifier
            .size(40.dp)
            .clip(CircleShape)
            .border(0.5.dp, colorResource(id = R.color.color_DCDCDC), CircleShape)
            .background(colorResource(id = R.color.color_F0F0F0)),
        placeholder = painterResource(id = R.drawable.default_portrait),
        error = painterResource(id = R.drawable.default_portrait),
        fallback = painterResource(id = R.drawable.default_portrait),
        contentScale = ContentScale.Crop,
    )
}

@Composable
private fun PermissionToggle(checked: Boolean) {
    androidx.compose.foundation.layout.Row(
        modifier = Modifier
            .width(50.dp)
            .padding(end = 20.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // toggle2 is drawn for true and toggle1 for false.
        Image(
            painter = painterResource(
                id = if (checked) R.drawable.toggle2 else R.drawable.toggle1
            ),
            contentDescription = null,
            modifier = Modifier.size(width = 37.5.dp, height = 22.5.dp)
        )
    }
}

@Composable
private fun DeleteMemberButton() {
    androidx.compose.foundation.layout.Row(
        modifier = Modifier
            .padding(end = 20.dp)
            .width(90.dp)
            .height(30.dp)
            .border(
                width = 1.dp,
                color = colorResource(id = R.color.color_000000),
                shape = RoundedCornerShape(20.dp)
            ),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        androidx.compose.material3.Text(
            text = "删除成员",
            color = colorResource(id = R.color.color_000000),
            fontSize = getDisplayService().getFontSize(14f).sp,
            lineHeight = getDisplayService().getFontSize(15f).sp,
        )
    }
}

@Composable
fun ExternalMemberHeader() {
    androidx.compose.foundation.layout.Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(27.5.dp)
            .background(colorResource(id = R.color.color_F0F0F0)),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        androidx.compose.material3.Text(
            text = "以下是其他账本成员",
            color = colorResource(id = R.color.color_A9A9A9),
            fontSize = getDisplayService().getFontSize(13f).sp,
            lineHeight = getDisplayService().getFontSize(14f).sp,
        )
    }
}

/**
 * Background color of the add-member button while it is not pressed.
 */

@Composable
private fun AddExternalMemberBar(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // navigationBarsPadding comes after the fixed padding, so the system inset is added inside the
    // bar's white background.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .border(width = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
            .padding(start = 15.dp, end = 15.dp, top = 6.dp, bottom = 10.dp)
            .navigationBarsPadding(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PressableAddButton(
            modifier = Modifier
                .fillMaxWidth()
                .height(42.dp),
            onClick = onClick,
        )
    }
}

@Composable
private fun PressableAddButton(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Pressed state comes from the same interaction source given to clickable below. With the
    // indication set to null, this colour swap is the only press feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val backgroundColor =
        when (isPressed) {
            true -> colorResource(R.color.color_pressed)
            false -> MaintainRed
        }
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(21.dp))
            .background(backgroundColor)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(R.drawable.add_member),
            contentDescription = null,
            modifier = Modifier
                .padding(end = 10.dp)
                .size(15.dp),
        )
        Text(
            text = "添加其他账本成员",
            color = Color.White,
            fontSize = getDisplayService().getFontSize(15f).sp,
            fontWeight = FontWeight.Bold,
            lineHeight = getDisplayService().getFontSize(16f).sp,
        )
    }
}


/**
 * Returns an empty list when the book id is 0 or below or the reply code is not 200. Network and
 * parse errors are not caught here, so they reach the catch in loadContacts. Contacts whose parsed
 * user id is 0 are dropped.
 */
private suspend fun fetchMaintainBookContacts(bookId: Long): List<MaintainPermissionContact> {
  if (bookId <= 0) return emptyList()
  val resp = withContext(Dispatchers.IO) {
    httpManager.post<Map<String, Any?>>("accountBook/get/contacts", mapOf(
      "bookId" to bookId,
      "userId" to userService.getUser().userId,
      "version" to "V2"
    ))
  }
  if (resp.responseCode() != 200) return emptyList()
  return resp.extractContacts()
    .map { it.toMaintainPermissionContact() }
    .filter { it.userId != 0L }
}

/**
 * Also returns an empty list when the current user's id is 0 or below. Unlike the contact fetch,
 * this one catches its own errors and returns an empty list, rethrowing only cancellation.
 */
private suspend fun fetchMaintainExternalMembers(bookId: Long): List<MaintainExternalMember> {
  val meId = userService.getUser().userId
  if (bookId <= 0 || meId <= 0) return emptyList()
  return try {
    val resp = withContext(Dispatchers.IO) {
      httpManager.post<Map<String, Any?>>("carMaintain/get/permissions", mapOf(
        "userId" to meId,
        "bookId" to bookId
      ))
    }
    if (resp.responseCode() != 200) return emptyList()
    // "data" may arrive as a list, a JSONArray or JSON text; anything else gives an empty list.
    resp["data"].asRecordList().map { it.toMaintainExternalMember() }
  } catch (e: CancellationException) {
    throw e
  } catch (e: Exception) {
    logger.error("[MaintainPermission] getContacts2 error", e.message)
    emptyList()
  }
}

// Keeps members with a positive id that are not already contacts, dropping duplicates.
private fun normalizeExternalMembers(
  members: List<MaintainExternalMember>,
  contacts: List<MaintainPermissionContact>
): List<MaintainExternalMember> {
  // The filter checks seen.add last, so only members that pass the first two tests are recorded.
  // For example, contacts [3, 5] and members [5, 8, 8, 0, 9] give [8, 9].
  val contactIds = contacts.map { it.userId }.filter { it > 0 }.toSet()
  val seen = mutableSetOf<Long>()
  return members.filter {
    it.userId > 0 && !contactIds.contains(it.userId) && seen.add(it.userId)
  }
}

/**
 * ok is true only for a code of 200; the message is "msg" as text, or "" when missing.
 */
private suspend fun setMaintainPermission(userId: Long, bookId: Long): PermissionResult {
  val resp = withContext(Dispatchers.IO) {
    httpManager.post<Map<String, Any?>>("accountBook/set/useMaintain/permission", mapOf(
      "userId" to userId,
      "bookId" to bookId
    ))
  }
  return PermissionResult(resp.responseCode() == 200, resp.asText("msg"))
}

private suspend fun deleteMaintainPermission(userId: Long, bookId: Long): PermissionResult {
  val resp = withContext(Dispatchers.IO) {
    httpManager.post<Map<String, Any?>>("carMaintain/delete/permission", mapOf(
      "userId" to userId,
      "bookId" to bookId
    ))
  }
  return PermissionResult(resp.responseCode() == 200, resp.asText("msg"))
}

// Helpers for the permission screen: reading loosely typed map and JSON values
// and turning them into contact and member records.

private fun resolveBookId(params: Map<String, Any?>): Long {
    // A nested "data" or "params" map, when present, replaces the top-level map.
    val nested = params.asMap("data") ?: params.asMap("params")
    // When a nested map exists, only it is searched, and a top-level bookId is ignored. For
    // example, {"data": {"bookId": "12"}} gives 12, while {"data": {}, "bookId": 4} falls back to
    // the book service. A "data" value holding JSON text also counts as nested.
    val source = nested ?: params
    return source.asLong("bookId").takeIf { it > 0L }
        ?: getBookService().getBookId()
}

/**
 * Reads data.contacts; a missing or unparseable part gives an empty list.
 */
private fun Map<String, Any?>.extractContacts(): List<Map<String, Any?>> {
    val data = asMap("data")
    return data?.asRecordList("contacts").orEmpty()
}

/**
 * Each field tries the long key and falls back to the short one only when the long key is missing
 * or not a scalar. So {"name": "", "na": "Li"} gives an empty name, and {"na": "Li"} gives "Li".
 */
private fun Map<String, Any?>.toMaintainPermissionContact(): MaintainPermissionContact {
    return MaintainPermissionContact(
        userId = asLong("userId"),
        name = asText("name", asText("na")),
        nickname = asText("nickname", asText("nk")),
        portrait = permissionAvatarUrl(),
        role = asText("role"),
        roleName = asText("roleName", asText("rN")),
        isUseMaintain = asBoolean("isUseMaintain", asBoolean("iUM"))
    )
}

private fun Map<String, Any?>.toMaintainExternalMember(): MaintainExternalMember {
    return MaintainExternalMember(
        userId = asLong("userId"),
        nickname = asText("nickname"),
        name = asText("name"),
        portraitUrl = permissionAvatarUrl(),
        phone = asText("phone")
    )
}

/**
 * Takes the first key in this order whose trimmed text is not blank. For example, a blank
 * "portrait" with "avatar" set to "x.png" uses "x.png".
 */
private fun Map<String, Any?>.permissionAvatarUrl(): String {
    val rawAvatar = listOf("portrait", "pt", "portraitUrl", "avatar", "avatarUrl")
        .asSequence()
        .map { key -> asText(key).trim() }
        .firstOrNull { it.isNotBlank() }
        .orEmpty()
    return normalizePermissionAvatarUrl(rawAvatar)
}

private fun normalizePermissionAvatarUrl(url: String): String {
    val value = url.trim()
    if (value.isBlank()) return ""
    if (value == "46aeda5af72f44ba818423c6cb54799a.png") {
        return "https://www.autoledger.example/common/bg/46aeda5af72f44ba818423c6cb54799a.png"
    }
    if (value.startsWith("http://") || value.startsWith("https://")) return value
    return "https://download.autoledger.example/img/" + value.trimStart('/')
}

/**
 * "code" is used when it reads as a number, otherwise "status", otherwise 0. For example,
 * {"status": "200"} gives 200, and a reply with neither key counts as a failure.
 */
private fun Map<String, Any?>.responseCode(): Int = asInt("code", asInt("status"))

private fun Map<String, Any?>.asMap(key: String): Map<String, Any?>? = this[key].asMap()

/**
 * Map keys are turned into strings with toString. A string is parsed as a JSON object, and blank
 * or invalid text gives null.
 */
private fun Any?.asMap(): Map<String, Any?>? = when (this) {
    is Map<*, *> -> entries.associate { it.key.toString() to it.value }
    is JSONObject -> toMap()
    is String -> {
        val text = trim()
        if (text.isBlank()) null else text.runCatching { JSONObject(this).toMap() }.getOrNull()
    }
    else -> null
}

private fun Map<String, Any?>.asRecordList(key: String): List<Map<String, Any?>> = this[key].asRecordList()

/**
 * Elements that do not convert to a map are dropped. Text is parsed as a JSONArray, and invalid
 * text gives an empty list.
 */
private fun Any?.asRecordList(): List<Map<String, Any?>> = when (this) {
    is List<*> -> mapNotNull { it.asMap() }
    is JSONArray -> buildList {
        for (index in 0 until length()) {
            opt(index).asMap()?.let(::add)
        }
    }
    is String -> runCatching { JSONArray(this).asRecordList() }.getOrDefault(emptyList())
    else -> emptyList()
}

/**
 * Values are converted recursively and kept in the order keys() yields them.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        result[key] = normalizeJsonValue(opt(key))
    }
    return result
}

/**
 * JSONObject.NULL becomes null, and nested arrays become plain lists. The List branch of
 * asRecordList can read those lists later.
 */
private fun normalizeJsonValue(value: Any?): Any? = when (value) {
    null, JSONObject.NULL -> null
    is JSONObject -> value.toMap()
    is JSONArray -> buildList {
        for (index in 0 until value.length()) {
            add(normalizeJsonValue(value.opt(index)))
        }
    }
    else -> value
}

/**
 * Numbers and booleans become their text, for example 12 gives "12" and true gives "true". Maps,
 * lists and null give the default.
 */
private fun Map<String, Any?>.asText(key: String, defaultValue: String = ""): String = when (val value = this[key]) {
    null, JSONObject.NULL -> defaultValue
    is String -> value
    is Number, is Boolean -> value.toString()
    else -> defaultValue
}

private fun Map<String, Any?>.asLong(key: String, defaultValue: Long = 0L): Long = this[key].asLong(defaultValue)

/**
 * Numeric text that is not a whole number goes through Double and is cut toward zero, so "12.7"
 * gives 12. Booleans give 1 or 0, and unparseable text gives the default.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long = when (this) {
    is Number -> toLong()
    is String -> trim().toLongOrNull() ?: trim().toDoubleOrNull()?.toLong() ?: defaultValue
    is Boolean -> if (this) 1L else 0L
    else -> defaultValue
}

private fun Map<String, Any?>.asInt(key: String, defaultValue: Int = 0): Int = this[key].asInt(defaultValue)

/**
 * Parses like asLong but narrows to Int through toInt; "200" and 200.0 both give 200.
 */
private fun Any?.asInt(defaultValue: Int = 0): Int = when (this) {
    is Number -> toInt()
    is String -> trim().toIntOrNull() ?: trim().toDoubleOrNull()?.toInt() ?: defaultValue
    is Boolean -> if (this) 1 else 0
    else -> defaultValue
}

private fun Map<String, Any?>.asBoolean(key: String, defaultValue: Boolean = false): Boolean = this[key].asBoolean(defaultValue)

/**
 * Any string decides the result: only "true", "1" and "yes" in any case are true, so "no" and ""
 * give false rather than the default. Numbers go through toInt, so 0.5 is false. Only null and
 * other types fall back to the default.
 */
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean = when (this) {
    is Boolean -> this
    is Number -> toInt() != 0
    is String -> trim().lowercase() in setOf("true", "1", "yes")
    else -> defaultValue
}
