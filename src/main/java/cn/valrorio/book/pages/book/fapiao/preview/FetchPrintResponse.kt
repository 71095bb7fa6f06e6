/*
 * Asks the print endpoint to print the current fapiao for this user and book, and returns
 * httpManager's response map.
 */
package cn.valrorio.book.pages.book.fapiao.preview

import androidx.compose.runtime.MutableState
import cn.valrorio.core.services.httpManager

internal suspend fun fetchPrintResponse(
    userId: Long,
    book: MutableState<PreviewBookInfo>,
    fapiao: MutableState<PreviewFapiaoInfo>,
): Map<String, Any?> =
    httpManager.post(
        url = "book/fapiao/printFapiao",
        data =
            mapOf(
                "userId" to userId,
                "bookId" to book.value.bookId,
                "id" to fapiao.value.id,
            ),
    )
