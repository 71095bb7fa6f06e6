package cn.valrorio.book.pages.book.car.cost

import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

/** 获取单据明细 */
private suspend fun loadBookCostItemDetail(
    billIdState: MutableState<Long>,
    bookIdState: MutableState<Long>
): Map<String, Any> = httpManager.post("bill/get/items", mapOf(
        "userId" to userService.user.userId,
        "billId" to bookCarCostPageLambda31(billIdState),
        "bookId" to bookCarCostPageLambda34(bookIdState)
    ))
