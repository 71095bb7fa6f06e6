/*
 * Shows one book's members in a table with four permission switches per member, and lets the user
 * flip a switch and send the change to the server. The book ID and contact list are loaded once
 * when the page is first composed, and again without a spinner each time the screen resumes. The
 * loaded list lives in Compose state that both the loader and the toggle handler write through
 * their parameters. A toggle updates that list right away and saves the change in a coroutine,
 * then restores the saved contact snapshot if the server reply is not 200 or the call throws. The
 * flags isLoading and isOperating block a toggle while a load or another save is running.
 */
package cn.valrorio.book.pages.book.assess.permission

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import cn.valrorio.book.services.getBookContactService
import cn.valrorio.book.services.BookServiceBookContact
import cn.valrorio.book.R
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getBookService
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

@Composable
fun CashbookAssessPermissionPageBuilder(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    // Each of these three entry points passes only onBack to AssessPermissionPage and discards
    // params and onNavigate.
    AssessPermissionPage(onBack = onBack)
}

@Composable
fun BookAssessPermissionPermissionPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    AssessPermissionPage(onBack = onBack)
}

@Composable
fun Permission(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    AssessPermissionPage(onBack = onBack)
}

@Composable
fun AssessPermissionPage(
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
) {
    // The page state is held with remember so it survives recomposition, and it is handed to the
    // plain functions below as MutableState references.
    val logger = remember { Logger("AssessPermissionPage") }
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    val bookId = remember { mutableLongStateOf(0L) }
    val contactList = remember { mutableStateOf(emptyList<BookServiceBookContact>()) }
    val isLoading = remember { mutableStateOf(false) }
    val isOperating = remember { mutableStateOf(false) }
    // This stays false until the first load has finished, so a resume event during that load
    // cannot start a second one.
    val initialized = remember { mutableStateOf(false) }

    // The Unit key makes this run once per entry into composition; initialized is set only after
    // loadContacts returns, including when it returned early.
    LaunchedEffect(Unit) {
        loadContacts(logger, isLoading, bookId, contactList)
        initialized.value = true
    }

    // The effect is keyed on initialized and bookId, so the observer is removed and added again
    // whenever either changes, and it always reads the latest values.
    DisposableEffect(lifecycleOwner, initialized.value, bookId.longValue) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && initialized.value && bookId.longValue > 0L) {
                // A resume reload runs only after the first load and only with a valid book ID,
                // and it passes showLoading = false so no spinner appears.
                scope.launch {
                    loadContacts(logger, isLoading, bookId, contactList, showLoading = false)
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    AssessPermissionContent(
        modifier = modifier,
        contactList = contactList.value,
        onBack = onBack,
        onToggle = { contact, type ->
            onTogglePermission(scope, isLoading, isOperating, bookId, contactList, logger, contact, type)
        },
    )
}

/**
 * This replaces contactList with the book's members, keeps bookId in step with the book service,
 * and returns without doing anything if a load is already running.
 */
internal suspend fun loadContacts(
    logger: Logger,
    isLoading: MutableState<Boolean>,
    bookId: MutableLongState,
    contactList: MutableState<List<BookServiceBookContact>>,
    showLoading: Boolean = true,
) {
    if (isLoading.value) return
    val currentBookId = getBookService().getBookId()
    // bookId is written before the validity check, so a book ID of 0 or below is also stored, and
    // the resume observer then stops reloading.
    bookId.longValue = currentBookId
    if (currentBookId <= 0L) {
        contactList.value = emptyList()
        Uni.showFailToast("账本参数异常")
        return
    }

    // isLoading is set before the IO call and cleared in finally, so onTogglePermission and later
    // loads are held back until this load ends, whether it succeeds or fails.
    isLoading.value = true
    if (showLoading) {
        Uni.showLoading("加载中...")
    }
    try {
        val contacts = withContext(Dispatchers.IO) {
            getBookContactService().getContacts(currentBookId)
        }
        // Entries with userId 0 or below are dropped, because both the toggle handler and the list
        // keys depend on a positive userId.
        contactList.value = contacts
            .filter { it.userId > 0L }
            .map { it.normalizeAssessPermissionContact() }
    } catch (e: Throwable) {
        logger.error("[AssessPermission] loadContacts error", e.message ?: "")
        // After any failure the list is emptied, not left as it was, so the page shows its empty
        // placeholder.
        contactList.value = emptyList()
    } finally {
        isLoading.value = false
        if (showLoading) {
            Uni.hideLoading()
        }
    }
}

/**
 * This applies an optimistic update: the new flags go into the list first, and the server call
 * decides whether they stay.
 */
private fun onTogglePermission(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    isOperating: MutableState<Boolean>,
    bookId: MutableLongState,
    contactList: MutableState<List<BookServiceBookContact>>,
    logger: Logger,
    contact: BookServiceBookContact,
    type: AssessPermissionType,
) {
    // While a load or another save is running, the tap is ignored with no feedback.
    if (isLoading.value || isOperating.value) return
    if (contact.userId <= 0L) return
    // Admin contacts cannot be toggled, and their cells always show as on.
    if (contact.isAdminForAssessPermission()) {
        Uni.showToast("账本创建人不可关闭")
        return
    }

    // The stored bookId is used when it is positive; otherwise the book service is asked again.
    val currentBookId = bookId.longValue.takeIf { it > 0L } ?: getBookService().getBookId()
    if (currentBookId <= 0L) {
        Uni.showFailToast("账本参数异常")
        return
    }

    // previous is the row as it was when tapped, and it is the snapshot restored if the save
    // fails.
    val previous = contact
    val next = contact.applyLocalToggle(type)
    val targetId = contact.userId
    contactList.updateContact(targetId) { next }
    // isOperating is set before launch, in the same call as the guard above, so a second tap that
    // arrives before the coroutine starts is still rejected.
    isOperating.value = true
    scope.launch {
        Uni.showLoading("正在修改")
        try {
            val response = withContext(Dispatchers.IO) {
                getBookService().requestBookApi(
                    api = SET_ASSESS_PERMISSION_API,
                    payload = mapOf(
                        "userId" to targetId,
                        "bookId" to currentBookId,
                        "type" to type.type,
                    ),
                )
            }
            // Success is decided only by responseCode, which reads "code" and falls back to
            // "status".
            if (response.responseCode() == 200) {
                // The toast text comes from the optimistic value: toggling Send from false gives
                // next.isSendAssess = true, so the "on" message is shown.
                val message = if (next.assessPermissionValue(type)) "已开启权限" else "已关闭权限"
                Uni.showSuccessToast(message)
            } else {
                // The row is rolled back by userId, so it still works if the list was rebuilt
                // during the request.
                contactList.updateContact(targetId) { previous }
                Uni.showFailToast(response.responseMsg("修改失败，请稍后重试"))
            }
        } catch (e: Throwable) {
            logger.error("[AssessPermission] toggle failed", e.message ?: "")
            contactList.updateContact(targetId) { previous }
            Uni.showFailToast("网络异常，请稍后再试")
        } finally {
            Uni.hideLoading()
            isOperating.value = false
        }
    }
}

/**
 * Every entry whose userId matches is transformed and the rest are left alone; with no match the
 * list content stays the same, but a new list is still assigned.
 */
private fun MutableState<List<BookServiceBookContact>>.updateContact(
    userId: Long,
    transform: (BookServiceBookContact) -> BookServiceBookContact,
) {
    value = value.map { if (it.userId == userId) transform(it) else it }
}

// Granting "all" also grants "own"; revoking "own" also revokes "all".
private fun BookServiceBookContact.applyLocalToggle(type: AssessPermissionType): BookServiceBookContact {
    // Example: with GetAll false and GetOwner false, toggling GetAll sets both to true; with
    // GetOwner true and GetAll true, toggling GetOwner sets both to false. Create and Send flip
    // alone.
    return when (type) {
        AssessPermissionType.Create -> copy(isCreateAssess = !isCreateAssess)
        AssessPermissionType.GetAll -> {
            val nextValue = !isGetAssess
            copy(
                isGetAssess = nextValue,
                isGetOwnerAssess = if (nextValue) true else isGetOwnerAssess,
            )
        }
        AssessPermissionType.GetOwner -> {
            val nextValue = !isGetOwnerAssess
            copy(
                isGetOwnerAssess = nextValue,
                isGetAssess = if (nextValue) isGetAssess else false,
            )
        }
        AssessPermissionType.Send -> copy(isSendAssess = !isSendAssess)
    }
}

/**
 * The display name falls back from name to nickname to realname, taking the first one that is not
 * blank, and roleName falls back to role.
 */
private fun BookServiceBookContact.normalizeAssessPermissionContact(): BookServiceBookContact {
    return copy(
        name = name.ifBlank { nickname }.ifBlank { realname },
        roleName = roleName.ifBlank { role },
    )
}

private fun BookServiceBookContact.assessPermissionName(): String {
    // This uses the same fallback chain as normalization, so the result is the same whether or not
    // the contact was normalized first.
    return name.ifBlank { nickname }.ifBlank { realname }
}

private fun BookServiceBookContact.assessPermissionRoleName(): String {
    return roleName.ifBlank { role }
}

private fun BookServiceBookContact.isAdminForAssessPermission(): Boolean {
    // This is an exact string match on the raw role field, not on roleName, so a contact with a
    // blank role but a filled roleName is not treated as admin.
    return role == "管理员"
}

private fun BookServiceBookContact.assessPermissionValue(type: AssessPermissionType): Boolean {
    return when (type) {
        AssessPermissionType.Create -> isCreateAssess
        AssessPermissionType.GetAll -> isGetAssess
        AssessPermissionType.GetOwner -> isGetOwnerAssess
        AssessPermissionType.Send -> isSendAssess
    }
}

@Composable
private fun AssessPermissionContent(
    modifier: Modifier,
    contactList: List<BookServiceBookContact>,
    onBack: () -> Unit,
    onToggle: (BookServiceBookContact, AssessPermissionType) -> Unit,
) {
    // The nav bar sits above a column that fills the remaining height; inside it the header stays
    // fixed while the member list scrolls.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
    ) {
        NavBar(
            title = "设置权限",
            onBackClick = onBack,
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(colorResource(R.color.color_F0F0F0)),
        ) {
            AssessPermissionHeader()
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(colorResource(R.color.color_F0F0F0)),
            ) {
                // An empty list renders a single placeholder item instead of rows.
                if (contactList.isEmpty()) {
                    item { AssessPermissionEmpty() }
                } else {
                    // Keys are built from userId, and LazyColumn requires unique keys, so the list
                    // must not hold two contacts with the same userId.
                    itemsIndexed(
                        items = contactList,
                        key = { _, item -> "assess_permission_${item.userId}" },
                    ) { index, item ->
                        AssessPermissionMemberRow(
                            contact = item,
                            showDivider = index != contactList.lastIndex,
                            onToggle = { type -> onToggle(item, type) },
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun AssessPermissionHeader() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(38.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .padding(start = 12.5.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spacer takes the free width, which pushes the four header cells to the right edge,
        // in the same order and at the same widths as the toggle cells in each row, so the columns
        // line up.
        Spacer(modifier = Modifier.weight(1f))
        AssessPermissionHeaderCell("录入")
        AssessPermissionHeaderCell("我的")
        AssessPermissionHeaderCell("全部")
        AssessPermissionHeaderCell("发送", SendCellWidth)
    }
    HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_F0F0F0))
}

@Composable
private fun AssessPermissionHeaderCell(text: String, cellWidth: Dp = HeaderCellWidth) {
    Text(
        text = text,
        modifier = Modifier.width(cellWidth),
        color = colorResource(R.color.color_606060),
        fontSize = getDisplayService().getFontSize(11f).sp,
        textAlign = TextAlign.Center,
        lineHeight = getDisplayService().getFontSize(15f).sp,
        maxLines = 1,
    )
}

@Composable
internal fun AssessPermissionMemberRow(
    contact: BookServiceBookContact,
    showDivider: Boolean,
    onToggle: (AssessPermissionType) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(MemberRowHeight)
            .background(colorResource(R.color.color_FFFFFF)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The name area takes all width not used by the four fixed-width toggle cells, and long
        // names or roles are cut off with an ellipsis on a single line.
        Row(
            modifier = Modifier
                .weight(1f)
                .height(50.dp)
                .padding(start = 12.5.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AssessPermissionAvatar(contact.portrait)
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = contact.assessPermissionName(),
                    color = colorResource(R.color.color_000000),
                    fontSize = getDisplayService().getFontSize(13f).sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = getDisplayService().getFontSize(16f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Text(
                    text = contact.assessPermissionRoleName(),
                    modifier = Modifier.padding(top = 2.dp),
                    color = colorResource(R.color.color_606060),
                    fontSize = getDisplayService().getFontSize(10f).sp,
                    lineHeight = getDisplayService().getFontSize(13f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }

        // Each cell shows as on if its flag is set or the contact is an admin; taps are still
        // passed to onToggle, which refuses them for admins.
        AssessPermissionToggleCell(
            checked = contact.isCreateAssess || contact.isAdminForAssessPermission(),
            onClick = { onToggle(AssessPermissionType.Create) },
        )
        AssessPermissionToggleCell(
            checked = contact.isGetOwnerAssess || contact.isAdminForAssessPermission(),
            onClick = { onToggle(AssessPermissionType.GetOwner) },
        )
        AssessPermissionToggleCell(
            checked = contact.isGetAssess || contact.isAdminForAssessPermission(),
            onClick = { onToggle(AssessPermissionType.GetAll) },
        )
        AssessPermissionToggleCell(
            checked = contact.isSendAssess || contact.isAdminForAssessPermission(),
            cellWidth = SendCellWidth,
            onClick = { onToggle(AssessPermissionType.Send) },
        )
    }
    if (showDivider) {
        HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_F0F0F0))
    }
}

@Composable
private fun AssessPermissionToggleCell(
    checked: Boolean,
    cellWidth: Dp = HeaderCellWidth,
    onClick: () -> Unit,
) {
    // Only the switch image is clickable, so a tap elsewhere in the cell does nothing.
    Box(
        modifier = Modifier.width(cellWidth),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(if (checked) R.drawable.toggle2 else R.drawable.toggle1),
            contentDescription = null,
            modifier = Modifier
                .width(37.5.dp)
                .height(22.5.dp)
                .clickable(onClick = onClick),
            contentScale = ContentScale.Fit,
        )
    }
}

@Composable
private fun AssessPermissionAvatar(portrait: String) {
    // A 35 dp background image frames a 32 dp circular clip that holds the photo.
    Box(
        modifier = Modifier.size(35.dp),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(R.drawable.portrait_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
        )
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(CircleShape)
                .background(colorResource(R.color.color_F0F0F0)),
            contentAlignment = Alignment.Center,
        ) {
            // A blank portrait URL uses the bundled default image and does not load anything.
            if (portrait.isBlank()) {
                Image(
                    painter = painterResource(R.drawable.portrait),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                ImageThumb(
                    src = portrait,
                    modifier = Modifier.fillMaxSize(),
                    objectFit = ContentScale.Crop,
                )
            }
        }
    }
}

@Composable
internal fun AssessPermissionEmpty() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(180.dp)
            .background(colorResource(R.color.color_FFFFFF)),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = "暂无成员",
            color = colorResource(R.color.color_454545),
            fontSize = getDisplayService().getFontSize(15f).sp,
        )
    }
}

private fun Map<String, Any?>.responseCode(): Int {
    // Example: {"code":"abc","status":200} gives "abc", which does not parse, so the status
    // fallback of 200 is used; if neither key holds a usable value the result is 0.
    return this["code"].asInt(this["status"].asInt())
}

private fun Map<String, Any?>.responseMsg(defaultValue: String = "操作失败"): String {
    // A missing, null or blank "msg" all result in defaultValue.
    return this["msg"].asString(defaultValue).ifBlank { defaultValue }
}

/**
 * JSONObject.NULL counts as absent. Numbers are cut to Int, so 200.7 becomes 200, strings are
 * trimmed first, so " 200 " becomes 200, and booleans map to 1 or 0.
 */
private fun Any?.asInt(defaultValue: Int = 0): Int {
    if (this != null && this != JSONObject.NULL) {
        when (this) {
            is Number -> return toInt()
            is String -> trim().toIntOrNull()?.let { return it }
            is Boolean -> return if (this) 1 else 0
        }
    }
    return defaultValue
}

/**
 * Strings are returned unchanged, numbers and booleans are turned into text, and any other type or
 * null gives defaultValue.
 */
private fun Any?.asString(defaultValue: String = ""): String {
    if (this != null && this != JSONObject.NULL) {
        when (this) {
            is String -> return this
            is Number, is Boolean -> return toString()
        }
    }
    return defaultValue
}

/**
 * This width is used by both the header cells and the toggle cells, which keeps the columns
 * aligned.
 */
private val HeaderCellWidth = 52.dp
/**
 * The Send column alone uses this wider width, in both the header and the rows.
 */
private val SendCellWidth = 60.dp
private val MemberRowHeight = 55.dp
/**
 * This is the request path passed to requestBookApi along with userId, bookId and type.type.
 */
private const val SET_ASSESS_PERMISSION_API = "accountBook/set/assess/permission"
private const val ROLE_ADMIN = "\u7ba1\u7406\u5458"
