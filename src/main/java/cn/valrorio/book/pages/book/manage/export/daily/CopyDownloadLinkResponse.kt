/*
 * Posts a file id to the daily Excel token endpoint and returns httpManager's response map; it can
 * only be called from a coroutine.
 */
package cn.valrorio.book.pages.book.manage.export.daily

import cn.valrorio.core.services.httpManager

suspend fun copyDownloadLinkResponse(fileId: Long): Map<String, Any> = httpManager.post(
        url = "daily/generate/excel/token",
        data = mapOf("id" to fileId)
    )
