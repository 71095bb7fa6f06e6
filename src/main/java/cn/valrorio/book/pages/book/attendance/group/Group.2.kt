package cn.valrorio.book.pages.book.attendance.group

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.flow.distinctUntilChanged

@Composable
fun BookAttendanceGroupGroupPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = { Uni.navigateBack() },
    onNavigate: (String, Map<String, Any?>) -> Unit = { route, args -> Uni.navigate(route, data = args) },
) {
    val logger = remember { Logger("AttendanceGroup") }
    val scope = rememberCoroutineScope()
    // Wrapped so the effect and the row callbacks always call the latest lambdas, not the ones
    // from the first composition.
    val currentOnBack = rememberUpdatedState(onBack)
    val currentOnNavigate = rememberUpdatedState(onNavigate)
    val book = remember { mutableStateOf(bookManagerService.getBook().copy()) }
    val group = remember { mutableStateOf(AttendanceGroupData()) }
    val managers = remember { mutableStateOf<List<AttendanceManagerItem>>(emptyList()) }
    val members = remember { mutableStateOf<List<AttendanceMemberItem>>(emptyList()) }
    val setting = remember { mutableStateOf(GroupSettingData()) }
    // The pressed route and the request id reset whenever params change.
    val navigationPressedRoute = remember(params) { mutableStateOf("") }
    val navigationTransitionRequestId = remember(params) { mutableLongStateOf(0L) }
    val groupId = remember(params) {
        val groupMap = params["group"].asMap().orEmpty()
        val parsedGroup = groupMap.toAttendanceGroupData()
        val parsedSetting = params["setting"].unwrapData().toGroupSettingData(parsedGroup.groupId)
        // Prefer the id from the group map and fall back to the setting's group id when it is not
        // positive, so the page can open from either argument.
        parsedGroup.groupId.takeIf { it > 0L } ?: parsedSetting.groupId
    }
    // The key scopes the cached offset per user, book and group. The user id is read again only
    // when the book id or group id changes.
    val scrollPositionKey = remember(book.value.bookId, groupId) {
        "${userService.getUser().userId}:${book.value.bookId}:$groupId"
    }
    // A new scroll state per user, book and group, starting from the cached offset.
    val scrollState = key(scrollPositionKey) {
        rememberScrollState(AttendanceGroupScrollCache.read(scrollPositionKey))
    }

    // Restarts when params change, cancelling any load still running for the previous params.
    LaunchedEffect(params) {
        syncAppState(book)
        val groupMap = params["group"].asMap().orEmpty()
        val nextGroup = groupMap.toAttendanceGroupData()
        val nextSetting = params["setting"].unwrapData().toGroupSettingData(nextGroup.groupId)
        // With neither id positive there is nothing to load: show a toast, go back, and skip the
        // remote reload.
        if (nextGroup.groupId <= 0L && nextSetting.groupId <= 0L) {
            Uni.showToast("参数错误")
            currentOnBack.value.invoke()
            return@LaunchedEffect
        }
        // With only the setting carrying an id, the group is built from the setting's id and name.
        group.value = if (nextGroup.groupId > 0L) nextGroup else AttendanceGroupData(nextSetting.groupId, nextSetting.group.name, false)
        setting.value = nextSetting
        if (group.value.name.isBlank() && nextSetting.group.name.isNotBlank()) {
            group.value = group.value.copy(name = nextSetting.group.name)
        }
        // This runs last because it reads the group and setting assigned just above.
        reloadRemoteData(book, group, setting, logger, managers, members)
    }

    // Each distinct offset is written to the cache so the page reopens at the same position. The
    // effect restarts with a fresh scroll state when the key changes.
    LaunchedEffect(scrollState, scrollPositionKey) {
        snapshotFlow { scrollState.value }
            .distinctUntilChanged()
            .collect { value -> AttendanceGroupScrollCache.write(scrollPositionKey, value) }
    }

    DisposableEffect(scrollState, scrollPositionKey) {
        onDispose { }
    }

    DisposableEffect(Unit) {
        onDispose { }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        NavBar(title = "考勤组", onBack = { backToAttendanceSetting(book, currentOnBack) })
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
            // The permission row appears only when isRoot(book) is true.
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
            // A blank week text is displayed as "未设置".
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
            GroupSwitchRow("允许超出定位范围打卡", setting.value.outSetting.status) { onToggleOut(scope, book, group, setting, logger) }
            // The photo and remark rules for out-of-range check-ins appear only while out-of-range
            // check-in is on.
            if (setting.value.outSetting.status) {
                GroupDivider()
                GroupSwitchRow("超出范围打卡必须上传照片", setting.value.outSetting.ifTakephoto) { onToggleOutPhoto(scope, book, group, setting, logger) }
                GroupDivider()
                GroupSwitchRow("超出范围打卡必须填写备注说明", setting.value.outSetting.ifRemarks) { onToggleRemarks(scope, book, group, setting, logger) }
            }
            DeleteGroupButton { onDelete(book, group, scope, logger, currentOnBack) }
        }
    }
}
