/*
 * Suspending lookup of a bookset's name through the daily-bill service.
 */
package cn.valrorio.book.pages.book.daily.create.components

import cn.valrorio.book.services.bookDailyBillService

internal suspend fun BooksetNameLookup(targetBsId: Long) =
    bookDailyBillService.getBooksetName(targetBsId)
