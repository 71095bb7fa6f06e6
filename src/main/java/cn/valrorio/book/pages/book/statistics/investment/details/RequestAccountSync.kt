/*
 * Posts a sync request for one account, sending the user id, the book's id and the account's id,
 * and returns the response as a map.
 */
package cn.valrorio.book.pages.book.statistics.investment.details

import androidx.compose.runtime.MutableState

import cn.valrorio.core.services.httpManager

internal suspend fun requestAccountSync(
    userId: Long,
    bookState: MutableState<DetailsInvestmentBook>,
    accountState: MutableState<DetailsInvestmentAccount>
): Map<String, Any?> {
    return httpManager.post(
        "v3/bill/account/invest/sync",
        mapOf(
            "userId" to userId,
            "bookId" to readBook(bookState).bookId,
            "account" to readAccount(accountState).id
        )
    )
}
