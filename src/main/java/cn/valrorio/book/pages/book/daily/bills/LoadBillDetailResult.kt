/*
 * Suspends while the daily bill service fetches one bill's detail by id, returning its result
 * unchanged.
 */
package cn.valrorio.book.pages.book.daily.bills

import cn.valrorio.book.services.DailyBillDetailResult
import cn.valrorio.book.services.getBookDailyBillService

/**
 * 查询账单详情。
 */
internal suspend fun loadBillDetailResult(targetBillId: Long): DailyBillDetailResult {
    return getBookDailyBillService().getDailyDetail(targetBillId)
}
