/*
 * Fetches a later page of the list with the same page size of 20 as the first-page load.
 */
package cn.valrorio.book.pages.book.daily.bills

import cn.valrorio.book.services.DailyBillListResult
import cn.valrorio.book.services.getBookDailyBillService

/**
 * 加载列表的下一页。
 */
internal suspend fun loadMoreResult(nextPage: Int): DailyBillListResult {
    return getBookDailyBillService().getDailyList(pageIndex = nextPage, pageSize = 20)
}
