/*
 * Changes one closed-account record's closed status: nextClosed goes positionally to payloadFor as
 * the third argument, and the resulting payload is posted to the status update endpoint.
 */
package cn.valrorio.book.pages.book.manage.close_acct.record

import androidx.compose.runtime.MutableLongState

import cn.valrorio.core.services.httpManager

suspend fun updateClosedAcctStatus(
    item: RecordItemState,
    nextClosed: Boolean,
    bookIdDelegate: MutableLongState,
): Map<String, Any> {
    val payload = payloadFor(bookIdDelegate, item, nextClosed)
    return httpManager.post(url = "v3/book/closed-acct/status/upt", data = payload)
}
