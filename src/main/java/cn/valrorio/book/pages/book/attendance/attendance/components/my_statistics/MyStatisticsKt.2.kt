package cn.valrorio.book.pages.book.attendance.attendance.components.my_statistics

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.CalendarClockItem
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Loads the statistics of the current book one step after another; the state is reset first when the book has changed.
internal suspend fun reload(
    bookIdState: MutableLongState,
    groupsState: MutableState<List<MyStatisticsGroupNode>>,
    clocksState: MutableState<List<CalendarClockItem>>,
    attendanceSettingState: MutableState<MyStatisticsAttendanceSettingLite>,
    monthDataState: MutableState<MonthData>,
    dayRecordsState: MutableState<DayRecords>,
    monthEndTextState: MutableState<String>,
    logger: Logger,
) {
    val userId = userService.user.userId
    val bookId = bookManagerService.book.bookId
    // With no signed-in user or open book (id zero or less), nothing is loaded and the existing
    // state stays as it is.
    if (userId <= 0L || bookId <= 0L) return

    // State is cleared only when the book changes, so reloading the same book keeps the selected
    // date and the shown data.
    if (bookIdState.longValue != bookId) {
        bookIdState.longValue = bookId

        groupsState.value = emptyList()
        clocksState.value = emptyList()
        attendanceSettingState.value = MyStatisticsAttendanceSettingLite()
        monthDataState.value = MonthData(currentMonthNumberText())
        dayRecordsState.value = createDefaultRecords().copy(date = currentDateText())

    }

    // A blank date becomes today's date and is written back, so every load below and the screen
    // use the same day.
    val selectedDate = dayRecordsState.value.date.ifBlank { currentDateText() }.also {
        if (dayRecordsState.value.date.isBlank()) dayRecordsState.value = dayRecordsState.value.copy(date = it)
    }
    monthEndTextState.value = currentMonthEndText()

    loadGroups(logger, groupsState)
    loadAttendanceSetting(logger, attendanceSettingState)
    loadClockDates(logger, dayRecordsState, clocksState, selectedDate)
    loadMonthData(logger, monthDataState)
    loadDayData(logger, dayRecordsState, clocksState, showLoading = true, targetDate = selectedDate)
}

private fun onCalendarChange(
    scope: CoroutineScope,
    dayRecordsState: MutableState<DayRecords>,
    logger: Logger,
    clocksState: MutableState<List<CalendarClockItem>>,
    targetDate: String,
) {
    val safeDate = targetDate.trim()
    if (safeDate.isBlank()) return
    // The date is stored before the launch, so the selection shows at once while that day's data
    // loads.
    dayRecordsState.value = dayRecordsState.value.copy(date = safeDate)

    scope.launch {
        loadDayData(logger, dayRecordsState, clocksState, targetDate = safeDate)
    }
}

private fun showAttendance(
    groupsState: MutableState<List<MyStatisticsGroupNode>>,
    attendanceSettingState: MutableState<MyStatisticsAttendanceSettingLite>,
): Boolean {
    // Owners with the "管理员" role and managers of any group always see attendance. Others see it
    // only when the setting is "开启" and a group is assigned.
    if (bookManagerService.book.bookRole == "管理员") return true
    if (groups(groupsState).any { it.manager }) return true
    return attendanceSetting(attendanceSettingState).status == "开启" && attendanceSetting(attendanceSettingState).groupId > 0L
}

private fun contactAdmin(logger: Logger) {
    val phone = bookManagerService.book.owner?.phone.orEmpty().trim()
    if (phone.isBlank()) {
        Uni.showToast("管理员手机号缺失")
        return
    }
    // A failed dial is logged and shown as a toast instead of being thrown.
    runCatching {
        Uni.makePhoneCall(phone)
    }.onFailure {
        logger.error("[AttendanceMyStatistics] call owner error", it.message.orEmpty())
        Uni.showToast("拨号失败")
    }
}

private fun check(
    groupsState: MutableState<List<MyStatisticsGroupNode>>,
    attendanceSettingState: MutableState<MyStatisticsAttendanceSettingLite>,
    logger: Logger,
): Boolean {
    if (showAttendance(groupsState, attendanceSettingState)) return true
    Uni.showModal(
        title = "提示",
        content = "您不在“考勤打卡成员”里，无需打卡！如需打卡请让管理员把您添加到对应的考勤组里“考勤打卡成员”里即可。",
        showCancel = true,
        cancelText = "取消",
        confirmText = "联系管理员",
        callback = { result ->
            if (result.confirm) contactAdmin(logger)
        }
    )
    // Returns at once. The dialog's callback runs later and never changes this result.
    return false
}
