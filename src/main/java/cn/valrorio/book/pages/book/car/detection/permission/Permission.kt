/*
 * Shows the members of a book, each with a switch for the detect-sort permission, and lets the
 * user flip that switch for one member at a time. The book id is read from the route params, the
 * member list is fetched on the IO dispatcher and kept in Compose state, and the content filters
 * and draws that state. Each toggle changes the row at once, posts to the server, and puts the old
 * row back if the post fails. `isLoading` and `isOperating` stop requests from overlapping, and
 * the small `as*` helpers turn loosely typed map values into numbers and strings.
 */
package cn.valrorio.book.pages.book.car.detection.permission

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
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
import cn.valrorio.book.services.bookContactService
import cn.valrorio.core.services.httpManager
import cn.valrorio.book.services.BookServiceBookContact
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * The body sent here holds only `bookId` and `userId` and no target value.
 */
private const val DETECT_SORT_PERMISSION_API = "accountBook/set/detectSort/permission"
/**
 * Compared against `role` (not `roleName`) to decide which members cannot be switched off.
 */
private const val ROLE_ADMIN = "管理员"

/**
 * Each public entry point forwards down a chain of wrappers that ends in
 * `DetectionPermissionPage`.
 */
@Composable
fun CashbookCarDetectionPermissionPageBuilder(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    BookCarDetectionPermissionPermissionPage(params, onBack, onNavigate)
}

@Composable
fun BookCarDetectionPermissionPermissionPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    Permission(params, onBack, onNavigate)
}

@Composable
fun BookCarDetectionPermissionPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    Permission(params, onBack, onNavigate)
}

/**
 * Only `params` and `onBack` reach the page from here on.
 */
@Composable
fun Permission(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    DetectionPermissionPage(params, onBack)
}

@Composable
private fun DetectionPermissionPage(
    params: Map<String, Any>,
    onBack: () -> Unit
) {
    val logger = remember { Logger("DetectionPermissionPage") }
    val scope = rememberCoroutineScope()
    // Recomputed only when a different `params` map arrives, so recompositions do not re-parse the
    // route.
    val routeBookId = remember(params) { params.routeBookId() }
    // Every state holder is keyed on `routeBookId`, so opening the page for a different book
    // starts with an empty list and cleared flags.
    var bookId by remember(routeBookId) { mutableLongStateOf(routeBookId) }
    var contactList by remember(routeBookId) { mutableStateOf<List<BookServiceBookContact>>(emptyList()) }
    var isLoading by remember(routeBookId) { mutableStateOf(false) }
    // Set while a toggle request is in flight; `onToggleClick` ignores every click until it
    // clears.
    var isOperating by remember(routeBookId) { mutableStateOf(false) }

    // Returns without doing anything while a load is running. `showLoading` controls whether the
    // loading overlay is shown, and it is hidden only when it was shown; the one caller here uses
    // the default `true`.
    fun loadContacts(showLoading: Boolean = true) {
        if (isLoading) return
        if (bookId <= 0L) {
            Uni.showFailToast("页面参数无效")
            onBack()
            return
        }

        isLoading = true
        if (showLoading) Uni.showLoading("加载中...")
        // Runs in the page's composition scope, so leaving the page cancels it. `finally` still
        // resets `isLoading`, so a failed or cancelled load does not block the next one.
        scope.launch {
            try {
                val contacts = withContext(Dispatchers.IO) {
                    bookContactService.getContacts(bookId)
                }
                // Fetched contacts are normalized before they are stored, so rows read the
                // already-resolved display name.
                contactList = contacts.map(::normalizeDetectionPermissionContact)
            } catch (e: Throwable) {
                logger.error("[DetectionPermissionPage] loadContacts error", e.message ?: "")
                // On failure the list is cleared instead of keeping data that may be stale.
                contactList = emptyList()
                Uni.showFailToast("网络异常，请稍后再试")
            } finally {
                isLoading = false
                if (showLoading) Uni.hideLoading()
            }
        }
    }

    // Builds a new list and replaces every entry whose `userId` matches, which triggers
    // recomposition. Example: with [A(1), B(2)], `updateContact(2)` returns [A, transform(B)].
    fun updateContact(
        userId: Long,
        transform: (BookServiceBookContact) -> BookServiceBookContact
    ) {
        contactList = contactList.map { contact ->
            if (contact.userId == userId) transform(contact) else contact
        }
    }

    // A click is ignored while a request is pending or when the user id is not positive. Admins
    // get an explanatory toast instead of a request.
    fun onToggleClick(contact: BookServiceBookContact) {
        if (isOperating || contact.userId <= 0L) return
        if (contact.isAdminForDetectionPermission()) {
            Uni.showToast("管理员不可关闭")
            return
        }
        // The id is captured at click time so the request targets the book shown when the user
        // clicked.
        val currentBookId = bookId
        if (currentBookId <= 0L) {
            Uni.showFailToast("页面参数无效")
            return
        }

        val targetUserId = contact.userId
        val nextValue = !contact.isDetectSort
        // Optimistic update: the row flips before the network call. The captured `contact` is the
        // pre-click object that both failure paths restore. Example: off → `nextValue` true, the
        // row shows on, and a non-200 reply puts the original (off) row back.
        val optimisticContact = contact.copy(isDetectSort = nextValue)
        updateContact(targetUserId) { optimisticContact }
        isOperating = true
        scope.launch {
            // The overlay is shown inside the coroutine and always hidden in `finally`, whatever
            // the outcome.
            Uni.showLoading("正在修改")
            try {
                val response = withContext(Dispatchers.IO) {
                    httpManager.post<Map<String, Any>>(
                        DETECT_SORT_PERMISSION_API,
                        mapOf("bookId" to currentBookId, "userId" to targetUserId)
                    )
                }
                // A reply with none of `code`, `status` or `responseCode` gives 0, which counts as
                // failure and triggers rollback.
                if (response.responseCode() == 200) {
                    Uni.showToast(if (nextValue) "已开启权限" else "已关闭权限")
                } else {
                    // Roll back to the previous state
                    updateContact(targetUserId) { contact }
                    Uni.showFailToast(response.responseMsg("操作失败"))
                }
            } catch (e: Throwable) {
                logger.error("[DetectionPermissionPage] toggle failed", e.message ?: "")
                updateContact(targetUserId) { contact }
                Uni.showFailToast("网络异常，请稍后再试")
            } finally {
                Uni.hideLoading()
                isOperating = false
            }
        }
    }

    // Runs again whenever `routeBookId` changes. A missing id is caught here with its own toast
    // before `loadContacts` would reject it. Otherwise `bookId` is synced and the list is loaded.
    LaunchedEffect(routeBookId) {
        if (routeBookId <= 0L) {
            Uni.showFailToast("页面参数缺失")
            onBack()
            return@LaunchedEffect
        }
        bookId = routeBookId
        loadContacts()
    }

    DisposableEffect(Unit) {
        onDispose { }
    }

    DetectionPermissionContent(
        contactList = contactList,
        onBack = onBack,
        onToggleClick = ::onToggleClick
    )
}

@Composable
private fun DetectionPermissionContent(
    contactList: List<BookServiceBookContact>,
    onBack: () -> Unit,
    onToggleClick: (BookServiceBookContact) -> Unit
) {
    // Drops entries with a non-positive `userId`, the same ones `onToggleClick` would ignore.
    val visibleContacts = remember(contactList) {
        contactList.filter { it.userId > 0L }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0))
    ) {
        NavBar(
            title = "设置排序权限",
            onBackClick = onBack
        )

        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(colorResource(R.color.color_F0F0F0))
        ) {
            // The key includes the switch state and the index, so a toggle changes the key and
            // Compose treats the row as a new item. Example: user 7, off, at index 0 gives
            // "7-0-0", and after the toggle "7-1-0".
            itemsIndexed(
                items = visibleContacts,
                key = { index, contact ->
                    "${contact.userId}-${if (contact.isDetectSort) 1 else 0}-$index"
                }
            ) { _, contact ->
                DetectionPermissionMemberRow(
                    item = contact,
                    onToggleClick = { onToggleClick(contact) }
                )
            }
        }
    }
}

/**
 * One member row: avatar, bold display name and role name (each clipped to one ellipsized line),
 * the switch, and a thin divider below.
 */
@Composable
internal fun DetectionPermissionMemberRow(
    item: BookServiceBookContact,
    onToggleClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier
                    .weight(1f)
                    .height(50.dp)
                    .padding(start = 22.5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                DetectionPermissionAvatar(item.portrait)
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 7.5.dp, end = 8.dp)
                ) {
                    Text(
                        text = item.detectionPermissionName(),
                        color = colorResource(R.color.color_000000),
                        fontSize = displayService.getFontSize(14f).sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = displayService.getFontSize(15f).sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        text = item.detectionPermissionRoleName(),
                        modifier = Modifier.padding(top = 2.dp),
                        color = colorResource(R.color.color_606060),
                        fontSize = displayService.getFontSize(11f).sp,
                        lineHeight = displayService.getFontSize(13f).sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }

            // Clicks on admin rows are still passed up; the admin rule is enforced in
            // `onToggleClick`, not here.
            Box(
                modifier = Modifier
                    .width(46.dp)
                    .padding(end = 15.dp),
                contentAlignment = Alignment.Center
            ) {
                // Admins always show as enabled
                DetectionPermissionToggle(
                    checked = item.isDetectSort || item.isAdminForDetectionPermission(),
                    onClick = onToggleClick
                )
            }
        }

        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC)
        )
    }
}

/**
 * A 34dp frame image with a 31dp grey circle inside. The thumb's 15.5dp radius is half of 31dp,
 * which keeps the photo round. A blank portrait leaves only the grey circle.
 */
@Composable
private fun DetectionPermissionAvatar(portrait: String) {
    Box(
        modifier = Modifier.size(34.dp),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(R.drawable.portrait_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit
        )
        Box(
            modifier = Modifier
                .size(31.dp)
                .clip(CircleShape)
                .background(colorResource(R.color.color_F0F0F0)),
            contentAlignment = Alignment.Center
        ) {
            if (portrait.isNotBlank()) {
                ImageThumb(
                    src = portrait,
                    modifier = Modifier.fillMaxSize(),
                    imageBorderRadius = 15.5.dp,
                    objectFit = ContentScale.Crop,
                )
            }
        }
    }
}

/**
 * `checked` picks between the two toggle drawables, and the whole image is the click target.
 */
@Composable
private fun DetectionPermissionToggle(
    checked: Boolean,
    onClick: () -> Unit
) {
    Image(
        painter = painterResource(if (checked) R.drawable.toggle2 else R.drawable.toggle1),
        contentDescription = null,
        modifier = Modifier
            .width(37.5.dp)
            .height(22.5.dp)
            .clickable(onClick = onClick),
        contentScale = ContentScale.Fit
    )
}

/**
 * Only `name` is rewritten; `roleName` is copied back unchanged, and every other field stays as
 * fetched.
 */
private fun normalizeDetectionPermissionContact(contact: BookServiceBookContact): BookServiceBookContact {
    return contact.copy(
        name = contact.detectionPermissionName(),
        roleName = contact.detectionPermissionRoleName()
    )
}

/**
 * `ifBlank` also treats a whitespace-only `realname` as missing. Example: realname " " and name
 * "Li" gives "Li".
 */
private fun BookServiceBookContact.detectionPermissionName(): String {
    return realname.ifBlank { name }
}

private fun BookServiceBookContact.detectionPermissionRoleName(): String {
    return roleName
}

private fun BookServiceBookContact.isAdminForDetectionPermission(): Boolean {
    return role == ROLE_ADMIN
}

/**
 * Priority is `bookId`, then `bookID`, then `id`, then 0. A key that is missing or cannot be
 * parsed falls through to the next one. Example: {"bookID": "42"} gives 42. A present `bookId` of
 * 0 is returned as is.
 */
private fun Map<String, Any>.routeBookId(): Long {
    return this["bookId"].asLong(this["bookID"].asLong(this["id"].asLong()))
}

private fun Map<String, Any>.responseCode(): Int {
    return this["code"].asInt(this["status"].asInt(this["responseCode"].asInt()))
}

/**
 * A present but empty `msg` does not fall through to `message`; the final `ifBlank` turns it into
 * `defaultValue`.
 */
private fun Map<String, Any>.responseMsg(defaultValue: String = "操作失败"): String {
    return this["msg"].asString(this["message"].asString(defaultValue)).ifBlank { defaultValue }
}

/**
 * `JSONObject.NULL` is treated the same as a missing key. Numbers and booleans become their text,
 * and any other type (maps, lists) gives the default.
 */
private fun Any?.asString(defaultValue: String = ""): String {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is String -> this
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}

/**
 * `toInt()` truncates decimals, so a parsed 200.0 still matches 200. Strings are trimmed first,
 * and booleans map to 1 and 0.
 */
private fun Any?.asInt(defaultValue: Int = 0): Int {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is Number -> toInt()
        is String -> trim().toIntOrNull() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

/**
 * Example: " 12 " gives 12, but "12.5" fails `toLongOrNull` and gives the default.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is Number -> toLong()
        is String -> trim().toLongOrNull() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}
