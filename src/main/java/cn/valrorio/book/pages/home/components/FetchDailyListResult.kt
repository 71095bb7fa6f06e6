/*
 * Requests the daily bill list from the service with the fixed arguments 1 and 10.
 */
package cn.valrorio.book.pages.home.components

import cn.valrorio.book.services.DailyBillListResult
import cn.valrorio.book.services.bookDailyBillService

suspend fun fetchDailyListResult(): DailyBillListResult {
    return bookDailyBillService.getDailyList(1, 10)
}
