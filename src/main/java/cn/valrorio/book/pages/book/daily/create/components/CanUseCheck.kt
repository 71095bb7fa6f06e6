package cn.valrorio.book.pages.book.daily.create.components

import cn.valrorio.book.services.bookDailyBillService
import cn.valrorio.common.services.userService

// Asks the service whether the picked date may still be used (closed-date check, type 2).
internal suspend fun SaleDailyCreateBook.CanUseCheck(target: String) =
    bookDailyBillService.checkClosedDate(bookId, 2, target, userService.getRuntimeUserId())
