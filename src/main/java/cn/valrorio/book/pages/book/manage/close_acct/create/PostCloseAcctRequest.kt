/*
 * Suspends while posting the payload built from the book id and info state holders to apiPath, and
 * returns the reply as a string-keyed map.
 */
package cn.valrorio.book.pages.book.manage.close_acct.create

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.core.services.httpManager

internal suspend fun postCloseAcctRequest(
    apiPath: String,
    bookId: MutableLongState,
    info: MutableState<CloseAcctInfoState>,
): Map<String, Any?> = httpManager.post(apiPath, payload(bookId, info))
