/*
 * Checks that the statistics parameters take only the dates from the daily filter while resetting
 * paging and selection, and that switching books restores the defaults.
 */
package cn.valrorio.book.services

import cn.valrorio.common.models.DailyFilterParams
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class BookStatisticsDailyServiceTest {
    @Test
    fun dailyDateRangeCarriesIntoStatisticsAndBookSwitchResetsIt() {
        // This is a shared top-level service, so its state outlives the test; switching to book 31
        // first gives a known starting book.
        val service = bookStatisticsDailyService
        service.setCurrentBookId(31L)
        // Page 4 with nothing selected is set so that the later reset to page 1 and select-all can
        // be seen.
        service.updateDailyStatParams(DailyStatisticsParamsUpdate(pageIndex = 4, selectAll = false))

        val daily = DailyFilterParams(dateType = "创建日期", startDate = "2026-01-01", endDate = "2026-01-31")
        val params = service.updateParamsFromDaily(daily)

        // Only the dates come over; paging restarts and everything is selected again.
        assertEquals("创建日期", params.dateType)
        assertEquals("2026-01-01", params.startDate)
        assertEquals("2026-01-31", params.endDate)
        assertEquals(1, params.pageIndex)
        assertTrue(params.selectAll)

        // Another book starts from the defaults.
        service.setCurrentBookId(32L)
        // The start date after the switch equals that of a freshly built DailyStatisticsParams,
        // not the 2026-01-01 carried over before.
        assertEquals(DailyStatisticsParams().startDate, service.getDailyStatParams().startDate)
        assertEquals(32L, service.currentBookId)
    }
}
