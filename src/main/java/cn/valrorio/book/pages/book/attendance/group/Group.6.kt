package cn.valrorio.book.pages.book.attendance.group

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.models.Book
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Deletes the group. The loading indicator is hidden on every path after it has been shown, and
 * failures are reported by toast or modal rather than thrown.
 */
suspend fun deleteGroup(
    logger: Logger,
    bookState: MutableState<Book>,
    groupState: MutableState<AttendanceGroupData>,
    doneState: State<() -> Unit>
) {
    // Checked before showing loading, so this early return leaves no indicator to hide.
    if (!validParams(bookState, groupState)) {
        Uni.showToast("参数错误，请稍后再试")
        return
    }
    Uni.showLoading()
    try {
        try {
            // The request runs on the IO dispatcher. The function resumes on the caller's context
            // for the UI calls that follow.
            val response = withContext(Dispatchers.IO) {
                httpManager.post(
                    "attendance/group/del",
                    mapOf(
                        "userId" to userService.user.userId,
                        "bookId" to currentBook(bookState).bookId,
                        "groupId" to currentGroup(groupState).groupId,
                    ),
                )
            }
            // Only code 200 counts as success. Any other code shows the server message, or "删除失败"
            // when there is none.
            if (response.responseCode() == 200) {
                // Refresh events are emitted before the done callback, so the settings and
                // location listeners are already told that the group is gone.
                emitRefreshSetting()
                emitRefreshLocation()
                Uni.showToast("删除成功")
                // Waits 1.1 s so the success toast can show before the done callback runs.
                delay(1100)
                currentOnDone(doneState).invoke()
            } else {
                Uni.showModal(title = "提示", content = response.responseMsg("删除失败"), showCancel = false, confirmText = "确定")
            }
        } catch (e: Exception) {
            logger.error("[AttendanceGroup] attendance/group/del error", e.message ?: "")
            Uni.showToast("网络异常，请稍后再试")
        }
    } finally {
        // Runs after success, a server error or a caught exception.
        Uni.hideLoading()
    }
}

private fun onName(
    bookState: MutableState<Book>,
    groupState: MutableState<AttendanceGroupData>,
    scope: CoroutineScope,
    logger: Logger,
    settingState: MutableState<GroupSettingData>
) {
    if (!canModify(bookState, groupState)) return
    // The dialog is prefilled with the current name and accepts up to 12 characters.
    Uni.showModal(
        title = "修改考勤组名称",
        content = currentGroup(groupState).name,
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定",
        editable = true,
        placeholderText = "考勤组名称",
        maxlength = 12,
        onResult = { modal -> onNameResult(scope, logger, bookState, groupState, settingState, modal) }
    )
}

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
        "groupId" to currentGroup(groupState).groupId,
    ))
}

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
        "groupId" to currentGroup(groupState).groupId,
        "manager" to currentGroup(groupState).manager,
    ))
}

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
    // Passes the current setting as a map so the target page starts from the current values.
    navigateFromRow(path, scrollState, scope, counterState, pathState, callbackState, "pages/book/attendance/work_time/work_time", mapOf(
        "groupId" to currentGroup(groupState).groupId,
        "setting" to currentSetting(settingState).toMap(),
    ))
}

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
        "groupId" to currentGroup(groupState).groupId,
        "setting" to currentSetting(settingState).toMap(),
    ))
}

private fun onToggleTakePhoto(
    scope: CoroutineScope,
    bookState: MutableState<Book>,
    groupState: MutableState<AttendanceGroupData>,
    settingState: MutableState<GroupSettingData>,
    logger: Logger
) {
    if (!canModify(bookState, groupState)) return
    val data = currentSetting(settingState)
    // The flag flips locally before the request is sent. modifySetting then posts the updated
    // setting.
    setSetting(settingState, data.copy(ruleSetting = data.ruleSetting.copy(ifTakephoto = !data.ruleSetting.ifTakephoto)))
    scope.launch { modifySetting(logger, bookState, groupState, settingState, "设置成功") }
}

fun onNameResult(
    scope: CoroutineScope,
    logger: Logger,
    bookState: MutableState<Book>,
    groupState: MutableState<AttendanceGroupData>,
    settingState: MutableState<GroupSettingData>,
    modal: UniShowModalResult
): Unit {
    // A cancelled dialog does nothing. Renaming is launched in scope because this callback is not
    // suspending.
    if (modal.confirm) {
        scope.launch {
            renameGroup(modal, logger, bookState, groupState, settingState)
        }
    }
}
