/*
 * Renders the attendance settings screen for the current book. It shows a switch row, the book's
 * attendance groups while the switch is on, and an add-group button for managers. On entry, on a
 * book change or on a refresh event, it re-reads the book snapshot and then posts a status request
 * and a group-list request. User actions post a status toggle, a group add, or a group-settings
 * read that ends in onNavigate. Change counters and captured book ids let late replies be dropped,
 * and a nonzero routeTransitionRequestId marks a single pending navigation. The private helpers at
 * the end turn loosely typed replies into maps, lists, numbers and booleans.
 */
package cn.valrorio.book.pages.book.attendance.attendance.components.setting

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.pages.book.attendance.AttendanceTabState
import cn.valrorio.common.components.Icon
import cn.valrorio.common.models.Book
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Endpoint paths passed to httpManager.post; every request below sends userId and bookId, plus
 * groupId or name where needed.
 */
private const val API_SETTING_STATUS = "attendance/setting/status"
private const val API_MODIFY_STATUS = "attendance/modify/status"
private const val API_GROUP_LIST = "attendance/group/list"
private const val API_GROUP_ADD = "attendance/group/add"
private const val API_GET_SETTING = "attendance/get/setting"
/**
 * Route handed to onNavigate once a group's settings have loaded.
 */
private const val ROUTE_GROUP = "pages/book/attendance/group/group"

@Composable
fun Setting(
    modifier: Modifier = Modifier,
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Remembered so the same logger instance survives recompositions.
    val logger = remember { Logger("AttendanceSetting") }
    val scope = rememberCoroutineScope()
    // The launched coroutine in openGroup calls this rather than onNavigate, so a callback that
    // changes while the request runs is still the one invoked.
    val latestOnNavigate by rememberUpdatedState(onNavigate)

    // Local snapshot of the managed book; only refreshBookSnapshot assigns it, so the screen sees
    // book changes only after loadUserAndBook runs.
    val book = remember { mutableStateOf(bookManagerService.book.copy()) }
    // Switch state shown in the status row; false also hides the group list and add button.
    val status = remember { mutableStateOf(false) }
    // Counts the switch's changes: a status load sent before one answers with what the server held before it.
    val statusChanges = remember { mutableIntStateOf(0) }
    // Bumped after a successful group add so a list request already in flight cannot overwrite the
    // list that add returned.
    val groupChanges = remember { mutableIntStateOf(0) }
    val groups = remember { mutableStateOf<List<SettingAttendanceGroupItem>>(emptyList()) }
    // Book id the page last cleared its state for; 0 means no book has been initialised yet.
    val lastInitBookId = remember { mutableLongStateOf(0L) }
    // Group whose row stays highlighted while its navigation is pending; 0 means none.
    val navigationPressedGroupId = remember { mutableLongStateOf(0L) }
    // Id (from System.nanoTime) of the navigation in progress; 0 means none, and any nonzero value
    // blocks further group taps.
    val routeTransitionRequestId = remember { mutableLongStateOf(0L) }
    // Keyed on bookId only, so the userId is read when the book changes; the key then selects both
    // the cache slot and a fresh ScrollState below.
    val pageScrollKey = remember(book.value.bookId) { "${userService.user.userId}:${book.value.bookId}" }
    // Scroll position is restored per user and book.
    val pageScrollState = key(pageScrollKey) {
        // key() discards the old ScrollState when the key changes, so the new one starts from the
        // cached offset for this user and book.
        rememberScrollState(AttendanceSettingScrollCache.read(pageScrollKey))
    }

    // Runs the two loads one after the other, status first; each checks its own preconditions and
    // drops stale answers.
    suspend fun reloadAsync() {
        loadAttendanceStatus(logger, book, status, statusChanges)
        loadGroups(logger, book, groups, groupChanges)
    }

    // Full (re)initialisation: refresh the snapshot, then clear or keep the current data depending
    // on whether the book is new, then load.
    suspend fun initPage() {
        loadUserAndBook(logger, book)
        // Without a valid book there is nothing to request, so both views are emptied and no
        // request is sent.
        if (book.value.bookId <= 0L) {
            status.value = false
            groups.value = emptyList()
            return
        }
        // Clearing only when the book id differs keeps the current rows visible during a plain
        // re-init of the same book, while a new book never briefly shows the previous book's
        // status or groups.
        if (lastInitBookId.value != book.value.bookId) {
            lastInitBookId.value = book.value.bookId
            status.value = false
            groups.value = emptyList()
        }
        reloadAsync()
    }

    // Refresh used by the refresh event: the id is captured before the snapshot is re-read, so a
    // book switch detected here goes through initPage and its clearing.
    suspend fun reload() {
        val requestBookId = book.value.bookId
        loadUserAndBook(logger, book)
        if (requestBookId != book.value.bookId) {
            initPage()
            return
        }
        reloadAsync()
    }

    // Toggles attendance on the server; the request carries no target state, so the new status is
    // taken from the reply's data.
    fun update() {
        // Guard on the current snapshot: both user id and book id must be positive.
        if (!validParams(book)) {
            Uni.showToast("参数错误，请稍后再试")
            return
        }

        scope.launch {
            Uni.showLoading()
            try {
                // The network call runs on the IO dispatcher; the state writes after it resume in
                // the launching scope.
                val res = withContext(Dispatchers.IO) {
                    httpManager.post<Map<String, Any?>>(
                        API_MODIFY_STATUS,
                        mapOf(
                            "userId" to userService.user.userId,
                            "bookId" to book.value.bookId
                        )
                    )
                }
                Uni.hideLoading()
                if (responseCode(res) == 200) {
                    // unwrapData tolerates a nested data object; for example a data of {"data": 1}
                    // yields 1, and asBoolean turns that into true.
                    status.value = asBoolean(unwrapData(res["data"]))
                    // Invalidates any status load that was started before this change.
                    statusChanges.intValue++
                    Uni.showToast(if (status.value) "已开启" else "已关闭")
                } else {
                    Uni.showToast(responseMsg(res, "修改失败"))
                }
            } catch (error: Exception) {
                Uni.hideLoading()
                // Any exception from the request lands here; status is left unchanged.
                logger.error("[AttendanceSetting] attendance/modify/status error", error.message ?: "")
                Uni.showToast("网络异常，请稍候再试")
            }
        }
    }

    // Starts navigation to one group's settings page; at most one such navigation may be pending
    // at a time.
    fun openGroup(item: SettingAttendanceGroupItem) {
        if (!validParams(book)) {
            Uni.showToast("参数错误，请稍后再试")
            return
        }
        // A pending navigation blocks a second tap on any row until it is cleared.
        if (routeTransitionRequestId.value != 0L) return

        // The offset is saved before leaving, independent of the snapshotFlow collector below.
        AttendanceSettingScrollCache.update(pageScrollKey, pageScrollState.value)
        val requestId = System.nanoTime()
        // Setting the pressed id keeps this row highlighted through the request, even after the
        // finger lifts.
        navigationPressedGroupId.value = item.groupId
        routeTransitionRequestId.value = requestId
        scope.launch {
            // Let two frames pass before loading the group settings.
            withFrameNanos { }
            withFrameNanos { }
            // If the pending request was cleared or replaced during the wait, this launch stops
            // without requesting.
            if (routeTransitionRequestId.value != requestId) return@launch
            Uni.showLoading()
            try {
                val res = withContext(Dispatchers.IO) {
                    httpManager.post<Map<String, Any?>>(
                        API_GET_SETTING,
                        mapOf(
                            "userId" to userService.user.userId,
                            "groupId" to item.groupId,
                            "bookId" to book.value.bookId
                        )
                    )
                }
                Uni.hideLoading()
                if (responseCode(res) == 200) {
                    // Prefers the local snapshot's id and falls back to the service's book when
                    // the snapshot holds none.
                    val bookId = if (book.value.bookId > 0L) book.value.bookId else bookManagerService.book.bookId
                    AttendanceTabState.write(bookId, 3)
                    // The request id travels with the route parameters, and the
                    // transition-finished listener below compares the id it receives against the
                    // pending one.
                    latestOnNavigate(
                        ROUTE_GROUP,
                        mapOf(
                            "group" to item.raw,
                            "setting" to unwrapData(res["data"]),
                            "__routeTransitionRequestId" to requestId
                        )
                    )
                } else {
                    // Failure clears the pending state only if it still belongs to this request.
                    clearPendingNavigation(routeTransitionRequestId, navigationPressedGroupId, requestId)
                    Uni.showToast(responseMsg(res, "加载失败"))
                }
            } catch (error: Exception) {
                Uni.hideLoading()
                clearPendingNavigation(routeTransitionRequestId, navigationPressedGroupId, requestId)
                logger.error("[AttendanceSetting] attendance/get/setting error", error.message ?: "")
                Uni.showToast("网络异常，请稍候再试")
            }
        }
    }

    // The name is trimmed first, so an all-space entry counts as empty and no request is sent.
    fun createGroup(name: String) {
        val groupName = name.trim()
        if (groupName.isBlank()) {
            Uni.showToast("请输入考勤组名称")
            return
        }
        if (!validParams(book)) {
            Uni.showToast("参数错误，请稍后再试")
            return
        }
        scope.launch {
            Uni.showLoading()
            try {
                val res = withContext(Dispatchers.IO) {
                    httpManager.post<Map<String, Any?>>(
                        API_GROUP_ADD,
                        mapOf(
                            "userId" to userService.user.userId,
                            "bookId" to book.value.bookId,
                            "name" to groupName
                        )
                    )
                }
                Uni.hideLoading()
                if (responseCode(res) == 200) {
                    // The add reply is expected to carry the group list; it replaces the shown
                    // list instead of triggering a reload.
                    groups.value = asMapList(unwrapData(res["data"])).map { it.toSettingGroupItem() }
                    groupChanges.intValue++
                    Uni.showToast("新增成功")
                } else {
                    Uni.showToast(responseMsg(res, "新增失败"))
                }
            } catch (error: Exception) {
                Uni.hideLoading()
                logger.error("[AttendanceSetting] attendance/group/add error", error.message ?: "")
                Uni.showToast("网络异常，请稍候再试")
            }
        }
    }

    // Opens an editable dialog capped at 20 characters; only a confirm passes the entered text on
    // to createGroup.
    fun onAdd() {
        Uni.showModal(
            title = "新增考勤组",
            showCancel = true,
            cancelText = "取消",
            confirmText = "确定",
            editable = true,
            placeholderText = "考勤组名称",
            maxLength = 20,
            success = { result ->
                if (result.confirm) {
                    createGroup(result.content)
                }
            }
        )
    }

    // The prompt text depends on the current status, and the toggle itself waits for the user to
    // confirm.
    fun onStatus() {
        Uni.showModal(
            title = "提示",
            content = if (status.value) "确定关闭考勤打卡吗？" else "确定开启考勤打卡吗？",
            showCancel = true,
            cancelText = "取消",
            confirmText = "确定",
            success = { result ->
                if (result.confirm) update()
            }
        )
    }

    // Runs once when the screen enters composition; later loads come from the event and
    // book-change listeners.
    LaunchedEffect(Unit) {
        initPage()
    }

    // Restarts with each new ScrollState or key, writing every distinct offset to the cache as the
    // user scrolls.
    LaunchedEffect(pageScrollState, pageScrollKey) {
        snapshotFlow { pageScrollState.value }
            .distinctUntilChanged()
            .collect { value -> AttendanceSettingScrollCache.update(pageScrollKey, value) }
    }

    // Restarted together with the scroll state, so the final offset is flushed under the key it
    // belongs to before the next key takes over.
    DisposableEffect(pageScrollState, pageScrollKey) {
        val subscriptionId = EventUtil.on("main.routeTransition.finished") { payload ->
            val data = payload as? Map<*, *>
            val requestId = asLong(data?.get("__routeTransitionRequestId"), 0L)
            // A finished event for an older or unknown request is ignored; only the pending one
            // resets the highlight and unblocks taps.
            if (requestId != 0L && requestId == routeTransitionRequestId.value) {
                navigationPressedGroupId.value = 0L
                routeTransitionRequestId.value = 0L
            }
        }
        onDispose {
            AttendanceSettingScrollCache.update(pageScrollKey, pageScrollState.value)
            EventUtil.off(subscriptionId)
        }
    }

    // Registered once for the screen's lifetime; both listeners start coroutines in the
    // composition scope, which is cancelled when the screen leaves.
    DisposableEffect(Unit) {
        val subscriptionId = EventUtil.on("attendance-refresh-setting") {
            scope.launch { reload() }
        }
        val cancelBookChange = bookManagerService.onBookChange {
            scope.launch {
                // initPage refreshes the snapshot itself as well, so the book is read twice here
                // before the page reloads.
                loadUserAndBook(logger, book)
                initPage()
            }
        }
        // Both subscriptions are removed on dispose so no reload is launched for a screen that is
        // gone.
        onDispose {
            EventUtil.off(subscriptionId)
            cancelBookChange()
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(pageScrollState)
                .background(colorResource(R.color.color_F0F0F0))
        ) {
            SettingStatusRow(
                bookName = book.value.bookName,
                status = status.value,
                onClick = ::onStatus
            )

            // Groups and the add button exist only while the switch is on, so turning it off hides
            // them without clearing the list.
            if (status.value) {
                groups.value.forEach { item ->
                    SettingGroupRow(
                        item = item,
                        pressed = navigationPressedGroupId.value == item.groupId,
                        onClick = { openGroup(item) }
                    )
                }

                // Shown either for the book's manager role or when any loaded group flags the user
                // as manager.
                if (isManager(book, groups)) {
                    AddGroupButton(onClick = ::onAdd)
                }
            }
        }
    }
}

/**
 * Resets the pending-navigation pair only when requestId is nonzero and still current, so a late
 * failure cannot clear a newer navigation.
 */
private fun clearPendingNavigation(
    transitionRequestId: MutableLongState,
    pressedGroupId: MutableLongState,
    requestId: Long
) {
    if (requestId != 0L && transitionRequestId.value == requestId) {
        pressedGroupId.value = 0L
        transitionRequestId.value = 0L
    }
}

/**
 * Both ids must be positive; 0 or a negative id counts as missing.
 */
private fun validParams(book: MutableState<Book>): Boolean =
    userService.user.userId > 0L && book.value.bookId > 0L

private fun isManager(
    book: MutableState<Book>,
    groups: MutableState<List<SettingAttendanceGroupItem>>
): Boolean {
    // Compares bookRole against one fixed role string; failing that, any group whose manager flag
    // is true grants the button.
    if (book.value.bookRole == "管理员") return true
    return groups.value.any { it.manager }
}

private fun refreshBookSnapshot(book: MutableState<Book>) {
    // Stores a copy() of the service's current book, and this is the only place the local book
    // state changes.
    book.value = bookManagerService.book.copy()
}

/**
 * Each step has its own try so a failure reading the user still lets the book snapshot refresh;
 * errors are logged, never thrown.
 */
private suspend fun loadUserAndBook(
    logger: Logger,
    book: MutableState<Book>
) {
    try {
        userService.user.userId
    } catch (error: Exception) {
        logger.error("[AttendanceSetting] load user error", error.message ?: "")
    }

    try {
        refreshBookSnapshot(book)
    } catch (error: Exception) {
        logger.error("[AttendanceSetting] load book error", error.message ?: "")
    }
}

private suspend fun loadAttendanceStatus(
    logger: Logger,
    book: MutableState<Book>,
    status: MutableState<Boolean>,
    statusChanges: MutableIntState
) {
    // An invalid user or book forces the switch off without sending a request.
    if (!validParams(book)) {
        status.value = false
        return
    }
    // Change count and book id are captured before the request, and the reply is applied only if
    // both are still the same.
    val changes = statusChanges.intValue
    val requestBookId = book.value.bookId
    try {
        val res = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                API_SETTING_STATUS,
                mapOf(
                    "userId" to userService.user.userId,
                    "bookId" to book.value.bookId
                )
            )
        }
        // On a non-200 reply or an error the status keeps its last value; only an invalid user or
        // book forces it off. An answer overtaken by a switch change keeps the switch as changed.
        if (responseCode(res) == 200 && changes == statusChanges.intValue && requestBookId == book.value.bookId) {
            status.value = asBoolean(unwrapData(res["data"]))
        }
    } catch (error: Exception) {
        logger.error("[AttendanceSetting] attendance/setting/status error", error.message ?: "")
    }
}

private suspend fun loadGroups(
    logger: Logger,
    book: MutableState<Book>,
    groups: MutableState<List<SettingAttendanceGroupItem>>,
    groupChanges: MutableIntState
) {
    // Without valid ids the list is emptied, mirroring the status load.
    if (!validParams(book)) {
        groups.value = emptyList()
        return
    }
    val changes = groupChanges.intValue
    // Captured so a reply for a previous book is dropped after a book switch.
    val requestBookId = book.value.bookId
    try {
        val res = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                API_GROUP_LIST,
                mapOf(
                    "userId" to userService.user.userId,
                    "bookId" to book.value.bookId
                )
            )
        }
        // A list read before a group was added and answered after it keeps the added group's list.
        if (changes != groupChanges.intValue || requestBookId != book.value.bookId) return
        // A non-200 reply empties the list, unlike the status load, which keeps its last value.
        groups.value = if (responseCode(res) == 200) {
            asMapList(unwrapData(res["data"])).map { it.toSettingGroupItem() }
        } else {
            emptyList()
        }
    } catch (error: Exception) {
        logger.error("[AttendanceSetting] attendance/group/list error", error.message ?: "")
        // A failed request clears the list only if the book is still the one asked about.
        if (requestBookId == book.value.bookId) groups.value = emptyList()
    }
}

@Composable
private fun SettingStatusRow(
    bookName: String,
    status: Boolean,
    onClick: () -> Unit
) {
    // The row uses its own interaction source so pressing shows the pressed colour instead of a
    // ripple (indication is null).
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .fillMaxWidth()
            .background(
                colorResource(if (pressed) R.color.color_pressed else R.color.color_FFFFFF)
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
    ) {
        // A 5dp strip in the page background colour separates this row from what is above it.
        Spacer(
            modifier = Modifier
                .fillMaxWidth()
                .height(5.dp)
                .background(colorResource(R.color.color_F0F0F0))
        )

        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .fillMaxWidth()
                .height(55.dp)
        ) {
            // Inner area at 92% width; the 44dp title row sits at its top and the book name is
            // aligned to its bottom edge within the 55dp height.
            Box(
                contentAlignment = Alignment.TopStart,
                modifier = Modifier
                    .fillMaxWidth(0.92f)
                    .height(55.dp)
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(44.dp)
                ) {
                    Text(
                        text = "开启此账本考勤打卡",
                        color = colorResource(R.color.color_000000),
                        fontSize = displayService.getFontSize(15f).sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f)
                    )
                    // The drawable is chosen from status alone; the image has no click handling of
                    // its own, since the whole column is clickable.
                    Image(
                        painter = painterResource(if (status) R.drawable.toggle2 else R.drawable.toggle1),
                        contentDescription = null,
                        modifier = Modifier
                            .width(38.dp)
                            .height(23.dp)
                    )
                }

                Text(
                    text = bookName,
                    color = colorResource(R.color.color_A9A9A9),
                    fontSize = displayService.getFontSize(12f).sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth()
                )
            }
        }
    }
}

@Composable
private fun SettingGroupRow(
    item: SettingAttendanceGroupItem,
    pressed: Boolean,
    onClick: () -> Unit
) {
    // Keyed by groupId so a row reused for another group starts with fresh press state.
    val interactionSource = remember(item.groupId) { MutableInteractionSource() }
    val visualPressed by interactionSource.collectIsPressedAsState()
    // Highlighted while touched or while this group's navigation is pending, whichever holds.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .fillMaxWidth()
            .background(
                colorResource(if (visualPressed || pressed) R.color.color_pressed else R.color.color_FFFFFF)
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
    ) {
        Spacer(
            modifier = Modifier
                .fillMaxWidth()
                .height(5.dp)
                .background(colorResource(R.color.color_F0F0F0))
        )

        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .height(45.dp)
                .align(Alignment.CenterHorizontally)
        ) {
            Text(
                text = item.name,
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(15f).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )

            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // memberCount is the value worked out in toSettingGroupItem, joined into the text
                // as is.
                Text(
                    text = "参与考勤" + item.memberCount + "人",
                    color = colorResource(R.color.color_A9A9A9),
                    fontSize = displayService.getFontSize(14f).sp,
                    textAlign = TextAlign.End,
                    lineHeight = 18.sp,
                    modifier = Modifier.padding(end = 7.5.dp)
                )
                Icon(
                    symbol = "\uEAC3",
                    iconSize = 13f,
                    iconColor = colorResource(R.color.color_A9A9A9)
                )
            }
        }
    }
}

/**
 * Rounded button at 92% width with a 15dp start inset, shown under the group rows; pressing swaps
 * the background colour instead of drawing a ripple.
 */
@Composable
private fun AddGroupButton(onClick: () -> Unit) {
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .padding(start = 15.dp, top = 30.dp)
            .fillMaxWidth(0.92f)
            .height(45.dp)
            .background(
                colorResource(if (pressed) R.color.color_pressed else R.color.color_FFFFFF),
                RoundedCornerShape(25.dp)
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
    ) {
        Text(
            text = "新建考勤组",
            color = colorResource(R.color.color_C40000),
            fontSize = displayService.getFontSize(15f).sp
        )
    }
}

/**
 * Builds a group item from one reply map; raw keeps the whole map so it can be passed on to the
 * group page unchanged.
 */
private fun Map<String, Any?>.toSettingGroupItem(): SettingAttendanceGroupItem {
    val members = asMapList(get("members"))
    // Count order: the size of members, then the first int key that parses, then members.size.
    // firstInt stops at the first key that parses, so {"memberCount": 0, "count": 5} gives 0 at
    // that step and falls through to members.size.
    val memberCount = itemCount(get("members")).takeIf { it > 0 }
        ?: firstInt(
            "memberCount",
            "membersCount",
            "member_count",
            "members_count",
            "userCount",
            "usersCount",
            "count"
        ).takeIf { it > 0 }
        ?: members.size

    return SettingAttendanceGroupItem(
        groupId = firstLong("groupId"),
        name = firstString("name"),
        manager = firstBoolean("manager"),
        members = members,
        memberCount = memberCount,
        raw = this
    )
}

/**
 * Reads code, falling back to status and then 0; {"status": "200"} gives 200, and a non-numeric
 * code also falls back to status.
 */
private fun responseCode(res: Map<String, Any?>): Int =
    asInt(res["code"], asInt(res["status"], 0))

/**
 * The first non-blank message among the three keys, or the caller's fallback text when all are
 * blank or missing.
 */
private fun responseMsg(res: Map<String, Any?>, fallback: String): String =
    res.firstString("msg", "message", "errMsg").ifBlank { fallback }

/**
 * Steps one level into a map-like value that has a non-null data entry; anything else, including
 * non-JSON text, comes back unchanged.
 */
private fun unwrapData(value: Any?): Any? {
    val obj = asMap(value) ?: return value
    // When data is present the converted map's entry is returned, so nested JSON objects come back
    // as maps.
    return if (obj["data"] != null) obj["data"] else value
}

/**
 * Blank values are skipped, and numbers and booleans count as text; with no usable key the result
 * is empty.
 */
private fun Map<String, Any?>.firstString(vararg keys: String): String {
    for (key in keys) {
        val value = asString(get(key))
        if (!value.isBlank()) return value
    }
    return ""
}

private fun Map<String, Any?>.firstLong(vararg keys: String): Long {
    for (key in keys) {
        // Long.MIN_VALUE serves as the "not parseable" marker, so missing, non-numeric or nested
        // values move on to the next key; {"groupId": "12"} gives 12, and no match gives 0.
        val value = asLong(get(key), Long.MIN_VALUE)
        if (value != Long.MIN_VALUE) return value
    }
    return 0L
}

private fun Map<String, Any?>.firstInt(vararg keys: String): Int {
    for (key in keys) {
        // Same sentinel scheme with Int.MIN_VALUE; a parsed 0 is returned as is rather than
        // skipped.
        val value = asInt(get(key), Int.MIN_VALUE)
        if (value != Int.MIN_VALUE) return value
    }
    return 0
}

private fun Map<String, Any?>.firstBoolean(vararg keys: String): Boolean {
    for (key in keys) {
        val value = get(key)
        // The first non-null key decides, even if it converts to false; later keys are not
        // consulted.
        if (value != null) return asBoolean(value)
    }
    return false
}

/**
 * Converts a map, JSONObject or JSON object text into a String-keyed map with nested JSON values
 * normalised; anything else, including array text, gives null.
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> value.entries.associate { it.key.toString() to normalizeJsonValue(it.value) }
        is JSONObject -> value.toMapValue()
        is String -> {
            val raw = value.trim()
            // Malformed text yields null rather than an exception.
            if (raw.isEmpty()) null else runCatching { JSONObject(raw).toMapValue() }.getOrNull()
        }
        else -> null
    }
}

/**
 * Converts a list, JSONArray or JSON text into a list of maps, dropping elements that are not
 * map-like. A Map or JSONObject passed in directly yields an empty list.
 */
private fun asMapList(value: Any?): List<Map<String, Any?>> {
    return when (value) {
        is List<*> -> value.mapNotNull { asMap(it) }
        is JSONArray -> buildList {
            for (index in 0 until value.length()) {
                asMap(value.opt(index))?.let { add(it) }
            }
        }
        is String -> {
            val raw = value.trim()
            if (raw.isEmpty()) {
                emptyList()
            } else {
                runCatching {
                    // Text starting with "[" is read as the list itself; any other text is read as
                    // an object whose list entry holds the items, for example
                    // {"list":[{"groupId":1}]} gives one map.
                    if (raw.startsWith("[")) {
                        asMapList(JSONArray(raw))
                    } else {
                        asMapList(JSONObject(raw).toMapValue()["list"])
                    }
                }.getOrDefault(emptyList())
            }
        }
        else -> emptyList()
    }
}

/**
 * Counts items without converting them: lists and arrays by length, objects through their list,
 * members or count entries, and JSON text after parsing; anything else is 0.
 */
private fun itemCount(value: Any?): Int {
    return when (value) {
        is List<*> -> value.size
        is JSONArray -> value.length()
        is Map<*, *> -> {
            val obj = asMap(value) ?: return 0
            // For an object, list is checked first, then members, then count; {"list": [],
            // "count": 3} gives 3 because an empty list falls through.
            itemCount(obj["list"]).takeIf { it > 0 }
                ?: itemCount(obj["members"]).takeIf { it > 0 }
                ?: asInt(obj["count"], 0)
        }
        is JSONObject -> itemCount(value.toMapValue())
        is String -> {
            val raw = value.trim()
            if (raw.isEmpty()) {
                0
            } else {
                runCatching {
                    if (raw.startsWith("[")) {
                        JSONArray(raw).length()
                    } else {
                        itemCount(JSONObject(raw).toMapValue())
                    }
                }.getOrDefault(0)
            }
        }
        else -> 0
    }
}

/**
 * Copies every key into a linked map in the iterator's order, converting nested objects and arrays
 * recursively.
 */
private fun JSONObject.toMapValue(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        result[key] = normalizeJsonValue(opt(key))
    }
    return result
}

/**
 * Array counterpart of toMapValue; elements are normalised recursively so nested structures become
 * plain lists and maps.
 */
private fun JSONArray.toListValue(): List<Any?> {
    val result = mutableListOf<Any?>()
    for (index in 0 until length()) {
        result += normalizeJsonValue(opt(index))
    }
    return result
}

private fun normalizeJsonValue(value: Any?): Any? {
    // JSONObject.NULL is mapped to null so the coercion helpers treat an explicit JSON null like a
    // missing key.
    if (value == null || value == JSONObject.NULL) return null
    if (value is JSONObject) return value.toMapValue()
    if (value is JSONArray) return value.toListValue()
    return value
}

/**
 * Only strings, numbers and booleans become text; maps, lists and null give the fallback.
 */
private fun asString(value: Any?, fallback: String = ""): String =
    when (value) {
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> fallback
    }

/**
 * Numbers are truncated (3.9 becomes 3), but the string "3.9" fails toLongOrNull and gives the
 * fallback; true and false become 1 and 0.
 */
private fun asLong(value: Any?, fallback: Long = 0L): Long =
    when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: fallback
        is Boolean -> if (value) 1L else 0L
        else -> fallback
    }

/**
 * Same rules as asLong at Int width; a Long beyond the Int range wraps as toInt does.
 */
private fun asInt(value: Any?, fallback: Int = 0): Int =
    when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: fallback
        is Boolean -> if (value) 1 else 0
        else -> fallback
    }

/**
 * Numbers count as true when their Int part is nonzero, so 0.5 gives false; null, maps and lists
 * give false.
 */
private fun asBoolean(value: Any?): Boolean =
    when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> {
            // Trimmed and lowercased first, so " ON " is true, while text such as "2" or "false"
            // matches no accepted token and gives false.
            val normalized = value.trim().lowercase()
            normalized == "1" || normalized == "true" || normalized == "yes" || normalized == "on" || normalized == "开启"
        }
        else -> false
    }
