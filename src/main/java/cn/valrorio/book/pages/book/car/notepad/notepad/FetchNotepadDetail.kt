/*
 * Posts the user id with the page's bill id, book id and note type to the notepad detail endpoint
 * and returns the raw response map.
 */
package cn.valrorio.book.pages.book.car.notepad.notepad

import cn.valrorio.core.services.httpManager

internal suspend fun fetchNotepadDetail(
    userId: Long,
    pageParams: NotepadPageParams,
): Map<String, Any> = httpManager.post(
    "bill/get/notepad?",
    data = mapOf(
        "userId" to userId,
        "billId" to pageParams.billId,
        "bookId" to pageParams.bookId,
        "type" to pageParams.noteType,
    )
)
