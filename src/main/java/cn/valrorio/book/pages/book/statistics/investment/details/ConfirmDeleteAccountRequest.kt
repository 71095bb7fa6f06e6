/*
 * Deletes the current account item from the current book with an HTTP POST and returns the
 * response map unchanged.
 */
package cn.valrorio.book.pages.book.statistics.investment.details

import androidx.compose.runtime.MutableState

import cn.valrorio.core.services.httpManager

/**
 * 确认删除账户：POST customItem/delete/item，返回接口响应。
 */
internal class ConfirmDeleteAccountRequest(
    private val userId: Long,
    private val bookState: MutableState<DetailsInvestmentBook>,
    private val accountState: MutableState<DetailsInvestmentAccount>,
) {
    suspend operator fun invoke(): Map<String, Any?> {
        // The ids are read from the book and account States when the call runs, and itemType is
        // always payType here.
        return httpManager.post(
            "customItem/delete/item",
            mapOf(
                "userId" to userId,
                "bookId" to readBook(bookState).bookId,
                "itemId" to readAccount(accountState).id,
                "itemType" to "payType",
            ),
        )
    }
}
