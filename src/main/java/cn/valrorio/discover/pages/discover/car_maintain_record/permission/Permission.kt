/*
 * Renders a screen where the user turns a per-contact permission to view maintenance records on or
 * off for one account book, and removes or adds members from outside the book. The book id comes
 * from the navigation params or the book service, then loadContacts fetches book contacts and
 * external members into Compose state. The screen splits the contacts by role into three lists for
 * a LazyColumn. A tap on a row goes through onModify or through the delete confirm flow. Each of
 * these is guarded by a Long state holding the user id in flight (0 when idle) and updates the
 * shared lists after the server replies.
 */
package cn.valrorio.discover.pages.discover.car_maintain_record.permission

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
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.bookService
import cn.valrorio.discover.R
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.lazy.LazyListScope
import cn.valrorio.common.utils.UniShowModalResult
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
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
import androidx.compose.runtime.getValue
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import cn.valrorio.common.services.getBookService
import org.json.JSONArray
import org.json.JSONObject

private const val BOOKS_ROUTE = "pages/discover/books/books/books"
private val MaintainRecordRed = Color(0xFFC40000)
/**
 * Shared by loadContacts, onModify, deleteMember and fetchMaintainRecordExternalMembers, which log
 * only the exception message on failure.
 */
private val logger = Logger("CarMaintainRecordPermission")

/**
 * Four public entry points with one signature all forward to CarMaintainRecordPermissionScreen, so
 * a route bound to any of these names gets the same screen; changing the screen's parameters means
 * changing all four.
 */
@Composable
fun DiscoverCarMaintainRecordPermissionPage(params: Map<String, Any?> = emptyMap(), onBack: () -> Unit = {}, onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }) = CarMaintainRecordPermissionScreen(params, onBack, onNavigate)

@Composable
fun DiscoverCarMaintainRecordPermissionPermissionPage(params: Map<String, Any?> = emptyMap(), onBack: () -> Unit = {}, onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }) = CarMaintainRecordPermissionScreen(params, onBack, onNavigate)

@Composable
fun CarMaintainRecordPermissionPage(params: Map<String, Any?> = emptyMap(), onBack: () -> Unit = {}, onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }) = CarMaintainRecordPermissionScreen(params, onBack, onNavigate)

@Composable
fun PermissionPage(params: Map<String, Any?> = emptyMap(), onBack: () -> Unit = {}, onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }) = CarMaintainRecordPermissionScreen(params, onBack, onNavigate)

@Composable
private fun CarMaintainRecordPermissionScreen(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (route: String, params: Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Coroutines launched by row taps run in this composition's scope and are cancelled when the
    // screen leaves, which is why each launch hides the loading indicator and then rethrows
    // CancellationException.
    val scope = rememberCoroutineScope()
    // Read synchronously so the first frame already has an id; keyed on params, so new params
    // recreate the state, and the LaunchedEffect below then applies a second fallback.
    val bookId = remember(params) { mutableLongStateOf(resolveBookId(params)) }
    val contacts = remember { mutableStateOf<List<MaintainRecordPermissionContact>>(emptyList()) }
    val externalMembers = remember { mutableStateOf<List<MaintainRecordExternalMember>>(emptyList()) }
    // Passed down as the in-flight id for toggle requests (onModify's pendingModifyUserId); 0
    // means no toggle is running.
    val selectedId = remember { mutableLongStateOf(0L) }
    // Passed down as the in-flight id for external member deletion; 0 means no delete is running.
    val pendingId = remember { mutableLongStateOf(0L) }

    LaunchedEffect(params) {
        // Fall back to the current book when the params carry no usable id
        val resolved = resolveBookId(params)
        // resolveBookId already falls back to the book service's bookId, so this branch matters
        // only when that also yields 0 or less; loadContacts then returns early if the id is still
        // not positive.
        bookId.longValue = if (resolved > 0L) resolved else bookService.getBookId()
        loadContacts(bookId, contacts, externalMembers)
    }
    // Keyed on Unit, so it is set up once per entry; the helper's return value is the dispose
    // handle that runs when the screen leaves composition.
    DisposableEffect(Unit) {
        HideLoadingOnDispose()
    }

    // Group contacts by role; entries without a user id are skipped
    val managers = contacts.value.filter { it.userId != 0L && (it.role == "管理员" || it.role == "合伙人") }
    val coreStaff = contacts.value.filter { it.userId != 0L && it.role == "核心员工" }
    val staff = contacts.value.filter { it.userId != 0L && it.role == "员工" }

    Column(
        modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        NavBar(
            title = "设置维保记录查询权限",
            navBackgroundColor = colorResource(R.color.color_FFFFFF),
            titleColor = colorResource(R.color.color_000000),
            backIconColor = colorResource(R.color.color_000000),
            onBackClick = onBack
        )
        // The Box takes all height left under NavBar; the add bar is aligned to its bottom on top
        // of the list rather than taking its own slot in the Column.
        Box(
            modifier = Modifier.fillMaxWidth().weight(1f)
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0)),
                horizontalAlignment = Alignment.Start
            ) {
                // The LazyListScope is passed as the last argument, so the item-building code
                // lives in a plain function outside the lambda.
                populateLazyColumn(
                    managers,
                    coreStaff,
                    staff,
                    scope,
                    bookId,
                    selectedId,
                    contacts,
                    externalMembers,
                    pendingId,
                    this,
                )
            }
            // onAddClicked reads contacts and external members at click time, so the excluded ids
            // reflect the latest loaded state.
            AddExternalMemberBar(
                modifier = Modifier.align(Alignment.BottomCenter),
                onClick = { onAddClicked(onNavigate, contacts, externalMembers) }
            )
        }
    }
}


/**
 * Thin getters and setters over Compose state; the rest of the file reads and writes state through
 * them, and the writes still trigger recomposition of readers.
 */
private fun longValueOf(state: MutableLongState): Long = state.longValue
private fun contactsOf(state: MutableState<List<MaintainRecordPermissionContact>>): List<MaintainRecordPermissionContact> =
    state.value
private fun externalMembersOf(state: MutableState<List<MaintainRecordExternalMember>>): List<MaintainRecordExternalMember> =
    state.value
private fun pendingModifyUserIdOf(state: MutableLongState): Long = state.longValue
private fun bookIdOf(state: MutableLongState): Long = state.longValue
private fun deletingUserIdOf(state: MutableLongState): Long = state.longValue
private fun setContacts(state: MutableState<List<MaintainRecordPermissionContact>>, value: List<MaintainRecordPermissionContact>) {
    state.value = value
}
private fun setExternalMembers(state: MutableState<List<MaintainRecordExternalMember>>, value: List<MaintainRecordExternalMember>) {
    state.value = value
}
private fun setPendingModifyUserId(state: MutableLongState, value: Long) {
    state.longValue = value
}
private fun setDeletingUserId(state: MutableLongState, value: Long) {
    state.longValue = value
}

/**
 * Builds a new list where each item with a matching userId is replaced by a copy carrying the new
 * flag; assigning a new list is what makes Compose see the change. Example: [(5,false),(7,false)]
 * with userId 7 and true gives [(5,false),(7,true)].
 */
private fun updateContact(
    state: MutableState<List<MaintainRecordPermissionContact>>,
    userId: Long,
    useMaintainRecord: Boolean,
) {
    val contacts = contactsOf(state)
    setContacts(
        state,
        contacts.map { item ->
            if (item.userId == userId) {
                item.copy(isUseMaintainRecord = useMaintainRecord)
            } else {
                item
            }
        },
    )
}

/**
 * Writes whatever the fetch returns, including an empty list on failure, since
 * fetchMaintainRecordExternalMembers catches its own non-cancellation errors.
 */
private suspend fun loadExternalMembers(
    bookId: MutableLongState,
    externalMembers: MutableState<List<MaintainRecordExternalMember>>,
) {
    val members = fetchMaintainRecordExternalMembers(bookIdOf(bookId))
    setExternalMembers(externalMembers, members)
}

private suspend fun loadContacts(
    bookId: MutableLongState,
    contacts: MutableState<List<MaintainRecordPermissionContact>>,
    externalMembers: MutableState<List<MaintainRecordExternalMember>>,
) {
    // With no positive book id there is no request and no loading indicator, and both lists keep
    // their current values.
    if (bookIdOf(bookId) <= 0L) return
    Uni.showLoading("加载中...")
    try {
        val currentBookId = bookIdOf(bookId)
        // Errors from this request reach the catch below, because fetchMaintainRecordBookContacts
        // has no try of its own.
        val rows = fetchMaintainRecordBookContacts(currentBookId)
        setContacts(contacts, rows)
        // Runs only after contacts are set; external members load one after the other under the
        // same loading indicator.
        loadExternalMembers(bookId, externalMembers)
        // hideLoading is called separately on each path rather than in a finally block, so any new
        // exit path needs its own call.
        Uni.hideLoading()
    } catch (error: CancellationException) {
        Uni.hideLoading()
        // Rethrown so cancellation reaches the coroutine instead of being treated as an ordinary
        // failure.
        throw error
    } catch (error: Exception) {
        logger.error("[CarMaintainRecordPermission] initContacts error", error.message)
        Uni.hideLoading()
        // On failure the external members are cleared, but the contacts keep whatever was set
        // before the error.
        setExternalMembers(externalMembers, emptyList())
    }
}

/**
 * Sends one toggle request for a contact and flips its flag locally when the response code is 200.
 * The new value is the inverse of the contact's flag as captured when the row was tapped, not a
 * value read from the reply. Example: contact 42 with isUseMaintainRecord false and a 200 reply
 * becomes true, and the enabled toast is shown.
 */
internal fun onModify(
    scope: CoroutineScope,
    pendingModifyUserId: MutableLongState,
    bookId: MutableLongState,
    contacts: MutableState<List<MaintainRecordPermissionContact>>,
    contact: MaintainRecordPermissionContact,
) {
    // Ids of zero or less never reach the server.
    if (contact.userId <= 0) return
    // A change for this contact is already in flight.
    if (pendingModifyUserIdOf(pendingModifyUserId) == contact.userId) return

    setPendingModifyUserId(pendingModifyUserId, contact.userId)
    scope.launch {
        Uni.showLoading("正在修改...")
        try {
            val result = setMaintainRecordPermission(contact.userId, bookIdOf(bookId))
            // Hidden before branching, so both the success and the failure toast appear after the
            // loading indicator is gone.
            Uni.hideLoading()

            if (result.ok) {
                val nextEnabled = !contact.isUseMaintainRecord
                updateContact(contacts, contact.userId, nextEnabled)
                Uni.showToast(if (nextEnabled) "已开启权限" else "已关闭权限")
            } else {
                // A blank server msg falls back to the generic failure text.
                Uni.showToast(result.message.ifBlank { "操作失败" })
            }
        } catch (error: CancellationException) {
            Uni.hideLoading()
            throw error
        } catch (error: Exception) {
            logger.error("[CarMaintainRecordPermission] onModify error", error.message)
            Uni.hideLoading()
            Uni.showToast("网络异常，请稍后再试")
        } finally {
            // Cleared only if the pending id still belongs to this contact, so finishing this
            // request does not reset a later tap on another contact that replaced it.
            if (pendingModifyUserIdOf(pendingModifyUserId) == contact.userId) {
                setPendingModifyUserId(pendingModifyUserId, 0L)
            }
        }
    }
}


/**
 * Deletes one external member's permission and, on success, reloads the whole external member list
 * from the server instead of removing the row locally.
 */
private fun deleteMember(scope: CoroutineScope, deletingUserIdState: MutableLongState, bookIdState: MutableLongState, externalMembersState: MutableState<List<MaintainRecordExternalMember>>, member: MaintainRecordExternalMember) {
    // Skip invalid ids and repeated taps while this member is already being deleted.
    if (member.userId <= 0L || deletingUserIdOf(deletingUserIdState) == member.userId) return
    // Unlike onModify, the finally below resets this to 0 unconditionally, even if another
    // member's delete has replaced the id meanwhile.
    setDeletingUserId(deletingUserIdState, member.userId)
    scope.launch {
        Uni.showLoading(title = "请稍候...")
        try {
            val result = deleteMaintainRecordPermission(userId = member.userId, bookId = bookIdOf(bookIdState))
            Uni.hideLoading()
            if (!result.ok) {
                Uni.showToast(title = result.message.ifBlank { "删除失败" })
                // Leaves the launch on failure; finally still runs and clears the in-flight id.
                return@launch
            }
            Uni.showToast(title = "删除成功")
            // Runs after the toast; the reload shares the outer try, though
            // fetchMaintainRecordExternalMembers already catches non-cancellation errors itself.
            loadExternalMembers(bookIdState, externalMembersState)
        } catch (e: CancellationException) {
            Uni.hideLoading()
            throw e
        } catch (e2: Exception) {
            logger.error("[CarMaintainRecordPermission] doDelete error", e2.message)
            Uni.hideLoading()
            Uni.showToast(title = "网络异常，请稍后再试")
        } finally {
            setDeletingUserId(deletingUserIdState, 0L)
        }
    }
}

/**
 * Shows a two-button confirm dialog; deletion can start only from its success callback, through
 * openDeleteAlertResult.
 */
internal fun openDeleteAlert(scope: CoroutineScope, deletingUserIdState: MutableLongState, bookIdState: MutableLongState, externalMembersState: MutableState<List<MaintainRecordExternalMember>>, member: MaintainRecordExternalMember) {
    Uni.showModal(title = "提示", content = "确定删除此账本外成员吗？", showCancel = true, cancelText = "取消", confirmText = "确定", success = {
        openDeleteAlertResult(member, scope, deletingUserIdState, bookIdState, externalMembersState, it)
    })
}

private fun openDeleteAlertResult(member: MaintainRecordExternalMember, scope: CoroutineScope, deletingUserIdState: MutableLongState, bookIdState: MutableLongState, externalMembersState: MutableState<List<MaintainRecordExternalMember>>, result: UniShowModalResult) {
    // Any result without confirm set, such as a cancel, starts nothing.
    if (result.confirm) {
        deleteMember(scope, deletingUserIdState, bookIdState, externalMembersState, member)
    }
}

/**
 * Collects the user ids already on this screen so the picker can exclude them. Example: contacts
 * [5, 7] and external members [7, 0] give [5, 7, 7, 0]; the filter keeps positive ids and distinct
 * leaves [5, 7].
 */
private fun onAdd(push: (String, Map<String, Any?>) -> Unit, contactsState: MutableState<List<MaintainRecordPermissionContact>>, externalMembersState: MutableState<List<MaintainRecordExternalMember>>) {
    val boundIds = (contactsOf(contactsState).map { it.userId } + externalMembersOf(externalMembersState).map { it.userId })
        .filter { it > 0L }
        .distinct()
    // The type and scene entries travel with the exclude list as navigation params; the receiving
    // page decides what they mean.
    push("pages/discover/books/books/books", mapOf("type" to "contacts", "excludeIds" to boundIds, "scene" to "car_maintain_record"))
}

/**
 * Emits items in a fixed order: the three contact groups, a header when external members exist,
 * the external members, then a trailing item. Contact rows get savingUserIdState, the toggle
 * in-flight id, and external rows get deletingUserIdState. These are two separate states, so a
 * toggle and a delete can run at the same time.
 */
private fun populateLazyColumn(partnerMembers: List<MaintainRecordPermissionContact>, coreMembers: List<MaintainRecordPermissionContact>, staffMembers: List<MaintainRecordPermissionContact>, scope: CoroutineScope, bookIdState: MutableLongState, savingUserIdState: MutableLongState, contactsState: MutableState<List<MaintainRecordPermissionContact>>, externalMembersState: MutableState<List<MaintainRecordExternalMember>>, deletingUserIdState: MutableLongState, lazyListScope: LazyListScope) {
    // Keys come from partnerKey and its siblings and must be unique across the whole list; the
    // group tag in each key keeps one user in two groups apart.
    lazyListScope.items(count = partnerMembers.size, key = { index -> partnerKey(partner = partnerMembers[index]) }) { index ->
        partnerItem(partnerMembers[index], scope, bookIdState, savingUserIdState, contactsState)
    }
    lazyListScope.items(count = coreMembers.size, key = { index -> coreKey(member = coreMembers[index]) }) { index ->
        coreItem(coreMembers[index], scope, bookIdState, savingUserIdState, contactsState)
    }
    lazyListScope.items(count = staffMembers.size, key = { index -> staffKey(member = staffMembers[index]) }) { index ->
        staffItem(staffMembers[index], scope, bookIdState, savingUserIdState, contactsState)
    }
    // The header item is emitted only when there is at least one external member.
    if (externalMembersOf(externalMembersState).isNotEmpty()) {
        lazyListScope.item(key = "external_title", content = ComposableSingletonsPermission.lambdaExternalMemberHeader)
    }
    val externalMembers = externalMembersOf(externalMembersState)
    lazyListScope.items(count = externalMembers.size, key = { index -> externalKey(member = externalMembers[index]) }) { index ->
        externalItem(externalMembers[index], scope, bookIdState, deletingUserIdState, externalMembersState)
    }
    // Always emitted last, whatever the lists contain.
    lazyListScope.item(key = "bottom_space", content = ComposableSingletonsPermission.lambdaBottomSpacer)
}

// One row per group; the click handler is remembered per contact, so rows keep it across recompositions.
@Composable
private fun partnerItem(contact: MaintainRecordPermissionContact, scope: CoroutineScope, bookIdState: MutableLongState, savingUserIdState: MutableLongState, contactsState: MutableState<List<MaintainRecordPermissionContact>>) =
    MaintainRecordPermissionContactRow(contact, remember(scope, bookIdState, contact) { ModifyContact2Action(contact, scope, savingUserIdState, bookIdState, contactsState) })

@Composable
private fun coreItem(contact: MaintainRecordPermissionContact, scope: CoroutineScope, bookIdState: MutableLongState, savingUserIdState: MutableLongState, contactsState: MutableState<List<MaintainRecordPermissionContact>>) =
    MaintainRecordPermissionContactRow(contact, remember(scope, bookIdState, contact) { ModifyContact4Action(contact, scope, savingUserIdState, bookIdState, contactsState) })

@Composable
private fun staffItem(contact: MaintainRecordPermissionContact, scope: CoroutineScope, bookIdState: MutableLongState, savingUserIdState: MutableLongState, contactsState: MutableState<List<MaintainRecordPermissionContact>>) =
    MaintainRecordPermissionContactRow(contact, remember(scope, bookIdState, contact) { ModifyContact6Action(contact, scope, savingUserIdState, bookIdState, contactsState) })

@Composable
private fun externalItem(member: MaintainRecordExternalMember, scope: CoroutineScope, bookIdState: MutableLongState, deletingUserIdState: MutableLongState, externalMembersState: MutableState<List<MaintainRecordExternalMember>>) =
    MaintainRecordExternalMemberRow(member, remember(scope, bookIdState, member) { DeleteExternalMember8Action(member, scope, deletingUserIdState, bookIdState, externalMembersState) })

/**
 * The key includes the toggle flag, so flipping a contact's permission changes its key, and the
 * lazy list treats the row as removed and re-added rather than updated. Example: user 42 enabled
 * gives "42_partner_true", and after a toggle "42_partner_false".
 */
private fun partnerKey(partner: MaintainRecordPermissionContact): Any {
    return "${partner.userId}_partner_${partner.isUseMaintainRecord}"
}

private fun coreKey(member: MaintainRecordPermissionContact): Any {
    return "${member.userId}_core_${member.isUseMaintainRecord}"
}

private fun staffKey(member: MaintainRecordPermissionContact): Any {
    return "${member.userId}_staff_${member.isUseMaintainRecord}"
}

/**
 * External members carry no toggle flag, so their key changes only with the user id.
 */
private fun externalKey(member: MaintainRecordExternalMember): Any {
    return "${member.userId}_external"
}

private fun onAddClicked(push: (String, Map<String, Any?>) -> Unit, contactsState: MutableState<List<MaintainRecordPermissionContact>>, externalMembersState: MutableState<List<MaintainRecordExternalMember>>) {
    onAdd(push, contactsState, externalMembersState)
}

// Row for one maintenance-record permission contact: avatar, name, toggle and a divider.
@Composable
internal fun MaintainRecordPermissionContactRow(
    contact: MaintainRecordPermissionContact,
    onClick: () -> Unit
) {
    // The full-width white outer row centres an inner row at 92 percent width, leaving 4 percent
    // white margins on each side.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth(fraction = 0.92F)
                .height(50.dp)
                .background(colorResource(R.color.color_FFFFFF))
                .clickable { onClick() },
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier.weight(1.0F),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                PermissionAvatar(contact.portrait)
                // Fixed 175 dp width with one line and an ellipsis, so a long name is cut off
                // instead of pushing the toggle out.
                Text(
                    text = contact.displayName,
                    modifier = Modifier
                        .padding(start = 10.dp)
                        .width(175.dp),
                    color = colorResource(R.color.color_000000),
                    fontSize = getDisplayService().getFontSize(16F).sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Start,
                    lineHeight = getDisplayService().getFontSize(17F).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            // Shows the state only; the tap on the whole inner row is what toggles it, through
            // onClick.
            PermissionToggle(contact.isUseMaintainRecord)
        }
    }

    // Drawn outside the Row, so it spans the full width under each row.
    HorizontalDivider(
        thickness = 0.5.dp,
        color = colorResource(R.color.color_DCDCDC)
    )
}

// Draws one external member row: avatar, name and phone, with a delete button and a divider.
@Composable
internal fun MaintainRecordExternalMemberRow(
    member: MaintainRecordExternalMember,
    onClick: () -> Unit
) {
    Row(
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF))
    ) {
        Row(
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .height(50.dp)
                .background(colorResource(id = R.color.color_FFFFFF))
                .clickable { onClick() }
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.weight(1f)
            ) {
                PermissionAvatar(member.avatar)
                Column(
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start,
                    modifier = Modifier
                        .padding(start = 10.dp)
                        .width(175.dp)
                ) {
                    Text(
                        text = member.displayName,
                        fontSize = displayService.getFontSize(16f).sp,
                        color = colorResource(id = R.color.color_000000),
                        fontWeight = FontWeight.Bold,
                        lineHeight = displayService.getFontSize(17f).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    Text(
                        text = member.phone,
                        fontSize = displayService.getFontSize(12f).sp,
                        color = colorResource(id = R.color.color_A9A9A9),
                        lineHeight = displayService.getFontSize(13f).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        modifier = Modifier.padding(top = 2.5.dp)
                    )
                }
            }
            // Visual only; taps land on the row's clickable.
            DeleteMemberButton()
        }
    }
    HorizontalDivider(
        color = colorResource(id = R.color.color_DCDCDC),
        thickness = 0.5.dp
    )
}

/** 成员头像。 */
@Composable
private fun PermissionAvatar(url: String) {
    // A blank url becomes null, so Coil shows the fallback portrait instead of trying to load an
    // empty string; placeholder and error use the same image.
    AsyncImage(
        model = url.ifBlank { null },
        contentDescription = null,
        modifier = Modifier
            .size(40.dp)
            .clip(CircleShape)
            .border(0.5.dp, colorResource(R.color.color_DCDCDC), CircleShape)
            .background(colorResource(R.color.color_F0F0F0)),
        placeholder = painterResource(R.drawable.default_portrait),
        error = painterResource(R.drawable.default_portrait),
        fallback = painterResource(R.drawable.default_portrait),
        contentScale = ContentScale.Crop,
    )
}

/**
 * 权限开关。按选中状态在 toggle2（开启）与 toggle1（关闭）两张图之间切换，
 * 这里采用资源切换而非动画。本组件只负责渲染。
 */
@Composable
private fun PermissionToggle(checked: Boolean) {
    Row(
        modifier = Modifier
            .width(50.dp)
            .padding(end = 20.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The image is picked from the boolean alone; there is no click handling here, and the
        // parent row catches the tap.
        Image(
            painter = painterResource(
                id = if (checked) R.drawable.toggle2 else R.drawable.toggle1
            ),
            contentDescription = null,
            modifier = Modifier.size(37.5.dp, 22.5.dp),
        )
    }
}

/**
 * 「删除成员」按钮。
 *
 * 视觉：黑色描边 + 黑字。
 */
@Composable
private fun DeleteMemberButton() {
    // The 20 dp end padding comes before the size and border in the chain, so it sits outside the
    // 90 by 30 dp bordered pill.
    Row(
        modifier = Modifier
            .padding(end = 20.dp)
            .width(90.dp)
            .height(30.dp)
            .border(1.dp, colorResource(R.color.color_000000), RoundedCornerShape(20.dp)),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "删除成员",
            fontSize = getDisplayService().getFontSize(14f).sp,
            color = colorResource(R.color.color_000000),
            lineHeight = getDisplayService().getFontSize(15f).sp,
        )
    }
}

/**
 * 「以下是其他账本成员」分隔行，灰色文字（A9A9A9）。
 */
@Composable
internal fun ExternalMemberHeader() {
    // Uses the same gray as the list background, unlike the white member rows around it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(27.5.dp)
            .background(colorResource(R.color.color_F0F0F0)),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "以下是其他账本成员",
            fontSize = getDisplayService().getFontSize(13f).sp,
            color = colorResource(R.color.color_A9A9A9),
            lineHeight = getDisplayService().getFontSize(14f).sp,
        )
    }
}


@Composable
private fun AddExternalMemberBar(
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Padding is applied before navigationBarsPadding, so the system bar inset is added on top of
    // the 10 dp bottom padding.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .border(0.5.dp, colorResource(R.color.color_DCDCDC))
            .padding(start = 15.dp, top = 6.dp, end = 15.dp, bottom = 10.dp)
            //  底部安全区
            .navigationBarsPadding(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Fills the bar's width minus its 15 dp side paddings, at a fixed 42 dp height.
        PressableAddButton(
            modifier = Modifier
                .fillMaxWidth()
                .height(42.dp),
            onClick = onClick
        )

    }
}

@Composable
private fun PressableAddButton(
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Remembered so the same source feeds both the clickable and the pressed-state collection; a
    // new source on each recomposition would lose the press.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(21.dp))
            .background(if (pressed) colorResource(R.color.color_pressed) else MaintainRecordRed)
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
            fontWeight = FontWeight.Bold,
            lineHeight = displayService.getFontSize(16f).sp
        )
    }
}


/**
 * 账本联系人。
 */
private suspend fun fetchMaintainRecordBookContacts(bookId: Long): List<MaintainRecordPermissionContact> {
    // Returns an empty list without a request for a non-positive id.
    if (bookId <= 0L) return emptyList()
    // The post runs on the IO dispatcher, and the caller resumes in its own context afterwards, so
    // the state writes in loadContacts happen back on the caller's dispatcher.
    val response = withContext(Dispatchers.IO) {
        httpManager.post<Map<String, Any?>>(
            url = "accountBook/get/contacts",
            data = mapOf(
                "bookId" to bookId,
                "userId" to userService.user.userId,
                "version" to "V2",
            )
        )
    }
    // Any code other than 200, read from code or status, gives an empty list; exceptions are not
    // caught here.
    if (response.responseCode() != 200) return emptyList()
    // Contacts are read from data.contacts, whether data is a map, a JSON object or a JSON string;
    // rows with userId 0 are dropped, including any whose userId failed to parse.
    return response.extractContacts()
        .map { it.toMaintainRecordPermissionContact() }
        .filter { it.userId != 0L }
}

/**
 * 权限外部成员。
 */
private suspend fun fetchMaintainRecordExternalMembers(bookId: Long): List<MaintainRecordExternalMember> {
    val userId = userService.user.userId
    // Both ids must be positive, otherwise no request is made.
    if (bookId <= 0L || userId <= 0L) return emptyList()

    return try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                url = "maintainRecord/get/permissions",
                data = mapOf(
                    "userId" to userId,
                    "bookId" to bookId,
                )
            )
        }

        if (response.responseCode() == 200) {
            // Unlike the contacts call, data itself is read as the record list, and no userId
            // filter is applied.
            response["data"].asRecordList().map { it.toMaintainRecordExternalMember() }
        } else {
            emptyList()
        }
    } catch (error: CancellationException) {
        // Cancellation passes through; only ordinary exceptions become an empty list.
        throw error
    } catch (error: Exception) {
        logger.error("[CarMaintainRecordPermission] getContacts2 error", error.message)
        emptyList()
    }
}

/**
 * The request carries only the two ids and no target value; onModify sets the new local flag by
 * inverting the old one.
 */
private suspend fun setMaintainRecordPermission(userId: Long, bookId: Long): PermissionResult {
    val response = withContext(Dispatchers.IO) {
        httpManager.post<Map<String, Any?>>(
            url = "accountBook/set/useMaintainRecord/permission",
            data = mapOf(
                "userId" to userId,
                "bookId" to bookId,
            )
        )
    }
    // ok means response code 200; msg becomes text, or empty when missing, so callers fall back
    // with ifBlank.
    return PermissionResult(response.responseCode() == 200, response["msg"].asText())
}

private suspend fun deleteMaintainRecordPermission(userId: Long, bookId: Long): PermissionResult {
    val response = withContext(Dispatchers.IO) {
        httpManager.post<Map<String, Any?>>(
            url = "maintainRecord/delete/permission",
            data = mapOf(
                "userId" to userId,
                "bookId" to bookId,
            )
        )
    }
    // Same result shape as setMaintainRecordPermission; errors from the post propagate to
    // deleteMember.
    return PermissionResult(response.responseCode() == 200, response["msg"].asText())
}

// Helpers that read loosely typed map, JSON and string values into permission contacts and
// external members, and normalise avatar URLs.

private fun resolveBookId(params: Map<String, Any?>): Long {
    // Looks in params["data"], then params["params"], then the top-level map; each nested value
    // may be a map, a JSONObject or a JSON string. The first one that reads as a map is used even
    // if it has no bookId. Example: data = "{\"bookId\":\"12\"}" is parsed, and "12" reads as 12
    // and is returned.
    val payload = params["data"].asMap()
        ?: params["params"].asMap()
        ?: params
    payload["bookId"].asLong().takeIf { it > 0L }?.let { return it }
    // Returns the book service's bookId, which may itself be 0; the screen applies one more
    // fallback.
    return getBookService().bookId
}

private fun Map<String, Any?>.extractContacts(): List<Map<String, Any?>> {
    return this["data"].asMap()
        ?.get("contacts")
        .asRecordList()
}

private fun Map<String, Any?>.toMaintainRecordPermissionContact(): MaintainRecordPermissionContact {
    // Each text field tries its full key first and takes the short key as the default, so either
    // form of response works. The default is computed before the call even when the full key is
    // present. Example: {"na":"A"} has no name, so asText on null returns "A".
    return MaintainRecordPermissionContact(
        userId = this["userId"].asLong(),
        name = this["name"].asText(this["na"].asText()),
        nickname = this["nickname"].asText(this["nk"].asText()),
        portrait = permissionAvatarUrl(),
        role = this["role"].asText(),
        roleName = this["roleName"].asText(this["rN"].asText()),
        isUseMaintainRecord = this["isUseMaintainRecord"].asBoolean(this["iUMR"].asBoolean()),
    )
}

private fun Map<String, Any?>.toMaintainRecordExternalMember(): MaintainRecordExternalMember {
    // Unlike the contact mapper there are no short-key fallbacks here; the avatar uses the same
    // key search.
    return MaintainRecordExternalMember(
        userId = this["userId"].asLong(),
        nickname = this["nickname"].asText(),
        name = this["name"].asText(),
        portraitUrl = permissionAvatarUrl(),
        phone = this["phone"].asText(),
    )
}

// Uses the first non-blank value among the known avatar keys.
private fun Map<String, Any?>.permissionAvatarUrl(): String {
    // Example: {"portrait": " ", "pt": "a.png"} skips the blank portrait and normalizes "a.png".
    return sequenceOf("portrait", "pt", "portraitUrl", "avatar", "avatarUrl")
        .map { this[it].asText().trim() }
        .firstOrNull { it.isNotBlank() }
        .orEmpty()
        .normalizePermissionAvatarUrl()
}

private fun String.normalizePermissionAvatarUrl(): String {
    val trimmed = trim()
    if (trimmed.isBlank()) return ""
    // One bare file name is matched exactly and gets its own fixed absolute URL instead of the
    // generic prefix below.
    if (trimmed == "46aeda5af72f44ba818423c6cb54799a.png") {
        return "https://www.carbook.example/common/bg/46aeda5af72f44ba818423c6cb54799a.png"
    }
    // Only http and https count as absolute; any other string is treated as a relative path.
    if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) return trimmed
    // Leading slashes are stripped, so "/x.png" and "x.png" produce the same URL.
    return "https://download.carbook.example/img/${trimmed.trimStart('/')}"
}

private fun Map<String, Any?>.responseCode(): Int {
    // Prefers code, then status, then 0. Example: {"status":"200"} has no code, so asInt on null
    // returns the status default 200; {"code":"abc"} fails both parses and also gives the status
    // default.
    return this["code"].asInt(this["status"].asInt())
}

private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { it.key.toString() to it.value }
        is JSONObject -> {
            // Nested JSON objects and arrays are converted recursively by toMap.
            toMap()
        }

        is String -> {
            val text = trim()
            // Blank text and unparsable JSON both give null rather than an exception.
            if (text.isBlank()) return null
            runCatching { JSONObject(text).toMap() }.getOrNull()
        }

        else -> null
    }
}

private fun Any?.asRecordList(): List<Map<String, Any?>> {
    return when (this) {
        is List<*> -> mapNotNull { it.asMap() }
        is JSONArray -> List(length()) { index -> opt(index).asMap() }.filterNotNull()
        is String -> runCatching { JSONArray(this).asRecordList() }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

private fun JSONObject.toMap(): Map<String, Any?> {
    // Each value goes through normalizeJsonValue, so the result holds no JSON types.
    return keys().asSequence().associateWith { normalizeJsonValue(opt(it)) }
}

private fun normalizeJsonValue(value: Any?): Any? {
    return when (value) {
        // JSONObject.NULL becomes null, so later asText and asLong calls see a plain null.
        null, JSONObject.NULL -> null
        is JSONObject -> value.toMap()
        is JSONArray -> List(value.length()) { index -> normalizeJsonValue(value.opt(index)) }
        else -> value
    }
}

private fun Any?.asText(defaultValue: String = ""): String {
    return when (this) {
        // Maps, lists and any other types give the default rather than their toString.
        null, JSONObject.NULL -> defaultValue
        is String -> this
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}

private fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> trim().toLongOrNull() ?: trim().toDoubleOrNull()?.toLong() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

private fun Any?.asInt(defaultValue: Int = 0): Int {
    return when (this) {
        is Number -> toInt()
        is String -> trim().toIntOrNull() ?: trim().toDoubleOrNull()?.toInt() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> trim().lowercase().let { it == "true" || it == "1" || it == "yes" }
        else -> defaultValue
    }
}
