/*
 * Fetches the daily bill detail for one bill id by suspending on the daily bill service and
 * returning its result.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.complex

import cn.valrorio.book.services.bookDailyBillService
import cn.valrorio.book.services.DailyBillDetailResult

/** 按账单 id 加载日账单详情 */
internal suspend fun loadDailyBillDetail(targetBillId: Long): DailyBillDetailResult {
    return bookDailyBillService.getDailyDetail(targetBillId)
}
