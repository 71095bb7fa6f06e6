/*
 * Posts the user id, book id, bill id, note type and the edited record serialized by toJsonString
 * to a url the caller chooses, and returns the raw response map.
 */
package cn.valrorio.book.pages.book.car.notepad.notepad

import cn.valrorio.core.services.httpManager

internal suspend fun requestSaveNotepad(
    url: String,
    userId: Long,
    pageParams: NotepadPageParams,
    nextBill: NotepadData,
): Map<String, Any> = httpManager.post(
    url,
    data = mapOf(
        "userId" to userId,
        "bookId" to pageParams.bookId,
        "billId" to pageParams.billId,
        "bill" to toJsonString(nextBill),
        "type" to pageParams.noteType,
    )
)
