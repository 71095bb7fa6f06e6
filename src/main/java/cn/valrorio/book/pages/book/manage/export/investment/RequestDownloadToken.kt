/*
 * Suspends while it posts a file id to the excel token endpoint, and returns the reply as a
 * string-keyed map.
 */
package cn.valrorio.book.pages.book.manage.export.investment

import cn.valrorio.core.services.httpManager

internal suspend fun requestDownloadToken(fileId: Long) =
    httpManager.post<Map<String, Any?>>("bill/generate/excel/token", mapOf("id" to fileId))
