/*
 * Suspending wrapper that hands the logger and status holder to getStatus and returns when it
 * does.
 */
package cn.valrorio.book.pages.book.attendance.attendance.components.punch_clock

import androidx.compose.runtime.MutableState
import cn.valrorio.core.utils.Logger

internal suspend fun punchClockStatusSubscription(
    logger: Logger,
    attendanceStatus: MutableState<PunchClockAttendanceStatus?>,
) {
    getStatus(logger, attendanceStatus)
}
