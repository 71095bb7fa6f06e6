package cn.valrorio.book.pages.book.attendance.attendance.components.my_statistics

import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.CalendarClockItem
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Loads the user's month and day attendance data over HTTP and stores the results in state.
private suspend fun getMonthData(logger: Logger, monthDataState: MutableState<MonthData>) {
  val userId = userService.user.userId
  val bookId = bookManagerService.book.bookId
  // Both ids must be positive before any request is made.
  if (userId <= 0L || bookId <= 0L) return

  try {
    val res = withContext(Dispatchers.IO) {
      httpManager.post(
        "attendance/get/myMonthData",
        mapOf(
          "userId" to userId,
          "bookId" to bookId
        )
      )
    }

    // Any other code leaves the previous state untouched.
    if (responseCode(res) == 200) {
      val parsed = toMonthData(unwrapData(res["data"]))
      val safe = if (parsed.date.isBlank()) {
        // A blank date from the server keeps the date already held, or the current month if that
        // is blank too, so the state never stores a blank month.
        parsed.copy(date = monthDataState.value.date.ifBlank { currentMonthNumberText() })
      } else parsed
      monthDataState.value = safe
    }
  } catch (err: Exception) {
    logger.error("[AttendanceMyStatistics] attendance/get/myMonthData error", err.message ?: "")
  }
}

private suspend fun getDayData(
  logger: Logger,
  dayRecordsState: MutableState<DayRecords>,
  clockDatesState: MutableState<List<CalendarClockItem>>,
  silent: Boolean = false,
  date: String? = null
) {
  val userId = userService.user.userId
  val bookId = bookManagerService.book.bookId
  // An explicit date wins; otherwise the last loaded day is reloaded. With neither, no request is
  // sent.
  val targetDate = date?.trim().orEmpty().ifBlank { dayRecordsState.value.date.trim() }
  if (userId <= 0L || bookId <= 0L || targetDate.isBlank()) return

  val needLoading = !silent
  if (needLoading) Uni.showLoading()
  try {
    val res = withContext(Dispatchers.IO) {
      httpManager.post(
        "attendance/get/myDayData",
        mapOf(
          "userId" to userId,
          "bookId" to bookId,
          "date" to targetDate
        )
      )
    }
    if (responseCode(res) == 200) {
      val parsed = toDayRecords(unwrapData(res["data"]))
      val safeDay = if (parsed.date.isBlank()) parsed.copy(date = targetDate) else parsed
      dayRecordsState.value = safeDay
      // Uses the stored date, which may be the requested one if the server left it blank.
      getClockDates(logger, dayRecordsState, clockDatesState, safeDay.date)
    }
  } catch (err: Exception) {
    logger.error("[AttendanceMyStatistics] attendance/get/myDayData error", err.message ?: "")
  } finally {
    // Hidden in finally so a failed request never leaves the loading overlay open.
    if (needLoading) Uni.hideLoading()
  }
}
