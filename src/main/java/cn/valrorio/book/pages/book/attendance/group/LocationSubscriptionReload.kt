package cn.valrorio.book.pages.book.attendance.group

import androidx.compose.runtime.MutableState

import cn.valrorio.common.models.Book
import cn.valrorio.core.utils.Logger

/**
 * Reloads the group, settings, managers and members when a location refresh arrives; it shares
 * reloadRemoteData with the settings handler.
 */
suspend fun locationSubscriptionReload(
    currentBook: MutableState<Book>,
    group: MutableState<AttendanceGroupData>,
    setting: MutableState<GroupSettingData>,
    logger: Logger,
    managers: MutableState<List<AttendanceManagerItem>>,
    members: MutableState<List<AttendanceMemberItem>>
) = reloadRemoteData(currentBook, group, setting, logger, managers, members)
