package cn.valrorio.book.pages.book.manage.export.car

import cn.valrorio.core.services.httpManager

/**
 * Requests a download token for the exported file with the given id.
 */
internal suspend fun fetchDownloadToken(fileId: Long): Any? =
    httpManager.post("bill/generate/excel/token", mapOf("id" to fileId))
