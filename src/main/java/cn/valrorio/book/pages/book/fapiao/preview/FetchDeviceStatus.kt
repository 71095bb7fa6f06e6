/*
 * Asks the device-status endpoint about the current user, book and fapiao type, and returns
 * httpManager's response map.
 */
package cn.valrorio.book.pages.book.fapiao.preview

import androidx.compose.runtime.MutableState
import cn.valrorio.core.services.httpManager

internal suspend fun fetchDeviceStatus(
    userId: Long,
    book: MutableState<PreviewBookInfo>,
    fapiao: MutableState<PreviewFapiaoInfo>,
): Map<String, Any?> =
    httpManager.post(
        url = "book/fapiao/getDeviceStatus",
        data =
            mapOf(
                "userId" to userId,
                "bookId" to book.value.bookId,
                "type" to fapiao.value.type,
            ),
    )
