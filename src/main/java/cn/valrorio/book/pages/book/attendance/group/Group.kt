/*
 * Shows an attendance group's settings screen in Compose and keeps it in step with the server.
 * BookAttendanceGroupGroupPage keeps the book, group, setting, manager list and member list in
 * Compose states. It hands these states to plain helper functions, which read them, post to the
 * server and write the results back. Loading posts to three endpoints, one after another. Edits
 * post a new name, the whole setting or a delete, and then fire EventUtil events that this page
 * and its sibling pages listen for. Rows that open another page go through a request-id handshake:
 * the row stays highlighted and other taps are blocked until a matching
 * "main.routeTransition.finished" event arrives. The parsing helpers at the end turn loose maps,
 * JSON objects and JSON strings into the typed group, setting, manager and member data.
 */
package cn.valrorio.book.pages.book.attendance.group

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.colorResource
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.flow.distinctUntilChanged
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import cn.valrorio.book.pages.book.attendance.AttendanceTabState
import cn.valrorio.common.models.Book
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import cn.valrorio.common.utils.UniShowModalResult
import kotlinx.coroutines.delay
import kotlinx.coroutines.CancellationException
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.width
import androidx.compose.ui.res.painterResource
import org.json.JSONArray
import org.json.JSONObject

private const val API_GET_SETTING = "attendance/get/setting"

private const val API_GROUP_DELETE = "attendance/group/del"

private const val API_MANAGER_LIST = "attendance/group/manager/list"

private const val API_MEMBER_LIST = "attendance/group/member/list"

private const val API_NAME_UPDATE = "attendance/group/name/upt"

private const val API_SETTING_UPDATE = "attendance/group/setting/upt"

private const val ROUTE_ADDRESS = "pages/book/attendance/location/address/address"

private const val ROUTE_MEMBER = "pages/book/attendance/member/member"

private const val ROUTE_PERMISSION = "pages/book/attendance/permission/permission"

private const val ROUTE_WORK_TIME = "pages/book/attendance/work_time/work_time"

/**
 * Text style with Android's extra font padding switched off, so the text's line box is only as
 * tall as its glyphs.
 */
private val compactGroupTimeTextStyle = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))

// The entry points below are aliases that all render the shared group page.
@Composable
fun Group(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookAttendanceGroupGroupPage(params, modifier, onBack, onNavigate)
}

@Composable
fun GroupPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookAttendanceGroupGroupPage(params, modifier, onBack, onNavigate)
}

@Composable
fun AttendanceGroupGroupPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookAttendanceGroupGroupPage(params, modifier, onBack, onNavigate)
}

@Composable
fun CashbookAttendanceGroupGroupPageBuilder(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookAttendanceGroupGroupPage(params, modifier, onBack, onNavigate)
}

/**
 * Main page. It first shows whatever group and setting arrived in params, then replaces them with
 * server data. The default callbacks go through Uni, while the alias entry points above pass no-op
 * lambdas unless the caller supplies its own. Every handler receives the same MutableState
 * objects, so a change made by one handler is seen by the next one and by the UI.
 */
@Composable
fun BookAttendanceGroupGroupPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = { Uni.navigateBack() },
    onNavigate: (String, Map<String, Any?>) -> Unit = { route, args -> Uni.navigate(route, data = args) },
) {
    val logger = remember { Logger("AttendanceGroup") }
    val scope = rememberCoroutineScope()
    // Wrapped in rememberUpdatedState so that coroutines and event callbacks started earlier still
    // call the newest lambda the parent passed in.
    val currentOnBack = rememberUpdatedState(onBack)
    val currentOnNavigate = rememberUpdatedState(onNavigate)
    // Holds a copy of the service's current book, so later changes to the service object do not
    // leak into this state until syncAppState copies it again.
    val book = remember { mutableStateOf(bookManagerService.getBook().copy()) }
    val group = remember { mutableStateOf(AttendanceGroupData()) }
    val managers = remember { mutableStateOf<List<AttendanceManagerItem>>(emptyList()) }
    val members = remember { mutableStateOf<List<AttendanceMemberItem>>(emptyList()) }
    val setting = remember { mutableStateOf(GroupSettingData()) }
    // Keyed on params, so a new params map clears any leftover pressed route and in-flight request
    // id.
    val navigationPressedRoute = remember(params) { mutableStateOf("") }
    val navigationTransitionRequestId = remember(params) { mutableLongStateOf(0L) }
    // The group id comes from the group map first and from the setting only when that id is not
    // positive. For example, group {} with setting {groupId: 7} gives 7, and if both are missing
    // the result is 0.
    val groupId = remember(params) {
        val groupMap = params["group"].asMap().orEmpty()
        val parsedGroup = groupMap.toAttendanceGroupData()
        val parsedSetting = params["setting"].unwrapData().toGroupSettingData(parsedGroup.groupId)
        parsedGroup.groupId.takeIf { it > 0L } ?: parsedSetting.groupId
    }
    // The key has the form "userId:bookId:groupId", for example "12:34:56". Only the book and
    // group ids are remember keys, so the user id is read once per book and group pair.
    val scrollPositionKey = remember(book.value.bookId, groupId) {
        "${userService.getUser().userId}:${book.value.bookId}:$groupId"
    }
    // A new scroll state per user, book and group, starting from the cached offset.
    val scrollState = key(scrollPositionKey) {
        rememberScrollState(AttendanceGroupScrollCache.read(scrollPositionKey))
    }

    // Runs again whenever params change. It parses the same inputs a second time because the group
    // and setting states themselves, not only the id, need to be filled before the server data
    // arrives.
    LaunchedEffect(params) {
        syncAppState(book)
        val groupMap = params["group"].asMap().orEmpty()
        val nextGroup = groupMap.toAttendanceGroupData()
        val nextSetting = params["setting"].unwrapData().toGroupSettingData(nextGroup.groupId)
        // With no positive id anywhere, nothing can be loaded or saved, because validParams needs
        // groupId > 0. The page therefore shows a toast and leaves.
        if (nextGroup.groupId <= 0L && nextSetting.groupId <= 0L) {
            Uni.showToast("参数错误")
            currentOnBack.value.invoke()
            return@LaunchedEffect
        }
        // If only the setting has an id, a group is built from it with the manager flag false.
        // This means only a book whose role is "管理员" can edit from this entry.
        group.value = if (nextGroup.groupId > 0L) nextGroup else AttendanceGroupData(nextSetting.groupId, nextSetting.group.name, false)
        setting.value = nextSetting
        if (group.value.name.isBlank() && nextSetting.group.name.isNotBlank()) {
            group.value = group.value.copy(name = nextSetting.group.name)
        }
        // The params already shown are overwritten by whatever the server returns.
        bookAttendanceGroupGroupPageReloadRemoteData(book, group, setting, logger, managers, members)
    }

    // Writes each distinct scroll offset to the cache as it changes, so the page can reopen at
    // that offset.
    LaunchedEffect(scrollState, scrollPositionKey) {
        snapshotFlow { scrollState.value }
            .distinctUntilChanged()
            .collect { value -> AttendanceGroupScrollCache.update(scrollPositionKey, value) }
    }

    // A row's pressed look and its block on another row's tap end once the page it opened has come in.
    DisposableEffect(scrollState, scrollPositionKey) {
        // On dispose, the current offset is written to the cache once more, so a position that
        // changed after the last emission is not lost.
        subscribeRouteTransition(navigationTransitionRequestId, navigationPressedRoute, scrollPositionKey, scrollState) { pageKey, state ->
            AttendanceGroupScrollCache.update(pageKey, state.value)
        }
    }

    // The pages this one opens (members, work time and week, places) send these once they have saved: the group is read
    // again, so what it hands the next of them is what the server holds.
    DisposableEffect(Unit) {
        // Both events lead to the same full reload. Successful saves on this page also fire
        // "attendance-refresh-setting", so this page reloads itself after each of its own saves as
        // well.
        val reload: suspend () -> Unit = { bookAttendanceGroupGroupPageReloadRemoteData(book, group, setting, logger, managers, members) }
        subscribeRefresh(scope, reload, reload)
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Going back also selects tab 3 of the attendance screen for this book; see
        // backToAttendanceSetting.
        NavBar(title = "考勤组", onBackClick = { backToAttendanceSetting(book, currentOnBack) })
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(scrollState)
                .background(colorResource(R.color.color_F0F0F0)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            GroupSpacer(5)
            GroupInfoRow("考勤组名称", group.value.name, false) { onName(book, group, scope, logger, setting) }
            // The permission row is shown only when the book role is "管理员". A group manager who is
            // not a book admin never sees it, even though canModify would let them in.
            if (isRoot(book)) {
                GroupSpacer(5)
                GroupInfoRow(
                    "设置当前考勤组管理员和审批人",
                    "${managers.value.size}人",
                    navigationPressedRoute.value == "pages/book/attendance/permission/permission",
                ) {
                    onPermission(book, group, scrollPositionKey, scrollState, scope, navigationTransitionRequestId, navigationPressedRoute, currentOnNavigate)
                }
            }
            GroupSpacer(5)
            GroupInfoRow(
                "考勤打卡成员",
                "${members.value.size}人",
                navigationPressedRoute.value == "pages/book/attendance/member/member",
            ) { onMember(book, group, scrollPositionKey, scrollState, scope, navigationTransitionRequestId, navigationPressedRoute, currentOnNavigate) }
            GroupDivider()
            // An empty week list gives "", and the row then shows "未设置".
            val weekText = weekText(setting)
            GroupTimeRow(
                weekText.ifBlank { "未设置" },
                "${setting.value.group.workTime.start} - ${setting.value.group.workTime.end}",
                navigationPressedRoute.value == "pages/book/attendance/work_time/work_time",
                { onTime(book, group, setting, scrollPositionKey, scrollState, scope, navigationTransitionRequestId, navigationPressedRoute, currentOnNavigate) },
            )
            GroupSpacer(5)
            GroupInfoRow(
                "设置打卡地点",
                if (setting.value.group.addressList.isEmpty()) "未设置" else addressListText(setting),
                navigationPressedRoute.value == "pages/book/attendance/location/address/address",
                { onLocation(book, group, setting, scrollPositionKey, scrollState, scope, navigationTransitionRequestId, navigationPressedRoute, currentOnNavigate) },
            )
            GroupDivider()
            GroupSwitchRow("上下班打卡需要拍照", setting.value.ruleSetting.ifTakephoto) { onToggleTakePhoto(scope, book, group, setting, logger) }
            GroupDivider()
            GroupSwitchRow("允许超出定位范围打卡", setting.value.outSetting.status) { handleToggleOut(scope, book, group, setting, logger) }
            // The two follow-up switches are drawn only while out-of-range clock-in is on. Their
            // stored values are kept and still sent when the switch is off.
            if (setting.value.outSetting.status) {
                GroupDivider()
                GroupSwitchRow("超出范围打卡必须上传照片", setting.value.outSetting.ifTakephoto) { handleToggleOutPhoto(scope, book, group, setting, logger) }
                GroupDivider()
                GroupSwitchRow("超出范围打卡必须填写备注说明", setting.value.outSetting.ifRemarks) { handleToggleRemarks(scope, book, group, setting, logger) }
            }
            DeleteGroupButton { handleDelete(book, group, scope, logger, currentOnBack) }
        }
    }
}

// No-op defaults for the page's callbacks.
private fun unitAction() = Unit

private fun ignoreEntry(route: String, params: Map<String, Any?>) = Unit

private fun bookOf(state: MutableState<Book>): Book = state.value

private fun groupOf(state: MutableState<AttendanceGroupData>): AttendanceGroupData = state.value

private fun managerItemsOf(state: MutableState<List<AttendanceManagerItem>>): List<AttendanceManagerItem> = state.value

private fun memberItemsOf(state: MutableState<List<AttendanceMemberItem>>): List<AttendanceMemberItem> = state.value

private fun settingOf(state: MutableState<GroupSettingData>): GroupSettingData = state.value

private fun textOf(state: MutableState<String>): String = state.value

private fun requestIdOf(state: MutableLongState): Long = state.longValue

/**
 * Starts navigation to another page from a tapped row. While a request id is non-zero, every
 * further row tap is ignored. The id is cleared only by the matching
 * "main.routeTransition.finished" event in subscribeRouteTransition.
 */
private fun navigateFromRow(
  cacheKey: String,
  scrollState: ScrollState,
  scope: CoroutineScope,
  requestIdState: MutableLongState,
  pendingRoute: MutableState<String>,
  latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
  route: String,
  routeParams: Map<String, Any?>
) {
  // A navigation is already in progress.
  if (requestIdOf(requestIdState) != 0L) return
  // The offset is saved before leaving, so the page reopens at the same position.
  AttendanceGroupScrollCache.update(cacheKey, scrollState.value)
  // System.nanoTime is used as a request id that is non-zero and unlikely to repeat. The same id
  // is sent with the route and compared against the one in the finished event.
  val requestId = System.nanoTime()
  // Setting the pending route highlights the matching row, because each row compares
  // navigationPressedRoute with its own route string.
  setTextValue(pendingRoute, route)
  setLongValue(requestIdState, requestId)
  scope.launch {
    // Let two frames pass before navigating.
    withFrameNanos { }
    withFrameNanos { }
    // Skip if a newer request replaced this one.
    if (requestIdOf(requestIdState) != requestId) return@launch
    // The request id is added to the route arguments under "__routeTransitionRequestId". The
    // finished event carries this id so the listener can tell it belongs to this request.
    readChangeAction(latestOnNavigate)(route, routeParams + ("__routeTransitionRequestId" to requestId))
  }
}

private fun syncAppState(book: MutableState<Book>) {
  // Copies the service book into the state, so later edits to the service object do not change the
  // state without another sync.
  setBookValue(book, bookManagerService.book.copy())
}

/**
 * The role is compared with the literal string "管理员". Any other role, including an empty one, does
 * not count as root.
 */
private fun isRoot(book: MutableState<Book>): Boolean = bookOf(book).bookRole == "管理员"

/**
 * Gate used by every edit and navigation handler. A book admin or a group manager passes. Anyone
 * else gets a toast and the action stops.
 */
private fun canModify(
  book: MutableState<Book>,
  group: MutableState<AttendanceGroupData>
): Boolean {
  if (isRoot(book) || groupOf(group).manager) return true
  Uni.showToast("仅当前考勤组管理员可修改")
  return false
}

/**
 * All three ids must be positive. An unsynced user, book or group stops loading and saving before
 * any request is made.
 */
private fun validParams(
  book: MutableState<Book>,
  group: MutableState<AttendanceGroupData>
): Boolean {
  return userService.user.userId > 0L && bookOf(book).bookId > 0L && groupOf(group).groupId > 0L
}

private fun emitRefreshSetting() {
  EventUtil.fire("attendance-refresh-setting", mapOf("source" to "attendance_group"))
}

private fun emitRefreshLocation() {
  EventUtil.fire("refresh-location", mapOf("source" to "attendance_group"))
}

/**
 * Leaves the page after selecting tab 3. When the book state has no id yet, it uses the service's
 * book id. The tab is stored in AttendanceTabState and also announced with an event that sends 3
 * as both "index" and "value", and only then is the back callback called.
 */
private fun backToAttendanceSetting(
  book: MutableState<Book>,
  onBack: State<() -> Unit>
) {
  val bookId = bookOf(book).bookId.takeIf { it > 0L } ?: bookManagerService.book.bookId
  AttendanceTabState.write(bookId, 3)
  EventUtil.fire("attendance-tab", mapOf("index" to 3, "value" to 3))
  readClickAction(onBack)()
}

/**
 * Builds the week label. For example, week ["一", "三"] gives "每周一、三", and an empty list gives ""
 * rather than a bare prefix.
 */
private fun weekText(setting: MutableState<GroupSettingData>): String {
  val days = settingOf(setting).group.workTime.week
  return if (days.isEmpty()) "" else "每周" + days.joinToString("、")
}

/**
 * One address with a title shows just the title, and one without a title shows "未设置". Two or more
 * show the first title plus the count; for a first title "A" and 3 entries the result is "A等3个地点",
 * and with a blank first title it is "等3个地点".
 */
private fun addressListText(setting: MutableState<GroupSettingData>): String {
  val addressList = settingOf(setting).group.addressList
  val first = addressList.firstOrNull() ?: return "未设置"
  val name = first.location.title
  return when {
    addressList.size == 1 && name.isNotBlank() -> name
    addressList.size == 1 -> "未设置"
    else -> name + "等" + addressList.size + "个地点"
  }
}

/**
 * Loads the setting and replaces the setting state. A response whose code is not 200 leaves the
 * old setting in place, and an exception is only logged, so the screen keeps what it already
 * shows.
 */
private suspend fun getSetting(
  book: MutableState<Book>,
  group: MutableState<AttendanceGroupData>,
  setting: MutableState<GroupSettingData>,
  logger: Logger
) {
  if (!validParams(book, group)) return
  try {
    val res = withContext(Dispatchers.IO) {
      httpManager.post<Map<String, Any?>>(
        "attendance/get/setting",
        mapOf(
          "userId" to userService.user.userId,
          "bookId" to bookOf(book).bookId,
          "groupId" to groupOf(group).groupId
        )
      )
    }
    if (res.responseCode() == 200) {
      // The current group id is the fallback when the response carries no positive groupId of its
      // own.
      val next = res["data"].unwrapData().toGroupSettingData(groupOf(group).groupId)
      setGroupSettingValue(setting, next)
      // The group name is filled from the setting only when it is still blank, so a name from
      // params or an earlier save is not overwritten.
      if (groupOf(group).name.isBlank() && next.group.name.isNotBlank()) {
        setAttendanceGroupDataValue(group, groupOf(group).copy(name = next.group.name))
      }
    }
  } catch (t: Throwable) {
    logger.error("[AttendanceGroup] attendance/get/setting error", t.message ?: "")
  }
}

/**
 * Loads the group's managers. A code other than 200, or any failure, leaves an empty list, so the
 * permission row then shows "0人".
 */
private suspend fun bookAttendanceGroupGroupPageGetManagers(
    currentBook: MutableState<Book>,
    group: MutableState<AttendanceGroupData>,
    managerList: MutableState<List<AttendanceManagerItem>>,
    logger: Logger
) {
    if (!validParams(currentBook, group)) {
        return
    }
    runCatching {
        val list = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "attendance/group/manager/list",
                mapOf(
                    "userId" to userService.user.userId,
                    "bookId" to bookOf(currentBook).bookId,
                    "groupId" to groupOf(group).groupId
                )
            )
        }

        val code = list.responseCode()
        if (code != 200) {
            setManagerItemsValue(managerList, emptyList())
            return
        }

        // Only entries flagged as manager or with role "管理员" are kept. Other rows in the response
        // do not count toward the manager total.
        setManagerItemsValue(managerList, list["data"].asMapList().map { it.toAttendanceManagerItem() }.filter { it.manager || it.role == "管理员" })
    }.onFailure {
        logger.error("[AttendanceGroup] attendance/group/manager/list error", it.message ?: "")
        setManagerItemsValue(managerList, emptyList())
    }
}

/**
 * Loads the group's members in the order the server returns them. A code other than 200, or any
 * failure, sets an empty list.
 */
private suspend fun bookAttendanceGroupGroupPageGetMembers(
    currentBook: MutableState<Book>,
    group: MutableState<AttendanceGroupData>,
    memberList: MutableState<List<AttendanceMemberItem>>,
    logger: Logger
) {
    if (!validParams(currentBook, group)) {
        return
    }
    runCatching {
        val list = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "attendance/group/member/list",
                mapOf(
                    "userId" to userService.user.userId,
                    "bookId" to bookOf(currentBook).bookId,
                    "groupId" to groupOf(group).groupId
                )
            )
        }

        val code = list.responseCode()
        if (code != 200) {
            setMemberItemsValue(memberList, emptyList())
            return
        }

        setMemberItemsValue(memberList, list["data"].asMapList().map { it.toAttendanceMemberItem() })
    }.onFailure {
        logger.error("[AttendanceGroup] attendance/group/member/list error", it.message ?: "")
        setMemberItemsValue(memberList, emptyList())
    }
}

// 同步当前账本后，依次重新拉取设置、管理员列表和成员列表。
internal suspend fun bookAttendanceGroupGroupPageReloadRemoteData(
    currentBook: MutableState<Book>,
    group: MutableState<AttendanceGroupData>,
    setting: MutableState<GroupSettingData>,
    logger: Logger,
    managerList: MutableState<List<AttendanceManagerItem>>,
    memberList: MutableState<List<AttendanceMemberItem>>
) {
    // The book is synced first, because validParams and all three requests read the book id from
    // this state.
    syncAppState(currentBook)
    if (!validParams(currentBook, group)) {
        return
    }
    // The calls run one after another in this order, so the setting (and a possibly filled-in
    // group name) arrives before the two lists.
    getSetting(currentBook, group, setting, logger)
    bookAttendanceGroupGroupPageGetManagers(currentBook, group, managerList, logger)
    bookAttendanceGroupGroupPageGetMembers(currentBook, group, memberList, logger)
}

/** 修改考勤组名称，成功后同步本地的考勤组与设置。 */
internal suspend fun nameChange(
    logger: Logger, state: MutableState<Book>,
    groupState: MutableState<AttendanceGroupData>,
    settingState: MutableState<GroupSettingData>, newName: String
) {
    // The trim runs before the blank check, so a name of only spaces is rejected with a toast.
    val name = newName.trim()
    if (name.isBlank()) {
        Uni.showToast("请输入考勤组名称"); return
    }
    if (!validParams(state, groupState)) {
        Uni.showToast("参数错误，请稍后再试"); return
    }
    Uni.showLoading("修改中...")
    try {
        val result = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "attendance/group/name/upt",
                mapOf(
                    "userId" to userService.user.userId,
                    "bookId" to bookOf(state).bookId,
                    "groupId" to groupOf(groupState).groupId,
                    "name" to name,
                ),
            )
        }
        if (result.responseCode() == 200) {
            // The local group and setting.group are updated only after the server answers 200. If
            // the request fails, both keep the old name.
            setAttendanceGroupDataValue(groupState, groupOf(groupState).copy(name = name))
            // setting.group.name 也要同步
            val setting = settingOf(settingState)
            setGroupSettingValue(settingState, setting.copy(group = setting.group.copy(name = name)))
            // The refresh event makes the subscribed pages, this one included, reload from the
            // server.
            emitRefreshSetting()
            Uni.showToast("修改成功")
        } else {
            Uni.showToast(result.responseMsg("修改失败"))
        }
    } catch (e: Exception) {
        logger.error("[AttendanceGroup] attendance/group/name/upt error", e.message ?: "")
        Uni.showToast("网络异常，请稍候再试")
    } finally {
        Uni.hideLoading()
    }
}

/** 提交考勤组设置；successMsg 为空时提示默认文案。 */
private suspend fun modifySetting(
    logger: Logger, state: MutableState<Book>,
    groupState: MutableState<AttendanceGroupData>,
    settingState: MutableState<GroupSettingData>, successMsg: String
) {
    if (!validParams(state, groupState)) {
        Uni.showToast("参数错误，请稍后再试"); return
    }
    Uni.showLoading()
    try {
        val result = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "attendance/group/setting/upt",
                mapOf(
                    "userId" to userService.user.userId,
                    "bookId" to bookOf(state).bookId,
                    "setting" to settingOf(settingState).toMap(),
                    "groupId" to groupOf(groupState).groupId,
                ),
            )
        }
        if (result.responseCode() == 200) {
            emitRefreshSetting()
            // A blank successMsg shows "设置成功" instead.
            Uni.showToast(successMsg.ifBlank { "设置成功" })
        } else {
            Uni.showToast(result.responseMsg("设置失败"))
        }
    } catch (e: Exception) {
        logger.error("[AttendanceGroup] attendance/group/setting/upt error", e.message ?: "")
        Uni.showToast("网络异常，请稍候再试")
    } finally {
        Uni.hideLoading()
    }
}

/**
 * Deletes the group after validating the ids. The loading indicator is hidden in the outer
 * finally, so it also goes away when the coroutine is cancelled.
 */
suspend fun deleteGroup(
    logger: Logger,
    bookState: MutableState<Book>,
    groupState: MutableState<AttendanceGroupData>,
    doneState: State<() -> Unit>
) {
    if (!validParams(bookState, groupState)) {
        Uni.showToast("参数错误，请稍后再试")
        return
    }
    Uni.showLoading()
    try {
        try {
            val response = withContext(Dispatchers.IO) {
                httpManager.post<Map<String, Any?>>(
                    "attendance/group/del",
                    mapOf(
                        "userId" to userService.user.userId,
                        "bookId" to bookOf(bookState).bookId,
                        "groupId" to groupOf(groupState).groupId,
                    ),
                )
            }
            if (response.responseCode() == 200) {
                // Both refresh events are fired, so pages that list groups or places can reload.
                emitRefreshSetting()
                emitRefreshLocation()
                Uni.showToast("删除成功")
                // Waits 1100 ms so the success toast can be seen before the done callback leaves
                // the page.
                delay(1100)
                readClickAction(doneState).invoke()
            } else {
                // A failure answer is shown in a modal with only a confirm button, using the
                // server message or "删除失败".
                Uni.showModal(title = "提示", content = response.responseMsg("删除失败"), showCancel = false, confirmText = "确定")
            }
        } catch (e: Exception) {
            // Cancellation is rethrown rather than shown as a network error, so the coroutine ends
            // normally.
            if (e is CancellationException) throw e
            logger.error("[AttendanceGroup] attendance/group/del error", e.message ?: "")
            Uni.showToast("网络异常，请稍后再试")
        }
    } finally {
        Uni.hideLoading()
    }
}

/**
 * Opens an editable modal filled with the current name and limited to 12 characters. Confirming
 * passes the entered text to onNameResult.
 */
private fun onName(
    bookState: MutableState<Book>,
    groupState: MutableState<AttendanceGroupData>,
    scope: CoroutineScope,
    logger: Logger,
    settingState: MutableState<GroupSettingData>
) {
    if (!canModify(bookState, groupState)) return
    Uni.showModal(
        title = "修改考勤组名称",
        content = groupOf(groupState).name,
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定",
        editable = true,
        placeholderText = "考勤组名称",
        maxLength = 12,
        success = { modal -> onNameResult(scope, logger, bookState, groupState, settingState, modal) }
    )
}

/**
 * Opens the permission page for admins or managers of the group. The arguments include "type" set
 * to "设置" along with the group id.
 */
private fun onPermission(
    bookState: MutableState<Book>,
    groupState: MutableState<AttendanceGroupData>,
    path: String,
    scrollState: ScrollState,
    scope: CoroutineScope,
    counterState: MutableLongState,
    pathState: MutableState<String>,
    callbackState: State<(String, Map<String, Any?>) -> Unit>
) {
    if (!canModify(bookState, groupState)) return
    navigateFromRow(path, scrollState, scope, counterState, pathState, callbackState, "pages/book/attendance/permission/permission", mapOf(
        "type" to "设置",
        "groupId" to groupOf(groupState).groupId,
    ))
}

/**
 * Passes the group's manager flag so the member page receives it together with the group id.
 */
private fun onMember(
    bookState: MutableState<Book>,
    groupState: MutableState<AttendanceGroupData>,
    path: String,
    scrollState: ScrollState,
    scope: CoroutineScope,
    counterState: MutableLongState,
    pathState: MutableState<String>,
    callbackState: State<(String, Map<String, Any?>) -> Unit>
) {
    if (!canModify(bookState, groupState)) return
    navigateFromRow(path, scrollState, scope, counterState, pathState, callbackState, "pages/book/attendance/member/member", mapOf(
        "groupId" to groupOf(groupState).groupId,
        "manager" to groupOf(groupState).manager,
    ))
}

/**
 * The full current setting is sent as a map, so the work-time page starts from the values shown
 * here.
 */
private fun onTime(
    bookState: MutableState<Book>,
    groupState: MutableState<AttendanceGroupData>,
    settingState: MutableState<GroupSettingData>,
    path: String,
    scrollState: ScrollState,
    scope: CoroutineScope,
    counterState: MutableLongState,
    pathState: MutableState<String>,
    callbackState: State<(String, Map<String, Any?>) -> Unit>
) {
    if (!canModify(bookState, groupState)) return
    navigateFromRow(path, scrollState, scope, counterState, pathState, callbackState, "pages/book/attendance/work_time/work_time", mapOf(
        "groupId" to groupOf(groupState).groupId,
        "setting" to settingOf(settingState).toMap(),
    ))
}

/**
 * Like onTime, sends the full setting map, so the address page sees the current address list.
 */
private fun onLocation(
    bookState: MutableState<Book>,
    groupState: MutableState<AttendanceGroupData>,
    settingState: MutableState<GroupSettingData>,
    path: String,
    scrollState: ScrollState,
    scope: CoroutineScope,
    counterState: MutableLongState,
    pathState: MutableState<String>,
    callbackState: State<(String, Map<String, Any?>) -> Unit>
) {
    if (!canModify(bookState, groupState)) return
    navigateFromRow(path, scrollState, scope, counterState, pathState, callbackState, "pages/book/attendance/location/address/address", mapOf(
        "groupId" to groupOf(groupState).groupId,
        "setting" to settingOf(settingState).toMap(),
    ))
}

/**
 * Flips the clock-in photo flag in local state first, so the switch changes at once, and then
 * saves the whole setting in the page scope.
 */
private fun onToggleTakePhoto(
    scope: CoroutineScope,
    bookState: MutableState<Book>,
    groupState: MutableState<AttendanceGroupData>,
    settingState: MutableState<GroupSettingData>,
    logger: Logger
) {
    if (!canModify(bookState, groupState)) return
    val data = settingOf(settingState)
    setGroupSettingValue(settingState, data.copy(ruleSetting = data.ruleSetting.copy(ifTakephoto = !data.ruleSetting.ifTakephoto)))
    scope.launch { modifySetting(logger, bookState, groupState, settingState, "设置成功") }
}

/**
 * A cancelled modal does nothing. A confirmed one renames the group with the raw content, and
 * nameChange trims it.
 */
internal fun onNameResult(
    scope: CoroutineScope,
    logger: Logger,
    bookState: MutableState<Book>,
    groupState: MutableState<AttendanceGroupData>,
    settingState: MutableState<GroupSettingData>,
    modal: UniShowModalResult
): Unit {
    if (modal.confirm) {
        scope.launch {
            nameChange(logger, bookState, groupState, settingState, modal.content)
        }
    }
}

/**
 * The parameter named group holds the book and aBook holds the group, which matches the order
 * canModify and modifySetting expect. The toast says "已开启" or "已关闭" depending on the new status.
 */
private fun handleToggleOut(
  scope: CoroutineScope,
  group: MutableState<Book>,
  aBook: MutableState<AttendanceGroupData>,
  groupSetting: MutableState<GroupSettingData>,
  logger: Logger
) {
  if (!canModify(group, aBook)) return
  val next = !groupSetting.value.outSetting.status
  groupSetting.value = groupSetting.value.copy(outSetting = groupSetting.value.outSetting.copy(status = next))
  scope.launch {
    modifySetting(logger, group, aBook, groupSetting, if (next) "已开启" else "已关闭")
  }
}

/**
 * Same pattern as handleToggleOut, for the out-of-range photo flag.
 */
private fun handleToggleOutPhoto(
  scope: CoroutineScope,
  group: MutableState<Book>,
  aBook: MutableState<AttendanceGroupData>,
  groupSetting: MutableState<GroupSettingData>,
  logger: Logger
) {
  if (!canModify(group, aBook)) return
  val next = !groupSetting.value.outSetting.ifTakephoto
  groupSetting.value = groupSetting.value.copy(outSetting = groupSetting.value.outSetting.copy(ifTakephoto = next))
  scope.launch {
    modifySetting(logger, group, aBook, groupSetting, if (next) "已开启" else "已关闭")
  }
}

/**
 * Same pattern as handleToggleOut, for the out-of-range remark flag.
 */
private fun handleToggleRemarks(
  scope: CoroutineScope,
  group: MutableState<Book>,
  aBook: MutableState<AttendanceGroupData>,
  groupSetting: MutableState<GroupSettingData>,
  logger: Logger
) {
  if (!canModify(group, aBook)) return
  val next = !groupSetting.value.outSetting.ifRemarks
  groupSetting.value = groupSetting.value.copy(outSetting = groupSetting.value.outSetting.copy(ifRemarks = next))
  scope.launch {
    modifySetting(logger, group, aBook, groupSetting, if (next) "已开启" else "已关闭")
  }
}

/**
 * Deletion waits for a confirmation modal, and only a confirm press starts it in the page scope.
 */
private fun handleDelete(
  group: MutableState<Book>,
  aBook: MutableState<AttendanceGroupData>,
  scope: CoroutineScope,
  logger: Logger,
  onBack: State<() -> Unit>
) {
  if (!canModify(group, aBook)) return
  Uni.showModal(
    title = "提示",
    content = "确定删除该考勤组吗？",
    showCancel = true,
    cancelText = "取消",
    confirmText = "删除",
    success = {
      if (it.confirm) {
        scope.launch { onDeleteGroup(logger, group, aBook, onBack) }
      }
    }
  )
}

// Clears the pending message once the route transition started by this page has finished.
private fun DisposableEffectScope.subscribeRouteTransition(
  routeTransitionRequestId: MutableLongState,
  message: MutableState<String>,
  pageKey: String,
  scrollState: ScrollState,
  onDisposed: (String, ScrollState) -> Unit
): DisposableEffectResult {
  // A payload that is not a map, or has no id, reads as 0 and is ignored. A non-zero id that
  // differs from the current one belongs to another request and leaves the state as it is.
  val subscription = EventUtil.on("main.routeTransition.finished") { payload ->
    val payloadData = payload as? Map<*, *>
    val requestId = payloadData?.get("__routeTransitionRequestId").asLong()
    if (requestId != 0L && requestId == routeTransitionRequestId.longValue) {
      message.value = ""
      routeTransitionRequestId.longValue = 0L
    }
  }
  // Unsubscribing when the effect is disposed means a later event cannot change states of a page
  // that has left composition.
  return onDispose {
    EventUtil.off(subscription)
    onDisposed(pageKey, scrollState)
  }
}

/**
 * Listens for the setting and location refresh events and runs the matching reload in the given
 * scope for each event. Events that arrive close together start reloads that may overlap.
 */
private fun DisposableEffectScope.subscribeRefresh(
  scope: CoroutineScope,
  refreshSetting: suspend () -> Unit,
  refreshLocation: suspend () -> Unit
): DisposableEffectResult {
  val settingSubscription = EventUtil.on("attendance-refresh-setting") {
    scope.launch { refreshSetting() }
  }
  val locationSubscription = EventUtil.on("refresh-location") {
    scope.launch { refreshLocation() }
  }
  return onDispose {
    EventUtil.off(settingSubscription)
    EventUtil.off(locationSubscription)
  }
}

@Composable
private fun GroupSpacer(height: Int) {
  Spacer(
    modifier = Modifier
      .fillMaxWidth()
      .height(height.dp)
      .background(colorResource(R.color.color_F0F0F0))
  )
}

@Composable
private fun GroupDivider() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        contentAlignment = Alignment.Center,
    ) {
        Spacer(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .height(0.5.dp)
                .background(colorResource(R.color.color_F0F0F0))
        )
    }
}

@Composable
private fun GroupInfoRow(
    title: String,
    value: String,
    navigationPressed: Boolean = false,
    onClick: () -> Unit,
) {
    // Keyed on title, so each row keeps its own interaction source.
    val interactionSource = remember(title) { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // With indication set to null, the background colour is the only press feedback. It also stays
    // on while navigationPressed is true.
    val highlighted = pressed || navigationPressed
    val backgroundColor = if (highlighted) R.color.color_pressed else R.color.color_FFFFFF

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(backgroundColor))
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            ),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 92% inner width leaves equal margins on both sides, and the divider line uses the
        // same margins.
        Row(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .height(50.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = title,
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(15f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The weight lets the value fill the space left after the title and cut off with an
            // ellipsis before the arrow icon.
            Row(
                modifier = Modifier
                    .padding(start = 12.dp)
                    .weight(1f),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = value,
                    modifier = Modifier
                        .weight(1f)
                        .padding(end = 7.5.dp),
                    color = colorResource(R.color.color_A9A9A9),
                    fontSize = displayService.getFontSize(14f).sp,
                    textAlign = TextAlign.End,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Icon(
                    symbol = "\ueac3",
                    iconSize = 14f,
                    iconColor = colorResource(R.color.color_A9A9A9),
                )
            }
        }
    }
}

@Composable
private fun GroupSwitchRow(
    title: String,
    checked: Boolean,
    onClick: () -> Unit
) {
    val interactionSource = remember(title) { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // The whole row is the tap target. The handler decides whether the flag actually changes, so
    // the image only follows the state.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .background(colorResource(if (pressed) cn.valrorio.book.R.color.color_pressed else cn.valrorio.book.R.color.color_FFFFFF))
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(0.92f),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = colorResource(cn.valrorio.book.R.color.color_000000),
                fontSize = displayService.getFontSize(15f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // toggle2 is shown when checked and toggle1 otherwise.
            Image(
                painter = painterResource(if (checked) cn.valrorio.book.R.drawable.toggle2 else cn.valrorio.book.R.drawable.toggle1),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 12.dp)
                    .width(38.dp)
                    .height(23.dp)
            )
        }
    }
}

@Composable
private fun DeleteGroupButton(onClick: () -> Unit) {
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    Row(
        modifier = Modifier
            .padding(top = 15.dp, bottom = 100.dp)
            .fillMaxWidth()
            .height(50.dp)
            .background(colorResource(if (pressed) cn.valrorio.book.R.color.color_pressed else cn.valrorio.book.R.color.color_FFFFFF))
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "删除考勤组",
            color = colorResource(cn.valrorio.book.R.color.color_C40000),
            fontSize = displayService.getFontSize(15f).sp
        )
    }
}

/**
 * The source map is kept as raw next to the parsed id, name and manager flag. Missing keys give 0,
 * "" and false.
 */
private fun Map<String, Any?>.toAttendanceGroupData(): AttendanceGroupData {
    return AttendanceGroupData(
        groupId = firstLong("groupId"),
        name = firstString("name"),
        manager = firstBoolean("manager"),
        raw = this
    )
}

/**
 * Missing keys give 0, "" or false. Such entries still count if their role string is "管理员".
 */
private fun Map<String, Any?>.toAttendanceManagerItem(): AttendanceManagerItem {
    return AttendanceManagerItem(
        userId = firstLong("userId"),
        name = firstString("name"),
        role = firstString("role"),
        manager = firstBoolean("manager")
    )
}

private fun Map<String, Any?>.toAttendanceMemberItem(): AttendanceMemberItem {
    return AttendanceMemberItem(
        userId = firstLong("userId"),
        name = firstString("name")
    )
}

/**
 * Reads a setting from any loose value: a map, a JSONObject or a JSON string. Anything unreadable
 * becomes an empty map, so every field falls back to its fixed default.
 */
private fun Any?.toGroupSettingData(fallbackGroupId: Long): GroupSettingData {
    val root = asMap() ?: emptyMap()
    // Some responses wrap the settings in a "setting" object; use it when it has content.
    val source = root["setting"].asMap()?.takeIf { it.isNotEmpty() } ?: root
    val group = source["group"].asMap() ?: emptyMap()
    val workTime = group["workTime"].asMap() ?: emptyMap()
    val outSetting = source["outSetting"].asMap() ?: emptyMap()
    val ruleSetting = source["ruleSetting"].asMap() ?: emptyMap()
    // A positive groupId in the source wins over the fallback. 0, a missing value or an
    // unparseable value all use the fallback.
    val groupId = source.firstLong("groupId").takeIf { it > 0L } ?: fallbackGroupId
    val addressList = group["addressList"].asMapList()
        .map { it.toGroupAddressData() }
        .filter { it.location.hasAddressValue() }
    return GroupSettingData(
        source.firstString("status").ifBlank { "\u5f00\u542f" },
        groupId,
        GroupSettingGroupData(
            group.firstString("name").ifBlank { "\u8003\u52e4" },
            group["exclude"].asLongList(),
            group.firstString("attendanceType").ifBlank { "\u56fa\u5b9a\u65f6\u95f4\u4e0a\u4e0b\u73ed" },
            GroupWorkTimeData(
                workTime["week"].asStringList().ifEmpty { listOf("\u4e00", "\u4e8c", "\u4e09", "\u56db", "\u4e94") },
                workTime.firstString("start").ifBlank { "09:00" },
                workTime.firstString("end").ifBlank { "18:00" },
            ),
            group.firstString("clockType").ifBlank { "\u5730\u70b9\u6253\u5361" },
            addressList,
        ),
        GroupOutSettingData(
            outSetting.booleanOrDefault("status", true),
            outSetting.booleanOrDefault("ifTakephoto", true),
            outSetting.booleanOrDefault("ifRemarks", true),
        ),
        GroupRuleSettingData(
            ruleSetting.booleanOrDefault("ifTakephoto", false),
            ruleSetting.firstString("lateType"),
            ruleSetting.firstString("absentType"),
            ruleSetting["specialDate"].asStringList(),
        ),
    )
}

private fun Map<String, Any?>.toGroupAddressData(): GroupAddressData {
    // A missing location reads as an empty map, so every field is blank or 0.0. hasAddressValue
    // then drops the entry.
    val location = this["location"].asMap() ?: emptyMap()
    return GroupAddressData(
        GroupLocationData(
            location.firstString("title"),
            location.firstString("address"),
            location.firstDouble("longitude"),
            location.firstDouble("latitude"),
            location.firstDouble("lng"),
            location.firstDouble("lat"),
            location["tianditu"].asMap() ?: emptyMap(),
        ),
        // Non-positive radius falls back to 50.
        firstInt("around").takeIf { it > 0 } ?: 50,
    )
}

/**
 * An entry with everything blank, every coordinate exactly 0.0 and an empty tianditu map has no
 * value. A single non-zero coordinate or non-blank text is enough to keep it.
 */
private fun GroupLocationData.hasAddressValue(): Boolean =
    title.isNotBlank() ||
        address.isNotBlank() ||
        longitude != 0.0 ||
        latitude != 0.0 ||
        lng != 0.0 ||
        lat != 0.0 ||
        tianditu.isNotEmpty()

/**
 * Writes a setting back using the same keys toGroupSettingData reads. Blank names or types that
 * were replaced by defaults when parsing are written out as those defaults.
 */
private fun GroupSettingData.toMap(): Map<String, Any?> =
    mapOf(
        "status" to status,
        "groupId" to groupId,
        "group" to group.toMap(),
        "outSetting" to outSetting.toMap(),
        "ruleSetting" to ruleSetting.toMap(),
    )

private fun GroupSettingGroupData.toMap(): Map<String, Any?> =
    mapOf(
        "name" to name,
        "exclude" to exclude,
        "attendanceType" to attendanceType,
        "workTime" to workTime.toMap(),
        "clockType" to clockType,
        "addressList" to addressList.map { it.toMap() },
    )

private fun GroupWorkTimeData.toMap(): Map<String, Any?> =
    mapOf(
        "week" to week,
        "start" to start,
        "end" to end,
    )

private fun GroupAddressData.toMap(): Map<String, Any?> =
    mapOf(
        "location" to location.toMap(),
        "around" to around,
    )

private fun GroupLocationData.toMap(): Map<String, Any?> =
    mapOf(
        "title" to title,
        "address" to address,
        "longitude" to longitude,
        "latitude" to latitude,
        "lng" to lng,
        "lat" to lat,
        "tianditu" to tianditu,
    )

private fun GroupOutSettingData.toMap(): Map<String, Any?> =
    mapOf(
        "status" to status,
        "ifTakephoto" to ifTakephoto,
        "ifRemarks" to ifRemarks,
    )

private fun GroupRuleSettingData.toMap(): Map<String, Any?> =
    mapOf(
        "ifTakephoto" to ifTakephoto,
        "lateType" to lateType,
        "absentType" to absentType,
        "specialDate" to specialDate,
    )

/**
 * Reads "code" and falls back to "status", then 0. For example, {"status": "200"} gives 200, and
 * {"code": "abc", "status": 200} also gives 200, because the unparseable code falls back to
 * status.
 */
private fun Map<String, Any?>.responseCode(): Int =
    this["code"].asInt(this["status"].asInt(0))

/**
 * Uses the first non-blank of "msg", "message" and "errMsg", otherwise the given default.
 */
private fun Map<String, Any?>.responseMsg(default: String): String =
    firstString("msg", "message", "errMsg").ifBlank { default }

/**
 * Returns the inner "data" when it is present and not null. Otherwise the value comes back
 * unchanged, and a JSON string stays a string for the next parser.
 */
private fun Any?.unwrapData(): Any? {
    val map = asMap()
    return if (map != null && map["data"] != null) map["data"] else this
}

private fun Any?.toRecordRows(): List<Map<String, Any?>> {
    val rows = asMapList()
    if (rows.isNotEmpty()) return rows
    return asMap()?.get("list").asMapList()
}

/**
 * Numbers and booleans count as text here. Other types, and blank values, move on to the next key.
 * If no key has text, the result is "".
 */
private fun Map<String, Any?>.firstString(vararg keys: String): String {
    for (key in keys) {
        val value = this[key].asString()
        if (value.isNotBlank()) return value
    }
    return ""
}

/**
 * Long.MIN_VALUE marks "not readable", so a real 0 is returned rather than skipped. For example,
 * {"groupId": "x"} reads as the sentinel and ends in 0L.
 */
private fun Map<String, Any?>.firstLong(vararg keys: String): Long {
    for (key in keys) {
        val value = this[key].asLong(Long.MIN_VALUE)
        if (value != Long.MIN_VALUE) return value
    }
    return 0L
}

private fun Map<String, Any?>.firstInt(vararg keys: String): Int {
    for (key in keys) {
        val value = this[key].asInt(Int.MIN_VALUE)
        if (value != Int.MIN_VALUE) return value
    }
    return 0
}

/**
 * NaN marks "not readable", so a stored 0.0 is still taken as a value.
 */
private fun Map<String, Any?>.firstDouble(vararg keys: String): Double {
    for (key in keys) {
        val value = this[key].asDouble(Double.NaN)
        if (!value.isNaN()) return value
    }
    return 0.0
}

/**
 * The first key that is present decides, even with a null value, which then reads as false.
 */
private fun Map<String, Any?>.firstBoolean(vararg keys: String): Boolean {
    for (key in keys) {
        if (containsKey(key)) return this[key].asBoolean()
    }
    return false
}

/**
 * Presence alone decides, so {"status": null} gives false rather than the default.
 */
private fun Map<String, Any?>.booleanOrDefault(key: String, default: Boolean): Boolean =
    if (containsKey(key)) this[key].asBoolean() else default

/**
 * Map keys are turned into strings and nested JSON values are converted. A blank or invalid JSON
 * string, or any other type, gives null.
 */
private fun Any?.asMap(): Map<String, Any?>? = when (this) {
    is Map<*, *> -> buildMap {
        this@asMap.forEach { (key, value) -> put(key.toString(), value.normalizeJsonValue()) }
    }
    is JSONObject -> toMapValue()
    is String -> trim().takeIf { it.isNotEmpty() }?.let {
        runCatching { JSONObject(it).toMapValue() }.getOrNull()
    }
    else -> null
}

/**
 * Entries that are not maps are dropped. A string starting with "[" is parsed as an array, any
 * other string as an object whose "list" is read, and a parse error gives an empty list.
 */
private fun Any?.asMapList(): List<Map<String, Any?>> = when (this) {
    is List<*> -> mapNotNull { it.asMap() }
    is JSONArray -> (0 until length()).mapNotNull { opt(it).asMap() }
    is String -> trim().takeIf { it.isNotEmpty() }?.let {
        runCatching {
            if (it.startsWith("[")) JSONArray(it).asMapList() else JSONObject(it).toMapValue()["list"].asMapList()
        }.getOrDefault(emptyList())
    }.orEmpty()
    else -> emptyList()
}

private fun Any?.asValueList(): List<Any?> = when (this) {
    is List<*> -> map { it.normalizeJsonValue() }
    is JSONArray -> toListValue()
    is String -> trim().takeIf { it.isNotEmpty() }?.let {
        runCatching { JSONArray(it).toListValue() }.getOrDefault(emptyList())
    }.orEmpty()
    else -> emptyList()
}

/**
 * Blank items are dropped, so an empty or whitespace entry never shows up in the week label.
 */
private fun Any?.asStringList(): List<String> = asValueList()
    .map { it.asString() }
    .filter { it.isNotBlank() }

/**
 * Items that cannot be read as numbers become 0 and stay in the list.
 */
private fun Any?.asLongList(): List<Long> = asValueList()
    .map { it.asLong() }

private fun JSONObject.toMapValue(): Map<String, Any?> =
    buildMap {
        val keys = this@toMapValue.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            put(key, opt(key).normalizeJsonValue())
        }
    }

private fun JSONArray.toListValue(): List<Any?> =
    (0 until length()).map { opt(it).normalizeJsonValue() }

/**
 * Converts JSONObject.NULL to a real null and converts nested objects and arrays all the way down.
 */
private fun Any?.normalizeJsonValue(): Any? = when (this) {
    null, JSONObject.NULL -> null
    is JSONObject -> toMapValue()
    is JSONArray -> toListValue()
    else -> this
}

private fun Any?.asString(default: String = ""): String = when (this) {
    is String -> this
    is Number, is Boolean -> toString()
    else -> default
}

/**
 * Booleans map to 1 or 0, and unparseable strings map to the default.
 */
private fun Any?.asLong(default: Long = 0L): Long = when (this) {
    is Number -> toLong()
    is String -> toLongOrNull() ?: default
    is Boolean -> if (this) 1L else 0L
    else -> default
}

// Conversion helpers that read loose values as numbers and flags.

private fun Any?.asInt(defaultValue: Int): Int {
    return when (this) {
        is Number -> this.toInt()
        is String -> this.toIntOrNull() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

private fun Any?.asDouble(defaultValue: Double = 0.0): Double {
    return when (this) {
        is Number -> this.toDouble()
        is String -> this.toDoubleOrNull() ?: defaultValue
        is Boolean -> if (this) 1.0 else 0.0
        else -> defaultValue
    }
}

/**
 * Any non-zero whole part is true, so 0.5 becomes 0 and therefore false. Strings match after
 * trimming and lowercasing, so " TRUE " and "开启" are true, and any other string is false.
 */
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> this.toInt() != 0
        is String -> {
            val normalized = this.trim().lowercase()
            normalized in setOf("1", "true", "yes", "on", "开启")
        }
        else -> defaultValue
    }
}

/**
 * Reads the current value of the state at call time, which gives the latest lambda stored by
 * rememberUpdatedState.
 */
private fun readClickAction(state: State<() -> Unit>): () -> Unit {
    return state.value
}

private fun readChangeAction(state: State<(String, Map<String, Any?>) -> Unit>): (String, Map<String, Any?>) -> Unit {
    return state.value
}

private fun setBookValue(state: MutableState<Book>, value: Book) {
    state.value = value
}

private fun setAttendanceGroupDataValue(state: MutableState<AttendanceGroupData>, value: AttendanceGroupData) {
    state.value = value
}

private fun setManagerItemsValue(state: MutableState<List<AttendanceManagerItem>>, value: List<AttendanceManagerItem>) {
    state.value = value
}

private fun setMemberItemsValue(state: MutableState<List<AttendanceMemberItem>>, value: List<AttendanceMemberItem>) {
    state.value = value
}

private fun setGroupSettingValue(state: MutableState<GroupSettingData>, value: GroupSettingData) {
    state.value = value
}

private fun setTextValue(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setLongValue(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun readInfoRowChecked(state: State<Boolean>): Boolean {
    return state.value
}

private fun readTimeRowChecked(state: State<Boolean>): Boolean {
    return state.value
}

private fun readSwitchRowChecked(state: State<Boolean>): Boolean {
    return state.value
}

private fun readDeleteButtonEnabled(state: State<Boolean>): Boolean {
    return state.value
}
