/*
 * Posts the user id and the current book's id to the show-balance setting endpoint and returns the
 * response map from httpManager.
 */
package cn.valrorio.book.pages.book.common.paytype_selector

import androidx.compose.runtime.MutableState
import cn.valrorio.core.services.httpManager

/** 提交当前账本的余额显示设置。 */
internal suspend fun toggleBalanceResponse(
    userId: Long,
    book: MutableState<PaytypeBook>
): Map<String, Any?> {
    // The linked map keeps userId before bookId in the request parameters.
    val params = linkedMapOf<String, Any?>(
        "userId" to userId,
        "bookId" to book.value.bookId
    )
    return httpManager.post("accountBook/set/showBalance", params)
}
