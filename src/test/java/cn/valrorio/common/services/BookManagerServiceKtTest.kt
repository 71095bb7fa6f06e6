/*
 * Checks that toBook falls back to the default sold and daily filter dates when a stored range has
 * a start date but a dashed placeholder end date.
 */
package cn.valrorio.common.services

import cn.valrorio.common.models.DailyFilterParams
import cn.valrorio.common.models.SoldFilterParams
import org.junit.Assert.assertEquals
import org.junit.Test

class BookManagerServiceKtTest {
    @Test
    fun aRangeWithoutAnEndDateKeepsTheDefaultFilterDates() {
        val open = mapOf("startDate" to "2024/03/01", "endDate" to "----/--/--")
        val book = mapOf<String, Any?>("bookId" to 7L, "soldDate" to open, "dailyDate" to open).toBook(5L)

        // Even the well-formed start date is dropped, because an open range keeps both default
        // dates.
        assertEquals(SoldFilterParams.defaultStartDate(), book.soldParams.startDate)
        assertEquals(SoldFilterParams.defaultEndDate(), book.soldParams.endDate)
        assertEquals(DailyFilterParams().endDate, book.dailyParams.endDate)
    }
}
