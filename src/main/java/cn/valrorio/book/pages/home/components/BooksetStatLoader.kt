/*
 * Fetches statistics for the current bookset on a given date; the bookset id is read from the
 * manager service at call time.
 */
package cn.valrorio.book.pages.home.components

import cn.valrorio.book.services.BooksetStatResponse
import cn.valrorio.book.services.booksetService
import cn.valrorio.common.services.booksetManagerService

/**
 * 获取账套统计数据
 */
suspend fun fetchBooksetStat(targetDate: String): BooksetStatResponse {
    val bsId = booksetManagerService.bookset.bsId
    return booksetService.getStatData(bsId, targetDate)
}
