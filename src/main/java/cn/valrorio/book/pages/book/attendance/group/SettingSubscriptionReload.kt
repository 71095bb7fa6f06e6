/*
 * Handles a setting refresh by delegating to bookAttendanceGroupGroupPageReloadRemoteData with the
 * book, group, setting, logger, managers and members passed through unchanged.
 */
package cn.valrorio.book.pages.book.attendance.group

import androidx.compose.runtime.MutableState

import cn.valrorio.common.models.Book
import cn.valrorio.core.utils.Logger

/**
 * This uses the same delegate and argument order as locationSubscriptionReload, so a setting
 * refresh and a location refresh update the same states.
 */
internal suspend fun settingSubscriptionReload(
    currentBook: MutableState<Book>,
    group: MutableState<AttendanceGroupData>,
    setting: MutableState<GroupSettingData>,
    logger: Logger,
    managers: MutableState<List<AttendanceManagerItem>>,
    members: MutableState<List<AttendanceMemberItem>>
) = bookAttendanceGroupGroupPageReloadRemoteData(currentBook, group, setting, logger, managers, members)
