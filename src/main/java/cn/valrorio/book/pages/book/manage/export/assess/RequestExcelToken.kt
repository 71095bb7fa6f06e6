/*
 * Suspends while posting the file id under key "id" to bill/generate/excel/token.
 */
package cn.valrorio.book.pages.book.manage.export.assess

import cn.valrorio.core.services.httpManager

internal suspend fun requestExcelToken(fileId: Long) =
    httpManager.post<Map<String, Any?>>("bill/generate/excel/token", mapOf("id" to fileId))
