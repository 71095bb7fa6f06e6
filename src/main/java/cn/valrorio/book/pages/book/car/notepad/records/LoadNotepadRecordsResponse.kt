/*
 * Posts the user id with the page's bill id, book id and note type to the notepad record endpoint,
 * and returns whatever map the HTTP manager's post yields.
 */
package cn.valrorio.book.pages.book.car.notepad.records

import cn.valrorio.core.services.getHttpManager

internal suspend fun loadNotepadRecordsResponse(
    userId: Long,
    pageParams: NotepadRecordsPageParams,
): Map<String, Any?> {
    val httpManager = getHttpManager()

    return httpManager.post(
        "bill/get/notepad/record?",
        mapOf(
            "userId" to userId,
            "billId" to pageParams.billId,
            "bookId" to pageParams.bookId,
            "type" to pageParams.noteType,
        )
    )
}
