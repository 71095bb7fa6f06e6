/*
 * Shows the members of one attendance group and, outside view mode, lets the user switch each
 * member's manager flag through two HTTP endpoints. When the page arguments arrive or change, a
 * LaunchedEffect parses the group id and page type, then getMembers posts the list request on the
 * IO dispatcher. The response passes through the asMap/asMapList normalizers and
 * toPermissionMember into the members state, which displayedMembers filters for view mode before
 * the rows are drawn. Tapping a row runs onToggle, which posts an update and flips that row
 * locally. A book-change listener held for the composition's lifetime reloads the list.
 */
package cn.valrorio.book.pages.book.attendance.permission

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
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
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.models.Book
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * TYPE_SETTING is the page type used when the "type" argument is blank or missing; isViewType only
 * tests equality with TYPE_VIEW, so any other type string also behaves as setting mode.
 */
private const val TYPE_SETTING = "设置"
private const val TYPE_VIEW = "查看"

/**
 * Relative endpoint paths passed to httpManager.post: the list path returns the group's members,
 * the upt path changes one member's flag.
 */
private const val API_MANAGER_LIST = "attendance/group/manager/list"
private const val API_MANAGER_UPT = "attendance/group/manager/upt"

/**
 * Each of the public entry points in this file takes the same four arguments and only forwards
 * them unchanged to BookAttendancePermissionPermissionPage.
 */
@Composable
fun Permission(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) = BookAttendancePermissionPermissionPage(
    params = params,
    modifier = modifier,
    onBack = onBack,
    onNavigate = onNavigate
)

@Composable
fun PermissionPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) = BookAttendancePermissionPermissionPage(
    params = params,
    modifier = modifier,
    onBack = onBack,
    onNavigate = onNavigate
)

@Composable
fun AttendancePermissionPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) = BookAttendancePermissionPermissionPage(
    params = params,
    modifier = modifier,
    onBack = onBack,
    onNavigate = onNavigate
)

@Composable
fun AttendancePermissionPermissionPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) = BookAttendancePermissionPermissionPage(
    params = params,
    modifier = modifier,
    onBack = onBack,
    onNavigate = onNavigate
)

@Composable
fun CashbookAttendancePermissionPermissionPageBuilder(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) = BookAttendancePermissionPermissionPage(
    params = params,
    modifier = modifier,
    onBack = onBack,
    onNavigate = onNavigate
)

/**
 * Holds all page state in remembered Compose state, so it survives recomposition but not leaving
 * the composition.
 */
@Composable
internal fun BookAttendancePermissionPermissionPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Used only for the error log in getMembers and onToggle.
    val logger = remember { Logger("AttendancePermission") }
    val scope = rememberCoroutineScope()
    // Wrapped with rememberUpdatedState so the effects and the nav bar always call the newest
    // onBack without restarting the LaunchedEffect.
    val latestOnBack = rememberUpdatedState(onBack)
    // A copy of the active book, refreshed before every load, so the role check in onToggle uses
    // the book as of the last load.
    var currentBook by remember { mutableStateOf(bookManagerService.book.copy()) }
    // groupId stays 0 until the arguments are parsed; validParams and onToggle both reject 0, so
    // no request is sent before that.
    var groupId by remember { mutableStateOf(0L) }
    var pageType by remember { mutableStateOf(TYPE_SETTING) }
    var members by remember { mutableStateOf<List<AttendancePermissionMember>>(emptyList()) }
    // Gates row rendering and is reset to false each time the arguments change, so rows are not
    // drawn until a valid group id has been applied.
    var pageReady by remember { mutableStateOf(false) }

    // Re-reads the book, validates the ids, and posts the current user id, book id and group id.
    // Any non-200 code or exception leaves an empty list rather than the previous one.
    suspend fun getMembers() {
        currentBook = bookManagerService.book.copy()
        // Invalid ids clear the list without a request and without showing the loading indicator.
        if (!validParams(currentBook, groupId)) {
            members = emptyList()
            return
        }

        Uni.showLoading()
        try {
            val response = withContext(Dispatchers.IO) {
                httpManager.post<Map<String, Any?>>(
                    url = API_MANAGER_LIST,
                    data = mapOf(
                        "userId" to userService.user.userId,
                        "bookId" to currentBook.bookId,
                        "groupId" to groupId
                    )
                )
            }
            Uni.hideLoading()
            if (response.responseCode() == 200) {
                // "data" may be a List, a JSONArray or a JSON string; entries that are not objects
                // are dropped, so a missing or malformed "data" gives an empty list.
                members = response["data"].asMapList().map { it.toPermissionMember() }
            } else {
                members = emptyList()
            }
        } catch (e: Exception) {
            Uni.hideLoading()
            members = emptyList()
            logger.error("[AttendancePermission] ${API_MANAGER_LIST} error", e.message ?: "")
        }
    }

    // Checks run in order: view mode, presence in the list, creator role, roleName permission,
    // then ids. Only when all pass is a request sent.
    suspend fun onToggle(member: AttendancePermissionMember) {
        // In view mode rows stay clickable, but taps do nothing here.
        if (pageType == TYPE_VIEW) return
        // The tapped member is matched by userId against the current list; if a reload removed
        // that member, the tap is ignored.
        val index = members.indexOfFirst { it.userId == member.userId }
        if (index < 0) return

        // A member whose role equals this value cannot be toggled, and this check runs before the
        // roleName check.
        if (member.role == "管理员") {
            Uni.showToast("账本创建人不可关闭")
            return
        }

        // A member whose roleName equals this value can be changed only when the current book role
        // is the same value; the toast text depends on whether the member is currently a manager.
        if (member.roleName == "管理员" && currentBook.bookRole != "管理员") {
            Uni.showToast(if (member.manager) "不能关闭账本管理员的权限" else "仅账本创建人可开启")
            return
        }

        // Repeats the positivity checks of validParams except the user id, because the request
        // carries the member's userId instead.
        if (currentBook.bookId <= 0L || groupId <= 0L) {
            Uni.showToast("参数错误，请稍后再试")
            return
        }

        Uni.showLoading("正在修改")
        try {
            // The "role" sent is the inverse of the tapped member's flag: manager = true sends 0
            // and manager = false sends 1.
            val response = withContext(Dispatchers.IO) {
                httpManager.post<Map<String, Any?>>(
                    url = API_MANAGER_UPT,
                    data = mapOf(
                        "userId" to member.userId,
                        "bookId" to currentBook.bookId,
                        "groupId" to groupId,
                        "role" to if (member.manager) 0L else 1L
                    )
                )
            }
            Uni.hideLoading()
            if (response.responseCode() == 200) {
                // The row is set locally only after a 200 response, matched by userId to the value
                // that was sent, so the list is not refetched after a change.
                members = members.map { item ->
                    if (item.userId == member.userId) item.copy(manager = !member.manager) else item
                }
                // The toast reads the flag captured at tap time, which is the value before the
                // change.
                Uni.showToast(if (member.manager) "已关闭权限" else "已开启权限")
            } else {
                // Uses the server message from msg, message or errMsg, falling back to the given
                // default.
                Uni.showToast(response.responseMsg("修改失败"))
            }
        } catch (e: Exception) {
            Uni.hideLoading()
            // A cancellation is rethrown after the loading indicator is hidden, so leaving the
            // page cancels the call without showing an error toast.
            if (e is CancellationException) throw e
            logger.error("[AttendancePermission] ${API_MANAGER_UPT} error", e.message ?: "")
            Uni.showToast("网络异常，请稍后再试")
        }
    }

    // Keyed on params, so new arguments cancel any running load from the previous key and start
    // over.
    LaunchedEffect(params) {
        pageReady = false
        currentBook = bookManagerService.book.copy()
        // On a bad group id, parseAndApplyParams has already shown a toast and called onBack; the
        // effect stops with pageReady still false.
        if (!parseAndApplyParams(params, latestOnBack, { value -> groupId = value }, { value -> pageType = value })) return@LaunchedEffect
        pageReady = true
        getMembers()
    }

    // Registered once per composition. onBookChange returns a cancel function, which is called on
    // dispose. Reloads run in the composition scope, and getMembers returns early while groupId is
    // still 0.
    DisposableEffect(Unit) {
        // Reload the member list whenever the active book changes
        val cancelBookListener = bookManagerService.onBookChange { _ ->
            scope.launch {
                getMembers()
            }
        }
        onDispose {
            cancelBookListener()
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0))
    ) {
        // onBackClick receives the lambda held in latestOnBack at the time of composition.
        NavBar(
            title = pageTitle(pageType),
            onBackClick = latestOnBack.value
        )

        // The weight makes this column fill the height left below the nav bar, and it scrolls when
        // the rows overflow.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.Start
        ) {
            if (pageReady) {
                // Recomputed on every recomposition from the current type and list.
                val displayList = displayedMembers(pageType, members)
                for (index in displayList.indices) {
                    val member = displayList[index]
                    // isLast leaves out the divider under the final row; onClick passes onToggle
                    // the member captured at render, whose flag decides the request.
                    AttendancePermissionMemberRow(
                        member = member,
                        isSettingType = !isViewType(pageType),
                        isLast = index == displayList.lastIndex,
                        onClick = {
                            scope.launch {
                                onToggle(member)
                            }
                        }
                    )
                }
            }
        }
    }
}

private fun isViewType(pageType: String): Boolean {
    return pageType == TYPE_VIEW
}

private fun pageTitle(pageType: String): String {
    // The title depends only on whether the page is in view mode.
    return if (isViewType(pageType)) "考勤打卡管理人" else "设置考勤组管理员和审批人"
}

private fun displayedMembers(
    pageType: String,
    members: List<AttendancePermissionMember>
): List<AttendancePermissionMember> {
    return if (isViewType(pageType)) {
        // Example: members [manager, creator-role, plain] show two rows in view mode; setting mode
        // shows all three.
        members.filter { it.manager || it.role == "管理员" }
    } else {
        members
    }
}

private fun validParams(
    currentBook: Book,
    groupId: Long
): Boolean {
    // All three ids must be positive; missing ids decode to 0 and fail here.
    return userService.user.userId > 0L &&
        currentBook.bookId > 0L &&
        groupId > 0L
}

private fun parseAndApplyParams(
    params: Map<String, Any?>,
    latestOnBack: State<() -> Unit>,
    onGroupIdChange: (Long) -> Unit,
    onPageTypeChange: (String) -> Unit
): Boolean {
    // Page arguments may arrive nested under "param"
    val pageParam = params["param"].asMap() ?: params
    // asLong accepts numbers, integer strings and booleans: "12" gives 12, while "abc" or an
    // absent key gives 0 and is rejected below.
    val groupId = pageParam["groupId"].asLong()

    // Rejection both warns and navigates back, and the caller then skips the load.
    if (groupId <= 0L) {
        Uni.showToast("参数错误")
        latestOnBack.value.invoke()
        return false
    }

    onGroupIdChange(groupId)
    // The type is trimmed, and a blank or missing value becomes TYPE_SETTING.
    onPageTypeChange(pageParam["type"].asString().trim().ifBlank { TYPE_SETTING })
    return true
}

/**
 * One tappable member row; in setting mode it shows name, roleName and a toggle image, and in view
 * mode it shows the name only.
 */
@Composable
private fun AttendancePermissionMemberRow(
    member: AttendancePermissionMember,
    isSettingType: Boolean,
    isLast: Boolean,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(55.dp)
                .padding(start = 15.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically
            ) {
                AttendancePermissionAvatar(member.portrait)
                if (isSettingType) {
                    Column(
                        modifier = Modifier
                            .padding(start = 10.dp)
                            .weight(1f),
                        horizontalAlignment = Alignment.Start,
                        verticalArrangement = Arrangement.Center
                    ) {
                        Text(
                            text = member.name,
                            color = colorResource(R.color.color_000000),
                            fontSize = displayService.getFontSize(13f).sp,
                            lineHeight = displayService.getFontSize(16f).sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        Text(
                            text = member.roleName,
                            color = colorResource(R.color.color_606060),
                            fontSize = displayService.getFontSize(10f).sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                } else {
                    Text(
                        text = member.name,
                        color = colorResource(R.color.color_000000),
                        fontSize = displayService.getFontSize(13f).sp,
                        lineHeight = displayService.getFontSize(16f).sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier
                            .padding(start = 10.dp)
                            .weight(1f)
                    )
                }
            }

            if (isSettingType) {
                Row(
                    modifier = Modifier
                        .padding(end = 15.dp)
                        .size(width = 50.dp, height = 55.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Uses the same manager-or-creator test as the view-mode filter, so creators
                    // always appear switched on.
                    Image(
                        painter = painterResource(
                            if (member.manager || member.role == "管理员") {
                                R.drawable.toggle2
                            } else {
                                R.drawable.toggle1
                            }
                        ),
                        contentDescription = null,
                        modifier = Modifier.size(width = 37.5.dp, height = 22.5.dp),
                        contentScale = ContentScale.Fit
                    )
                }
            }
        }
        // A 0.5dp divider separates rows; it is not drawn after the final row.
        if (!isLast) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(0.5.dp)
                    .background(colorResource(R.color.color_DCDCDC))
            )
        }
    }
}

/**
 * A 35dp frame image with a 32dp circular portrait on top; a blank portrait URL shows the bundled
 * placeholder instead of loading one.
 */
@Composable
private fun AttendancePermissionAvatar(portrait: String, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .size(35.dp),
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
                .size(32.dp)
                .clip(CircleShape)
                .background(colorResource(R.color.color_F0F0F0)),
            contentAlignment = Alignment.Center
        ) {
            if (portrait.isBlank()) {
                Image(
                    painter = painterResource(R.drawable.portrait),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            } else {
                ImageThumb(
                    src = portrait,
                    modifier = Modifier.fillMaxSize(),
                    imageBorderRadius = 16.dp,
                    objectFit = ContentScale.Crop
                )
            }
        }
    }
}

/**
 * name falls back to nickname and portrait to portraitUrl when the first key is blank; a missing
 * or unparsable userId becomes 0, and a missing manager flag becomes false.
 */
private fun Map<String, Any?>.toPermissionMember(): AttendancePermissionMember {
    return AttendancePermissionMember(
        userId = firstLong("userId"),
        name = firstString("name", "nickname"),
        portrait = firstString("portrait", "portraitUrl"),
        manager = firstBoolean("manager"),
        role = firstString("role"),
        roleName = firstString("roleName")
    )
}

private fun Map<String, Any?>.responseCode(): Int {
    // "code" wins, and "status" serves as its default: {"status":200} gives 200, and
    // {"code":"x","status":200} also gives 200 because "x" does not parse.
    return this["code"].asInt(this["status"].asInt())
}

private fun Map<String, Any?>.responseMsg(defaultValue: String): String {
    // Takes the first non-blank of msg, message and errMsg, else the given default.
    return firstString("msg", "message", "errMsg").ifBlank { defaultValue }
}

private fun Any?.unwrapData(): Any? {
    val map = this.asMap()
    return if (map != null && map["data"] != null) map["data"] else this
}

private fun Any?.toRecordRows(): List<Map<String, Any?>> {
    val rows = this.asMapList()
    if (rows.isNotEmpty()) return rows

    val map = this.asMap() ?: emptyMap()
    val listRows = map["list"].asMapList()
    if (listRows.isNotEmpty()) return listRows

    return map.entries
        .mapNotNull { entry ->
            entry.key.toIntOrNull()?.takeIf { it >= 0 }?.let { entry.value.asMap() }
        }
}

/**
 * Numbers and booleans are stringified; blank values are skipped. Example: {"name":"",
 * "nickname":"A"} with keys name, nickname gives "A", and no match gives "".
 */
private fun Map<String, Any?>.firstString(vararg keys: String): String {
    return keys.firstNotNullOfOrNull { key ->
        val value = this[key].asString()
        value.ifBlank { null }
    } ?: ""
}

/**
 * The first key whose value parses wins; if none does, the result is 0.
 */
private fun Map<String, Any?>.firstLong(vararg keys: String): Long {
    // Long.MIN_VALUE marks a missing or unparsable value
    return keys.firstNotNullOfOrNull { key ->
        val value = this[key].asLong(Long.MIN_VALUE)
        value.takeIf { it != Long.MIN_VALUE }
    } ?: 0L
}

private fun Map<String, Any?>.firstBoolean(vararg keys: String): Boolean {
    // Null values are skipped, but the first non-null value decides even when it cannot be read as
    // true: "yes" or 1 gives true, and "no" gives false.
    return keys.firstNotNullOfOrNull { key -> this[key]?.asBoolean() } ?: false
}

/**
 * Map keys are stringified and nested JSON values are normalized, so callers only see Kotlin maps
 * and lists.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { (key, value) -> key.toString() to normalizeJsonValue(value) }
        is JSONObject -> toMapValue()
        // Strings are parsed as JSON objects; invalid JSON yields null
        is String -> trim().takeIf { it.isNotEmpty() }?.let { text ->
            runCatching { JSONObject(text).toMapValue() }.getOrNull()
        }
        else -> null
    }
}

private fun Any?.asMapList(): List<Map<String, Any?>> {
    // Entries that are not objects are dropped in every branch, and any value that cannot be
    // parsed yields an empty list rather than an error.
    return when (this) {
        is List<*> -> mapNotNull { it.asMap() }
        is JSONArray -> buildList<Map<String, Any?>> {
            // opt(i) returns the raw element, and asMap keeps only those that are objects or
            // object strings.
            for (i in 0 until length()) {
                opt(i).asMap()?.let { add(it) }
            }
        }
        // Strings may hold a JSON array or an object wrapping a "list" array
        is String -> trim().takeIf { it.isNotEmpty() }?.let { text ->
            runCatching {
                (if (text.startsWith("[")) JSONArray(text) else JSONObject(text).toMapValue()["list"]).asMapList()
            }.getOrDefault(emptyList())
        } ?: emptyList()
        else -> emptyList()
    }
}

/**
 * A LinkedHashMap keeps the JSON key order; nested objects and arrays are converted recursively
 * through normalizeJsonValue.
 */
private fun JSONObject.toMapValue(): Map<String, Any?> {
    val map = LinkedHashMap<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        map[key] = normalizeJsonValue(opt(key))
    }
    return map
}

private fun JSONArray.toListValue(): List<Any?> {
    val list = ArrayList<Any?>()
    for (i in 0 until length()) {
        list.add(normalizeJsonValue(opt(i)))
    }
    return list
}

/**
 * JSONObject.NULL becomes null, so the asX readers fall back to their defaults for it.
 */
private fun normalizeJsonValue(value: Any?): Any? {
    return when {
        value == null || value == JSONObject.NULL -> null
        value is JSONObject -> value.toMapValue()
        value is JSONArray -> value.toListValue()
        else -> value
    }
}

/**
 * Maps, lists and null give the default.
 */
private fun Any?.asString(defaultValue: String = ""): String {
    return when (this) {
        is String -> this
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}

/**
 * Fractional numbers are truncated (3.9 gives 3), but the string "3.9" does not parse and gives
 * the default.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> toLongOrNull() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Follows the same rules as asLong, but at Int width.
 */
private fun Any?.asInt(defaultValue: Int = 0): Int {
    return when (this) {
        is Number -> toInt()
        is String -> toIntOrNull() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

/**
 * Strings are matched case-insensitively after trimming; only "true", "1" and "yes" give true, and
 * any other string gives false rather than the default.
 */
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> {
            val text = trim().lowercase(Locale.US)
            text == "true" || text == "1" || text == "yes"
        }
        else -> defaultValue
    }
}
