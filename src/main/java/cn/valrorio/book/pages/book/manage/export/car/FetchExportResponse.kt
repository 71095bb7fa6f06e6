package cn.valrorio.book.pages.book.manage.export.car

import cn.valrorio.core.services.httpManager

/**
 * Posts the export request and returns the server's response.
 */
internal suspend fun fetchExportResponse(request: CarExportRequest): Any? =
    httpManager.post("bill/export/excel", request.toMap())
