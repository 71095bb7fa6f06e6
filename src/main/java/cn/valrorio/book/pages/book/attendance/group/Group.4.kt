package cn.valrorio.book.pages.book.attendance.group

import androidx.compose.runtime.MutableState
import cn.valrorio.common.models.Book
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun bookAttendanceGroupGroupPageGetManagers(
    currentBook: MutableState<Book>,
    group: MutableState<AttendanceGroupData>,
    managerList: MutableState<List<AttendanceManagerItem>>,
    logger: Logger
) {
    // Invalid parameters return before any request and leave the list as it was.
    if (!bookAttendanceGroupGroupPageValidParams(currentBook, group)) {
        return
    }
    runCatching {
        // Only the request runs on IO; the list is written after returning to the caller's
        // context.
        val list = withContext(Dispatchers.IO) {
            httpManager.post(
                "attendance/group/manager/list",
                mapOf(
                    "userId" to userService.user.userId,
                    "bookId" to bookAttendanceGroupGroupPageCurrentBook(currentBook).bookId,
                    "groupId" to bookAttendanceGroupGroupPageGroup(group).groupId
                )
            )
        }

        val code = responseCode(list)
        if (code != 200) {
            // A non-200 response clears the list so entries from an earlier book or group are not
            // left showing.
            setManagerList(managerList, emptyList())
            // runCatching is inline, so this return exits the whole function and skips onFailure.
            return
        }

        // Keeps an entry if either its manager flag is set or its role equals the literal "管理员",
        // so an entry qualifies on either signal alone.
        setManagerList(managerList, asMapList(list["data"]).map(::toAttendanceManagerItem).filter { it.manager || it.role == "管理员" })
    }.onFailure {
        logger.error("[AttendanceGroup] attendance/group/manager/list error", it.message ?: "")
        setManagerList(managerList, emptyList())
    }
}

private suspend fun bookAttendanceGroupGroupPageGetMembers(
    currentBook: MutableState<Book>,
    group: MutableState<AttendanceGroupData>,
    memberList: MutableState<List<AttendanceMemberItem>>,
    logger: Logger
) {
    if (!bookAttendanceGroupGroupPageValidParams(currentBook, group)) {
        return
    }
    runCatching {
        val list = withContext(Dispatchers.IO) {
            httpManager.post(
                "attendance/group/member/list",
                mapOf(
                    "userId" to userService.user.userId,
                    "bookId" to bookAttendanceGroupGroupPageCurrentBook(currentBook).bookId,
                    "groupId" to bookAttendanceGroupGroupPageGroup(group).groupId
                )
            )
        }

        val code = responseCode(list)
        if (code != 200) {
            setMemberList(memberList, emptyList())
            return
        }

        setMemberList(memberList, asMapList(list["data"]).map(::toAttendanceMemberItem))
    }.onFailure {
        logger.error("[AttendanceGroup] attendance/group/member/list error", it.message ?: "")
        setMemberList(memberList, emptyList())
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
    // Sync must run first because the validity check reads currentBook.
    bookAttendanceGroupGroupPageSyncAppState(currentBook)
    if (!bookAttendanceGroupGroupPageValidParams(currentBook, group)) {
        return
    }
    bookAttendanceGroupGroupPageGetSetting(currentBook, group, setting, logger)
    // Failures here and in the member fetch are caught and logged inside each call, so one failing
    // request never stops the next.
    bookAttendanceGroupGroupPageGetManagers(currentBook, group, managerList, logger)
    bookAttendanceGroupGroupPageGetMembers(currentBook, group, memberList, logger)
}
