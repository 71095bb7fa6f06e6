/*
 * Looks up a bookset's name by id through the daily bill service.
 */
package cn.valrorio.book.pages.book.daily.create.components

import cn.valrorio.book.services.bookDailyBillService

/**
 * Suspends, so it must be called from a coroutine; each call queries the service again.
 */
internal suspend fun loadDailyBooksetName(bsId: Long): String =
    bookDailyBillService.getBooksetName(bsId)
