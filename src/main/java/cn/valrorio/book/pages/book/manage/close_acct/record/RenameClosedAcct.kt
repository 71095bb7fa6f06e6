/*
 * Renames one closed-account record: payloadFor builds the request from the book id state, the
 * item and newName, which is then posted to the update endpoint.
 */
package cn.valrorio.book.pages.book.manage.close_acct.record

import androidx.compose.runtime.MutableLongState

import cn.valrorio.core.services.httpManager

suspend fun renameClosedAcct(
    item: RecordItemState,
    newName: String,
    bookIdDelegate: MutableLongState,
): Map<String, Any> {
    val payload = payloadFor(bookIdDelegate, item, nameOverride = newName)
    return httpManager.post(url = "v3/book/closed-acct/upt", data = payload)
}
