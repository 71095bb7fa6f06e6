/*
 * Suspends while bookDailyBillService.getDailyPersons fetches the person filter references, and
 * returns that list as it is, with no filtering or caching.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.daily

import cn.valrorio.book.services.bookDailyBillService
import cn.valrorio.common.models.DailyPersonFilterRef

/**
 * 获取付款人列表
 */
internal suspend fun loadDailyPersonList(): List<DailyPersonFilterRef> {
    return bookDailyBillService.getDailyPersons()
}
