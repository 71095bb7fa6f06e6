package cn.valrorio.book.pages.book.daily.create.components

import cn.valrorio.book.services.bookDailyBillService
import cn.valrorio.common.services.userService

/**
 * 校验指定日期是否可用。
 */
suspend fun canUse(
    book: CostDailyCreateBook,
    target: String,
): Boolean = bookDailyBillService.checkClosedDate(book.bookId, 2, target, userService.getRuntimeUserId())
