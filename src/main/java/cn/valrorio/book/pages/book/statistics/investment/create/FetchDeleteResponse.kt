/*
 * Posts the delete request for one bill, identified by the current user id, the book id from
 * bookDelegate, the bill id and the account id from accountDelegate, and returns the response map.
 */
package cn.valrorio.book.pages.book.statistics.investment.create

import androidx.compose.runtime.MutableState

import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

/** 请求删除接口并返回响应 */
internal suspend fun fetchDeleteResponse(
    bill: InvestmentBill,
    bookDelegate: MutableState<InvestmentBook>,
    accountDelegate: MutableState<InvestmentAccount>,
): Map<String, Any?> {
    return httpManager.post(
        "v3/bill/account/invest/del",
        mapOf(
            "userId" to userService.user.userId,
            "bookId" to readBook(bookDelegate).bookId,
            "billId" to bill.billId,
            "account" to readAccount(accountDelegate).id,
        ),
    )
}
