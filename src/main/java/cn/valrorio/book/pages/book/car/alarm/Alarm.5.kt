package cn.valrorio.book.pages.book.car.alarm

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.services.AlarmRefreshOptions
import cn.valrorio.book.services.getAlarmService
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// 选择图片，最多 3 张；已满时改为询问是否清空。
private fun chooseImages(
    navigating: MutableState<Boolean>,
    targetInfo: MutableState<AlarmTargetInfo>,
    authChecked: MutableState<Boolean>,
    alarmData: MutableState<AlarmData>,
    imageChanged: MutableState<Boolean>,
    scope: CoroutineScope,
) {
    if (!checkOverviewAuth(navigating, targetInfo, authChecked)) {
        return
    }
    // Up to three images are kept in total, so with 2 already chosen only 1 more may be picked. At
    // zero or below, the user is asked whether to clear the list instead of opening the picker.
    val remain = 3 - alarmData.value.imgList.size
    if (remain <= 0) {
        clearImagesConfirm(alarmData, imageChanged)
        return
    }
    Uni.chooseImage(remain) { uris ->
        if (uris.isEmpty()) {
            return@chooseImage
        }
        scope.launch {
            // The result is capped again at remain, so if the picker returns 3 URIs when 1 slot is
            // left, only the first is added.
            val added = uris.take(remain).map { it.toString() }
            alarmData.value = alarmData.value.copy(imgList = alarmData.value.imgList + added)
            imageChanged.value = true
        }
    }
}

// 打开图片预览页，预览页内不允许删除。
private fun previewImage(
    alarmData: MutableState<AlarmData>,
    navigating: MutableState<Boolean>,
    authChecked: MutableState<Boolean>,
    billInfo: MutableState<AlarmBillInfo>,
    bookInfo: MutableState<AlarmBookInfo>,
    targetInfo: MutableState<AlarmTargetInfo>,
    saving: MutableState<Boolean>,
    imageChanged: MutableState<Boolean>,
    members: MutableState<List<AlarmMember>>,
    latestNavigate: State<(String, Map<String, Any?>) -> Unit>,
    index: Int,
) {
    // An index outside the list is ignored and nothing opens.
    if (index >= 0 && index < alarmData.value.imgList.size) {
        Uni.hideKeyboard()
        navigateToChild(
            navigating, authChecked, alarmData, billInfo, bookInfo, targetInfo,
            saving, imageChanged, members, latestNavigate,
            "pages/common/image_preview/image_preview",
            mapOf(
                "data" to mapOf(
                    "urls" to alarmData.value.imgList,
                    "index" to index,
                    "callbackId" to "",
                    "delAuth" to false,
                    "showDelete" to false,
                )
            )
        )
    }
}

// 确认后删除指定下标的图片。
private fun deleteImage(
    navigating: MutableState<Boolean>,
    targetInfo: MutableState<AlarmTargetInfo>,
    authChecked: MutableState<Boolean>,
    alarmData: MutableState<AlarmData>,
    imageChanged: MutableState<Boolean>,
    index: Int,
) {
    if (!checkOverviewAuth(navigating, targetInfo, authChecked)) {
        return
    }
    if (index >= 0 && index < alarmData.value.imgList.size) {
        Uni.showModal(
            content = "确定删除这张照片吗？",
            showCancel = true,
            cancelText = "取消",
            confirmText = "删除",
        ) { result: UniShowModalResult ->
            if (!result.confirm) {
                return@showModal
            }
            // Only the element at that position is removed. An equal URI at another position
            // stays.
            alarmData.value = alarmData.value.copy(
                imgList = alarmData.value.imgList.filterIndexed { i, _ -> i != index }
            )
            imageChanged.value = true
        }
    }
}

// 校验后保存提醒，成功后刷新本地提醒并返回上一页。
private fun saveAlarm(
    scope: CoroutineScope,
    navigating: MutableState<Boolean>,
    targetInfo: MutableState<AlarmTargetInfo>,
    authChecked: MutableState<Boolean>,
    billInfo: MutableState<AlarmBillInfo>,
    alarmData: MutableState<AlarmData>,
    navigatingToChild: MutableState<Boolean>,
    latestOnBack: State<() -> Unit>,
) {
    if (!checkOverviewAuth(navigating, targetInfo, authChecked)) {
        return
    }
    val userId = currentUserId()
    // A user id of zero or below stops the save with a prompt to log in again.
    if (userId <= 0L) {
        Uni.showFailToast("用户信息异常，请重新登录后重试")
        return
    }
    // A bill id of zero or below means the vehicle bill has not been saved yet.
    if (billInfo.value.billId <= 0L) {
        Uni.showFailToast("账单未保存，请先保存车辆信息")
        return
    }
    if (alarmData.value.timer.isBlank()) {
        Uni.showToast("请设置提醒时间")
        return
    }
    if (alarmData.value.members.isEmpty()) {
        Uni.showToast("请选择提醒成员")
        return
    }
    // Members whose userId is not positive are dropped and repeats are merged. If none are left,
    // the user sees the same prompt as for an empty selection.
    val memberIds = alarmData.value.members
        .mapNotNull { member -> member.userId.takeIf { it > 0L } }
        .distinct()
    if (memberIds.isEmpty()) {
        Uni.showToast("请选择提醒成员")
        return
    }
    scope.launch {
        Uni.showLoading("请稍后")
        // The save call runs on the IO dispatcher. The loading indicator is hidden before either
        // outcome is handled.
        val result = withContext(Dispatchers.IO) {
            getAlarmService().saveAlarm(userId, memberIds, billInfo.value, alarmData.value)
        }
        Uni.hideLoading()
        // A null result means no response arrived. Any other code than 200 shows the server
        // message, or "保存失败" as the fallback.
        if (result == null || result.responseCode() != 200) {
            Uni.showFailToast(result?.responseMsg("保存失败") ?: "网络异常，请稍后再试")
        } else {
            // The local alarm refresh is scheduled 1300 ms later, and the page is left 1000 ms
            // after the success toast.
            getAlarmService().initAlarmAsync(AlarmRefreshOptions(true), 1300L)
            Uni.showSuccessToast("设置成功")
            delay(1000L)
            leaveAlarmPage(navigatingToChild, latestOnBack)
        }
    }
}

// 成员事件监听，设置并更新成员时同步刷新列表。
private fun DisposableEffectScope.registerMemberEvent(
    scope: CoroutineScope,
    alarmData: MutableState<AlarmData>,
    members: MutableState<List<AlarmMember>>,
    membersChanged: MutableState<Boolean>,
    memberCount: MutableIntState,
    navigating: MutableState<Boolean>,
    targetInfo: MutableState<AlarmTargetInfo>,
    authChecked: MutableState<Boolean>,
): DisposableEffectResult {
    val handlerId = EventUtil.on("car_alarm_member_event") { data ->
        handleMembers(alarmData, members, membersChanged, data)
    }
    // The event handler is registered before pending members are consumed, so members already
    // waiting are applied here and later ones arrive through the event.
    consumePendingMembers(alarmData, members, membersChanged)
    scope.launch {
        memberCount.intValue += 1
    }
    // Only this screen's handler is removed, using the id returned by EventUtil.on.
    return onDispose {
        EventUtil.off("car_alarm_member_event", handlerId)
    }
}

// 右上角“设置权限”入口。
@Composable
private fun permissionItem(
    latestNavigate: State<(String, Map<String, Any?>) -> Unit>,
    navigating: MutableState<Boolean>,
    targetInfo: MutableState<AlarmTargetInfo>,
    authChecked: MutableState<Boolean>,
    billInfo: MutableState<AlarmBillInfo>,
    bookInfo: MutableState<AlarmBookInfo>,
    alarmData: MutableState<AlarmData>,
    imageChanged: MutableState<Boolean>,
    members: MutableState<List<AlarmMember>>,
    navigatingToChild: MutableState<Boolean>,
) {
    // The click lambda is remembered per latestNavigate, so it is rebuilt only when that state
    // object changes.
    val onClick = remember(latestNavigate) {
        {
            openPermissionPage(
                navigating, targetInfo, authChecked, billInfo, bookInfo,
                alarmData, imageChanged, members, navigatingToChild, latestNavigate
            )
        }
    }
    Text(
        text = "设置权限",
        modifier = Modifier
            .padding(end = 12.dp)
            .clickable(onClick = onClick),
        color = colorResource(R.color.color_333333),
        fontSize = getDisplayService().getFontSize(16f).sp,
        fontWeight = FontWeight.Bold
    )
}

// 开启提醒状态行内容。
@Composable
private fun statusRow(alarmData: MutableState<AlarmData>) {
    Text(
        text = "开启提醒",
        color = colorResource(R.color.color_454545),
        fontSize = getDisplayService().getFontSize(15f).sp,
        fontWeight = FontWeight.Bold
    )
    // toggle2 is shown when status is true and toggle1 when it is false.
    Image(
        painter = painterResource(if (alarmData.value.status) R.drawable.toggle2 else R.drawable.toggle1),
        contentDescription = null,
        modifier = Modifier.width(38.dp).height(23.dp)
    )
}
