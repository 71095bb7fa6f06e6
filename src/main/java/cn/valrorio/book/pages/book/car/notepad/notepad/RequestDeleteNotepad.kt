/*
 * Posts the same user, bill, book and type fields as the detail fetch to the delete endpoint and
 * returns the raw response map.
 */
package cn.valrorio.book.pages.book.car.notepad.notepad

import cn.valrorio.core.services.httpManager

internal suspend fun requestDeleteNotepad(
    userId: Long,
    pageParams: NotepadPageParams,
): Map<String, Any> = httpManager.post(
    "bill/delete/notepad?",
    data = mapOf(
        "userId" to userId,
        "billId" to pageParams.billId,
        "bookId" to pageParams.bookId,
        "type" to pageParams.noteType,
    ),
)
