package cn.valrorio.book.pages.book.daily.create.components

import cn.valrorio.book.services.bookDailyBillService

/**
 * 获取账套名称。
 */
suspend fun fetchBooksetName(targetBsId: Long): String = bookDailyBillService.getBooksetName(targetBsId)
