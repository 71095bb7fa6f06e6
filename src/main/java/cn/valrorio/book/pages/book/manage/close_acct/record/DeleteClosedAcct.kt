/*
 * Posts a delete request for one closed-account record, with the payload payloadFor builds from
 * the book id state and the item.
 */
package cn.valrorio.book.pages.book.manage.close_acct.record

import androidx.compose.runtime.MutableLongState

import cn.valrorio.core.services.httpManager

suspend fun deleteClosedAcct(item: RecordItemState, bookIdDelegate: MutableLongState): Map<String, Any> {
    val payload = payloadFor(bookIdDelegate, item)
    return httpManager.post(url = "v3/book/closed-acct/del", data = payload)
}
