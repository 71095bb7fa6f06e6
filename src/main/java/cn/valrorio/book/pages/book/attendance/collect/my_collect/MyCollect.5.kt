package cn.valrorio.book.pages.book.attendance.collect.my_collect

import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.DatePickerController
import cn.valrorio.common.components.DatePickerMode
import cn.valrorio.common.components.DatePickerOptions
import cn.valrorio.common.components.DatePickerSortOrder
import cn.valrorio.common.components.PickerResult
import cn.valrorio.common.models.Book
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Loads the statistics of the target user for the month of the given date, then refreshes the leave count.
private suspend fun bookAttendanceCollectMyCollectMyCollectPageGetData(
    logger: Logger,
    currentUserIdState: MutableState<Long>,
    bookState: MutableState<Book>,
    calendarDateState: MutableState<MyCollectCalendarDateInfo>,
    statisticsState: MutableState<MyStatisticsData>,
    targetUserState: MutableState<MyCollectTargetUser>,
    monthTextState: MutableState<String>,
    loadingState: MutableState<Int>,
    monthText: String
) {
    syncAppState(currentUserIdState, bookState)
    val nextCalendarDate = getMyCollectCalendarDate(monthText, 0, MyCollectDateUnit.DAY)
    setCalendarDate(calendarDateState, nextCalendarDate)
    val nextMonthText = toMonthText(readCalendarDate(calendarDateState))
    // The chosen month is written to the statistics before the guard below, so the picker reopens
    // on it even when no request is sent.
    writeStatistics(statisticsState, readStatistics(statisticsState).copy(date = nextMonthText))
    // Without a positive target user id and book id, no request is made and the loading indicator
    // is never shown.
    if (readTargetUser(targetUserState).userId <= 0 || readBook(bookState).bookId <= 0) {
        return
    }

    Uni.showLoading()
    try {
        val rawResult = withContext(Dispatchers.IO) {
            getHttpManager().post(
                "attendance/get/myStatisticsData",
                mapOf(
                    "userId" to readTargetUser(targetUserState).userId,
                    "bookId" to readBook(bookState).bookId,
                    "date" to nextMonthText
                )
            )
        }
        // Loading is hidden before the response code is checked. The catch block hides it only
        // when the post or the parsing throws.
        Uni.hideLoading()
        if (responseCode(rawResult) == 200) {
            val statistics = toMyStatisticsData(unwrapData(rawResult["data"]))
            // A blank date from the server falls back to the month that was requested.
            writeStatistics(
                statisticsState,
                statistics.copy(date = statistics.date.ifBlank { nextMonthText })
            )
            // The page's month text changes only on a 200 response. On any other code, the
            // statistics date already shows the new month while this state keeps the old one.
            setMonthText(monthTextState, monthText)
        }
        // The leave count is requested whatever code came back, so it runs after every completed
        // request.
        bookAttendanceCollectMyCollectMyCollectPageGetAskoffCount(
            currentUserIdState = currentUserIdState,
            targetUserState = targetUserState,
            bookState = bookState,
            statisticsState = statisticsState,
            loadingState = loadingState
        )
    } catch (error: Exception) {
        Uni.hideLoading()
        logger.error("[CollectMyCollect] attendance/get/myStatisticsData error", error.message ?: "")
    }
}

private fun bookAttendanceCollectMyCollectMyCollectPageShowAttendance(
    bookState: MutableState<Book>,
    groupNodesState: MutableState<List<MyCollectGroupNode>>,
    attendanceSettingState: MutableState<MyCollectAttendanceSetting>
): Boolean {
    // Any one of these grants visibility: the book role check, any group node marked manager, or
    // an enabled setting with a positive groupId.
    if (readBook(bookState).bookRole == "管理员") {
        return true
    }
    for (groupNode in readGroupNodes(groupNodesState)) {
        if (groupNode.manager) {
            return true
        }
    }
    return readAttendanceSetting(attendanceSettingState).status == "开启" &&
        readAttendanceSetting(attendanceSettingState).groupId > 0
}

private fun bookAttendanceCollectMyCollectMyCollectPageCheckAttendanceMember(
    bookState: MutableState<Book>,
    groupNodesState: MutableState<List<MyCollectGroupNode>>,
    attendanceSettingState: MutableState<MyCollectAttendanceSetting>
): Boolean {
    if (bookAttendanceCollectMyCollectMyCollectPageShowAttendance(
        bookState = bookState,
        groupNodesState = groupNodesState,
        attendanceSettingState = attendanceSettingState
    )
    ) {
        return true
    }

    // The modal's callback runs later, so this call returns false whatever the user picks.
    Uni.showModal(
        title = "提示",
        content = "您不在“考勤打卡成员”里，无需打卡！如需打卡请让管理员把您添加到对应的考勤组里“考勤打卡成员”里即可。",
        showConfirm = true,
        cancelText = "取消",
        confirmText = "联系管理员"
    ) { modal ->
        if (modal.confirm) {
            // A missing owner or phone becomes an empty string, which shows the toast instead of
            // dialing.
            val phone = readBook(bookState).owner?.phone.orEmpty()
            if (phone.isBlank()) {
                Uni.showToast(message = "未找到管理员联系方式")
            } else {
                Uni.makePhoneCall(phone)
            }
        }
    }
    return false
}

private fun bookAttendanceCollectMyCollectMyCollectPageOpenDatePicker(
    datePickerController: DatePickerController,
    statisticsState: MutableState<MyStatisticsData>,
    scope: CoroutineScope,
    logger: Logger,
    currentUserIdState: MutableState<Long>,
    bookState: MutableState<Book>,
    calendarDateState: MutableState<MyCollectCalendarDateInfo>,
    targetUserState: MutableState<MyCollectTargetUser>,
    monthTextState: MutableState<String>,
    loadingState: MutableState<Int>
) {
    // The picker runs from 1970-01 up to December of the current year, listed newest first.
    val today = LocalDate.now()
    val statistics = readStatistics(statisticsState)
    datePickerController.open(
        DatePickerOptions(
            mode = DatePickerMode.YEAR_MONTH,
            value = statistics.date.ifBlank { currentMonthText() },
            startValue = "1970-01",
            endValue = "${today.year}-12",
            sortOrder = DatePickerSortOrder.DESC,
            onConfirm = { result: PickerResult ->
                val selectedMonthText = toYearMonthText(result.label)
                if (selectedMonthText.isNotBlank()) {
                    // A blank label never triggers a reload.
                    scope.launch {
                        bookAttendanceCollectMyCollectMyCollectPageGetData(
                            logger = logger,
                            currentUserIdState = currentUserIdState,
                            bookState = bookState,
                            calendarDateState = calendarDateState,
                            statisticsState = statisticsState,
                            targetUserState = targetUserState,
                            monthTextState = monthTextState,
                            loadingState = loadingState,
                            monthText = selectedMonthText
                        )
                    }
                }
            }
        )
    )
}
