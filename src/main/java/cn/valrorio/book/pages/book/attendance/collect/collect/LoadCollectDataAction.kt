/*
 * Packages a load request for the collect page, so that callers only need to invoke it. It takes
 * the picked month, a logger and four Compose state holders, and passes them all to getData
 * together with a date derived from that month.
 */
package cn.valrorio.book.pages.book.attendance.collect.collect

import androidx.compose.runtime.MutableState
import cn.valrorio.core.utils.Logger

internal class LoadCollectDataAction(
    private val pickedMonth: String,
    private val logger: Logger,
    private val nowDate: MutableState<CollectCalendarDateInfo>,
    private val monthData: MutableState<CollectMonthData>,
    private val approvalCount: MutableState<Int>,
    private val askoffCount: MutableState<Int>
) {

    /**
     * Suspends, so it must be called from a coroutine. It forms the date by appending "-01" to
     * pickedMonth, so a "yyyy-MM" month becomes "yyyy-MM-01", the first day of that month.
     */
    suspend operator fun invoke() {
        getData(
            logger = logger,
            nowDate = nowDate,
            monthData = monthData,
            approvalCount = approvalCount,
            askoffCount = askoffCount,
            date = "$pickedMonth-01"
        )
    }

}
