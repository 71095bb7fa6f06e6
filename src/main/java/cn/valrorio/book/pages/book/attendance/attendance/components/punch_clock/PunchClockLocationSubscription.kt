/*
 * Suspending wrapper that passes its logger, context and state holders straight to getLocation in
 * the same order, with no logic of its own.
 */
package cn.valrorio.book.pages.book.attendance.attendance.components.punch_clock

import android.content.Context
import androidx.compose.runtime.MutableState
import cn.valrorio.core.utils.Logger

internal suspend fun punchClockLocationSubscription(
    logger: Logger,
    isHide: MutableState<Boolean>,
    location: MutableState<PunchClockLocation>,
    context: Context,
    isErr: MutableState<Boolean>,
    attendance: MutableState<PunchClockAttendanceData?>,
    distance: MutableState<Double>,
) {
    // Returns only once getLocation has finished.
    getLocation(
        logger,
        isHide,
        location,
        context,
        isErr,
        attendance,
        distance,
    )
}
