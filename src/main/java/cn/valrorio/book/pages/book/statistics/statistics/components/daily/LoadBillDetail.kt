/*
 * Fetches the income/expense detail for one bill id from the shared daily bill service.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.daily

import cn.valrorio.book.services.DailyBillDetailResult
import cn.valrorio.book.services.bookDailyBillService

/**
 * 加载收支口径明细
 */
suspend fun loadBillDetail(targetBillId: Long): DailyBillDetailResult {
    // The service result is returned unchanged, and any exception it throws reaches the caller.
    return bookDailyBillService.getDailyDetail(targetBillId)
}
