/*
 * Shows the members of one attendance group and lets the user add or remove them. On entry the
 * group id is read from the page params and the list is loaded. New members come back from the
 * add-member page on the ATTENDANCE_MEMBER event. That event is either consumed as a sticky event
 * when the page starts or received live through a subscription. Deletion uses the nav-bar button
 * as a toggle, with each row's tick stored in its item's open flag. Adding and deleting both post
 * through postMembers and then reload the list through getMembers, and toMemberItems parses JSON
 * or map responses into rows.
 */
package cn.valrorio.book.pages.book.attendance.member

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.constants.Events
import cn.valrorio.common.models.Book
import cn.valrorio.common.services.asLong
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Relative endpoint paths passed directly to httpManager.post. All three receive the user, book
 * and group ids.
 */
private const val API_MEMBER_LIST = "attendance/group/member/list"
private const val API_MEMBER_ADD = "attendance/group/member/add"
private const val API_MEMBER_DEL = "attendance/group/member/del"
/**
 * Route of the add-member page that openAddMember navigates to. That page reports the picked rows
 * back through the event name passed to it.
 */
private const val ROUTE_ADD_MEMBER = "pages/book/common/attendance_member/attendance_member"

// The members of one attendance group: members picked on the add-member page are added, and in
// delete mode the ticked rows are removed after a confirmation.
@Composable
fun BookAttendanceMemberMemberPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val logger = remember { Logger("AttendanceMember") }
    val scope = rememberCoroutineScope()
    val latestOnBack = rememberUpdatedState(onBack)
    // A copy of the current book. getMembers replaces it before every load, so requests use the
    // book that is current at that time.
    val currentBook = remember { mutableStateOf<Book?>(bookManagerService.book.copy()) }
    // Stays null until the params are validated. Until then, requests send groupId 0.
    val group = remember { mutableStateOf<AttendanceMemberGroup?>(null) }
    val members = remember { mutableStateOf<List<AttendanceMemberItem>>(emptyList()) }
    val deleteMode = remember { mutableStateOf(false) }

    // Keyed on params, so the block reruns if the page receives an unequal params map.
    LaunchedEffect(params) {
        // Params can arrive wrapped under a "param" key. If that entry is not a Map, the top-level
        // map is read instead.
        val pageParam = (params["param"] as? Map<*, *>) ?: params
        val groupId = pageParam["groupId"].asLong()
        // A non-positive group id shows an error toast and leaves the page before any request is
        // made.
        if (groupId <= 0L) {
            Uni.showToast("参数错误")
            latestOnBack.value()
            return@LaunchedEffect
        }
        // The manager flag accepts either a Boolean true or the string "true". Any other value
        // counts as false.
        group.value = AttendanceMemberGroup(groupId, pageParam["manager"] == true || pageParam["manager"] == "true")
        // The list loads first. Any sticky picks are posted afterwards, and addChange then reloads
        // the list again.
        getMembers(logger, currentBook, group, members)
        // Members picked while this page was not listening are applied on return.
        EventUtil.consumeSticky(Events.ATTENDANCE_MEMBER)?.let { addChange(logger, currentBook, group, members, it) }
    }

    // Subscribes once for the page's lifetime. A null payload is ignored, and any other payload is
    // posted in the page scope.
    DisposableEffect(Unit) {
        val subscriptionId = EventUtil.on(Events.ATTENDANCE_MEMBER) { data ->
            if (data != null) scope.launch { addChange(logger, currentBook, group, members, data) }
        }
        // Compose runs this result when the page leaves composition, and it is built from the
        // subscription id that on returned.
        AttendanceMemberSubscriptionDisposer(subscriptionId)
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0))
    ) {
        // In delete mode the right button reads as finish; otherwise it reads as delete. Both
        // states go through toggleDeleteMode.
        NavBar(
            title = "考勤打卡成员",
            onBackClick = latestOnBack.value,
            rightText = if (deleteMode.value) "完成" else "删除",
            onRightClick = { toggleDeleteMode(scope, deleteMode, logger, currentBook, group, members) }
        )
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
        ) {
            // Rows have no keys, so they are matched by position when the list changes.
            members.value.forEach { member ->
                AttendanceMemberRow(member, deleteMode.value) {
                    if (deleteMode.value) {
                        // Flips the tick of every item with the tapped userId. Outside delete mode
                        // a tap does nothing.
                        members.value = members.value.map { if (it.userId == member.userId) it.copy(open = !it.open) else it }
                    }
                }
            }
        }
        // The add button is hidden while deleting, so an add cannot start in the middle of a
        // selection.
        if (!deleteMode.value) {
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .padding(15.dp)
                    .fillMaxWidth()
                    .height(42.dp)
                    .clip(RoundedCornerShape(21.dp))
                    .background(colorResource(R.color.color_C40000))
                    .clickable { openAddMember(currentBook, group, members, onNavigate) }
            ) {
                Text(
                    text = "添加成员",
                    color = colorResource(R.color.color_save_text),
                    fontSize = displayService.getFontSize(16f).sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/**
 * One member row. A blank portrait uses the bundled drawable, and any other value is loaded as a
 * thumbnail. The tick icon appears only in delete mode and shows the member's open flag.
 */
@Composable
private fun AttendanceMemberRow(member: AttendanceMemberItem, deleteMode: Boolean, onClick: () -> Unit) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .height(55.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick)
            .padding(horizontal = 15.dp)
    ) {
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(CircleShape)
                .background(colorResource(R.color.color_F0F0F0))
        ) {
            if (member.portrait.isBlank()) {
                Image(painterResource(R.drawable.portrait), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                ImageThumb(src = member.portrait, modifier = Modifier.fillMaxSize(), imageBorderRadius = 16.dp, objectFit = ContentScale.Crop)
            }
        }
        Text(
            text = member.name,
            color = colorResource(R.color.color_000000),
            fontSize = displayService.getFontSize(14f).sp,
            modifier = Modifier
                .padding(start = 10.dp)
                .weight(1f)
        )
        if (deleteMode) {
            Image(
                painter = painterResource(if (member.open) R.drawable.select else R.drawable.unselect),
                contentDescription = null,
                modifier = Modifier.size(20.dp)
            )
        }
    }
}

/**
 * Passes the event name so the add-member page can report its picks back here. curList sends the
 * current members as userId/name/portrait maps. With no group set, groupId is 0 and bookId falls
 * back to 0 as well.
 */
private fun openAddMember(
    currentBook: MutableState<Book?>,
    group: MutableState<AttendanceMemberGroup?>,
    members: MutableState<List<AttendanceMemberItem>>,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    val groupId = group.value?.groupId ?: 0L
    onNavigate(
        ROUTE_ADD_MEMBER,
        mapOf(
            "title" to "添加考勤组成员",
            "event" to Events.ATTENDANCE_MEMBER,
            "bookId" to (currentBook.value?.bookId ?: 0L),
            "groupId" to groupId,
            "curList" to members.value.map { mapOf("userId" to it.userId, "name" to it.name, "portrait" to it.portrait) }
        )
    )
}

// Leaves delete mode when no row is ticked; otherwise asks before removing the ticked members.
private fun toggleDeleteMode(
    scope: CoroutineScope,
    deleteMode: MutableState<Boolean>,
    logger: Logger,
    currentBook: MutableState<Book?>,
    group: MutableState<AttendanceMemberGroup?>,
    members: MutableState<List<AttendanceMemberItem>>
) {
    // The first tap only enters delete mode. The ticks are acted on later.
    if (!deleteMode.value) {
        deleteMode.value = true
        return
    }
    // The number of ticked rows goes into the prompt. For example, with three ticked the prompt
    // asks to remove 3 members.
    val chosen = members.value.count { it.open }
    if (chosen == 0) {
        deleteMode.value = false
        return
    }
    // If the prompt is cancelled, delete mode stays on and the ticks are kept.
    Uni.showModal(title = "提示", content = "确定移除选中的${chosen}名成员？") { result ->
        if (result.confirm) scope.launch { submitDelete(logger, currentBook, group, members, deleteMode) }
    }
}

private suspend fun submitDelete(
    logger: Logger,
    currentBook: MutableState<Book?>,
    group: MutableState<AttendanceMemberGroup?>,
    members: MutableState<List<AttendanceMemberItem>>,
    deleteMode: MutableState<Boolean>
) {
    // The ticked ids are read again when the request is submitted, not when the prompt opened.
    val userIds = members.value.filter { it.open }.map { it.userId }
    // On failure, delete mode and the ticks stay as they were. On success, the reload builds new
    // items without an open value passed in.
    if (postMembers(logger, API_MEMBER_DEL, currentBook, group, userIds, "删除成功")) {
        deleteMode.value = false
        getMembers(logger, currentBook, group, members)
    }
}

// The add-member page sends back the picked rows ({userId, name, portrait}).
private suspend fun addChange(
    logger: Logger,
    currentBook: MutableState<Book?>,
    group: MutableState<AttendanceMemberGroup?>,
    members: MutableState<List<AttendanceMemberItem>>,
    data: Any
) {
    // Ids of 0 or less are dropped, and duplicates are kept. For example, picked userIds [5, 0, 7]
    // post [5, 7]. If every id is dropped, no request is sent.
    val userIds = toMemberItems(data).map { it.userId }.filter { it > 0L }
    if (userIds.isEmpty()) return
    if (postMembers(logger, API_MEMBER_ADD, currentBook, group, userIds, "添加成功")) {
        getMembers(logger, currentBook, group, members)
    }
}

/**
 * Posts a user-id list to the given endpoint and returns true only when the response code is 200.
 * The loading indicator is shown before the try block and hidden on both the success path and the
 * exception path. A non-200 code shows the server msg, or a fallback text if msg is blank. On
 * success, a settings refresh event fires before the success toast.
 */
private suspend fun postMembers(
    logger: Logger,
    url: String,
    currentBook: MutableState<Book?>,
    group: MutableState<AttendanceMemberGroup?>,
    userIds: List<Long>,
    doneText: String
): Boolean {
    Uni.showLoading("正在提交")
    try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                url,
                mapOf(
                    "userId" to userService.user.userId,
                    "bookId" to (currentBook.value?.bookId ?: 0L),
                    "groupId" to (group.value?.groupId ?: 0L),
                    "userIds" to userIds
                )
            )
        }
        Uni.hideLoading()
        if (response["code"].asLong() != 200L) {
            Uni.showToast((response["msg"] as? String).orEmpty().ifBlank { "操作失败" })
            return false
        }
        EventUtil.fire("attendance-refresh-setting", mapOf("source" to "attendance_member"))
        Uni.showToast(doneText)
        return true
    } catch (e: Exception) {
        Uni.hideLoading()
        logger.error("[AttendanceMember] $url error", e.message ?: "")
        Uni.showToast("网络异常，请稍后再试")
        return false
    }
}

/**
 * Reloads the member list. The book snapshot is refreshed first so the request carries the current
 * bookId. A non-200 code or any exception replaces the list with an empty one, so rows shown
 * earlier are not kept.
 */
private suspend fun getMembers(
    logger: Logger,
    currentBook: MutableState<Book?>,
    group: MutableState<AttendanceMemberGroup?>,
    members: MutableState<List<AttendanceMemberItem>>
) {
    currentBook.value = bookManagerService.book.copy()
    try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                API_MEMBER_LIST,
                mapOf(
                    "userId" to userService.user.userId,
                    "bookId" to (currentBook.value?.bookId ?: 0L),
                    "groupId" to (group.value?.groupId ?: 0L)
                )
            )
        }
        members.value = if (response["code"].asLong() == 200L) toMemberItems(response["data"]) else emptyList()
    } catch (e: Exception) {
        logger.error("[AttendanceMember] $API_MEMBER_LIST error", e.message ?: "")
        members.value = emptyList()
    }
}

/**
 * Accepts a JSONArray or a List, and any other value gives an empty list. Each row can be a
 * JSONObject or a Map, and other row types are skipped. JSONObject.NULL is turned into null so the
 * fallbacks below apply. name falls back to nickname, and portrait to portraitUrl, only when the
 * first key is missing or null, not when it is an empty string. For example,
 * {"nickname":"A","portraitUrl":null} gives name "A" and portrait "".
 */
private fun toMemberItems(value: Any?): List<AttendanceMemberItem> {
    val rows: List<Any?> = when (value) {
        is JSONArray -> List(value.length()) { value.opt(it) }
        is List<*> -> value
        else -> emptyList()
    }
    return rows.mapNotNull { row ->
        val field: (String) -> Any? = when (row) {
            is JSONObject -> { key -> row.opt(key).takeUnless { it == JSONObject.NULL } }
            is Map<*, *> -> { key -> row[key] }
            else -> return@mapNotNull null
        }
        AttendanceMemberItem(
            userId = field("userId").asLong(),
            name = (field("name") ?: field("nickname"))?.toString().orEmpty(),
            portrait = (field("portrait") ?: field("portraitUrl"))?.toString().orEmpty()
        )
    }
}
