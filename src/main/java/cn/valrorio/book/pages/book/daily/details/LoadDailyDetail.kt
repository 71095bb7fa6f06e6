/*
 * Fetches one daily bill's detail by its id as a suspending call, returning bookDailyBillService's
 * result unchanged.
 */
package cn.valrorio.book.pages.book.daily.details

import cn.valrorio.book.services.DailyBillDetailResult
import cn.valrorio.book.services.bookDailyBillService

/**
 * 描述： 获取账单详情
 */
suspend fun loadDailyDetail(targetBillId: Long): DailyBillDetailResult {
    return bookDailyBillService.getDailyDetail(targetBillId)
}
