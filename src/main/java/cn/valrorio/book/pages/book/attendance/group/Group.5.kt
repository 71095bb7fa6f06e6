package cn.valrorio.book.pages.book.attendance.group

import androidx.compose.runtime.MutableState
import cn.valrorio.common.models.Book
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 修改考勤组名称，成功后同步本地的考勤组与设置。 */
suspend fun nameChange(
    logger: Logger, state: MutableState<Book>,
    groupState: MutableState<AttendanceGroupData>,
    settingState: MutableState<GroupSettingData>, newName: String
) {
    // Trimming makes whitespace-only input fail the blank check, and the trimmed name is both sent
    // and stored.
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
            httpManager.post(
                "attendance/group/name/upt",
                mapOf(
                    "userId" to userService.user.userId,
                    "bookId" to readBook(state).bookId,
                    "groupId" to readGroup(groupState).groupId,
                    "name" to name,
                ),
            )
        }
        if (responseCode(result) == 200) {
            // Local state changes only on code 200, so a failed rename leaves the old name on
            // screen.
            writeGroup(groupState, readGroup(groupState).copy(name = name))
            // setting.group.name 也要同步
            val setting = readSetting(settingState)
            writeSetting(settingState, setting.copy(group = setting.group.copy(name = name)))
            emitRefreshSetting()
            Uni.showToast("修改成功")
        } else {
            Uni.showToast(responseMsg(result, "修改失败"))
        }
    } catch (e: Exception) {
        logger.error("[AttendanceGroup] attendance/group/name/upt error", e.message ?: "")
        Uni.showToast("网络异常，请稍候再试")
    } finally {
        // The early returns above run before showLoading, so only calls that reached showLoading
        // get here; finally closes the loader after success, a non-200 reply or an exception.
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
        // Sends whatever settingState already holds; this function writes no local state on either
        // outcome.
        val result = withContext(Dispatchers.IO) {
            httpManager.post(
                "attendance/group/setting/upt",
                mapOf(
                    "userId" to userService.user.userId,
                    "bookId" to readBook(state).bookId,
                    "setting" to toMap(readSetting(settingState)),
                    "groupId" to readGroup(groupState).groupId,
                ),
            )
        }
        if (responseCode(result) == 200) {
            emitRefreshSetting()
            // ifBlank also catches whitespace-only messages, not just empty ones.
            Uni.showToast(successMsg.ifBlank { "设置成功" })
        } else {
            Uni.showToast(responseMsg(result, "设置失败"))
        }
    } catch (e: Exception) {
        logger.error("[AttendanceGroup] attendance/group/setting/upt error", e.message ?: "")
        Uni.showToast("网络异常，请稍候再试")
    } finally {
        Uni.hideLoading()
    }
}
